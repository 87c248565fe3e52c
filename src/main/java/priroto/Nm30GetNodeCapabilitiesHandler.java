/*
 * Works out which capabilities a node supports by running a chain of asynchronous queries, one
 * phase at a time. start() records a fixed base set of capabilities and sends the first request.
 * Each reply comes back through handleEvent, which switches on the current phase, adds
 * capabilities to nodeCaps, sets the next phase and sends the next request. The chain covers
 * sensor lists, outlet airflow and temperature statistics, inlet thermal support, memory,
 * core-configuration, CPU, HPIO and MIC power, and CUPS, then optionally firmware provisioning and
 * Optane DIMM probing. The shared state is phase, nodeCaps and the DIMM cursor (checkList, cpuId,
 * curDimm); nodeCaps goes to externalEventHandler once the chain ends.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.LinkedList;
import java.util.List;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15HandlerBase;

public class Nm30GetNodeCapabilitiesHandler extends Nm15HandlerBase {

	/**
	 * The same commands object passed to the base class; every query in the chain goes through it.
	 */
	private Nm30Commands nm30Commands;
	/**
	 * Collects capabilities across all phases and is handed whole to externalEventHandler when
	 * detection ends.
	 */
	NodeCapabilities nodeCaps;
	
	/**
	 * Declaration order is not run order: CHECK_PROVISIONING_SUPPORT is declared first but runs
	 * after CHECK_CUPS_CAP, and handleEvent alone decides each successor.
	 */
	enum PHASE {
		CHECK_PROVISIONING_SUPPORT,
		SET_SYSTEM_X_POLICY,
		CHECK_OUTLET_AIRFLOW_SENSOR,
		CHECK_OUTLET_TEMP_SENSOR,
		CHECK_INLET_TEMP_CAP,
		CHECK_INLET_TEMP_SENSOR,
		CHECK_MEM_POWER_CAP,
		CHECK_CPU_CORE_CONF_CAP,
		CHECK_CPU_POWER_CAP,
		CHECK_HPIO_POWER_CAP,
		CHECK_MIC_POWER_CAP,
		CHECK_CUPS_CAP,
		CHECK_OPTANE_DIMMS
	};
	/**
	 * Exclusive bounds for a plausible inlet sensor reading: 25 counts as valid, while 0 or 100 do
	 * not.
	 */
	int validMin = 0;
	int validMax = 100;
	public Nm30GetNodeCapabilitiesHandler(PluginNm30Impl node, NodeCommEventHandler eventHandler, Nm30Commands commands) {
		super(eventHandler, commands);
		nodeCaps= new NodeCapabilities();
		nm30Commands = commands;
		this.node = node;
	}

	/**
	 * Scratch fields overwritten by whichever phase is handling a reply; no value is carried from
	 * one phase to the next.
	 */
	IpmiPayloadResponse ipmiPayloadRes;
	byte[] data;
	int offset;
	int status;

	/**
	 * DIMM indexes still to probe for the current cpuId, refilled from Nm30Config each time a
	 * CPU's list runs out.
	 */
	LinkedList<Integer> checkList = new LinkedList<>();
	/**
	 * CPU currently probed for Optane DIMMs; probing stops when it reaches 8.
	 */
	int cpuId;
	int curDimm;
	private PHASE phase;
	PluginNm30Impl node;
	/**
	 * Returns 0 right away, and the detected capabilities arrive later through
	 * externalEventHandler; calling it again would add to the same nodeCaps and restart the chain.
	 */
	public int start() {
		// register all these to all nodes for basic functionalities
		nodeCaps.addCapability(NodeCapabilityType.POWER);
		nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS); 
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
		nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
		nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
		nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
		
		// The phase must be set before the request is sent, because the reply is routed only by
		// the value of phase.
		phase = PHASE.SET_SYSTEM_X_POLICY;
		nm30Commands.getIpmiInstance().setSystemXPolicy(true, this);
		// cups support will be determined via further actions
		return 0;
	}
	
	@Override
	public int handleEvent(Object unknown, Throwable e) {
		switch (phase) {	
		case SET_SYSTEM_X_POLICY:
			// A failure here is only logged; sensor detection and the rest of the chain still run.
			if (e != null) {
				PluginLogger.trace("enable NM policy failed, maybe it's not system-x platform.");
			}
			try {
				// The plugin name is built by text replacement on PluginMgmt's fully qualified
				// class name.
				SensorConfig[] configList = nm30Commands.getIpmiInstance().getSensorConfigList(PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.Nm20Plugin"), nm30Commands.getModel(), nm30Commands.getIpmiInstance().getManufacturerId(), nm30Commands.getIpmiInstance().getProductId());
				if(nm30Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList)) {
					nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
				}
				if(nm30Commands.getIpmiInstance().initTempHealthMonitor()) {
					nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
				}
				if(nm30Commands.getIpmiInstance().initFanFailureMonitor()) {
					nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
				}
				if(nm30Commands.getIpmiInstance().initComponentHealthMonitor(nm30Commands.getModel())) {
					nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
				}
			}catch(Exception ee) {
				PluginLogger.trace("Detect sensor failed with exception: " + ee.getMessage());
			}				
			phase = PHASE.CHECK_OUTLET_AIRFLOW_SENSOR;
			// The reply to this statistics query is handled in CHECK_OUTLET_AIRFLOW_SENSOR.
			nm30Commands.getNodeManagerStatistics(true, (byte) 0, (byte) 4, false, (byte) 0, this);
			break;
		case CHECK_OUTLET_AIRFLOW_SENSOR:
			// If Nm30Config.useIpmiSensor is set, the inlet check uses IPMI: it reads the
			// configured thermal sensor, or, when the sensor number is -1, takes THERMAL from the
			// IPMI capabilities and moves on to memory. Otherwise it asks the node manager for
			// inlet thermal support. The same choice appears in several cases below and must be
			// kept the same in all of them.
			if(e!=null) {
				if(Nm30Config.useIpmiSensor) {
					nm30Commands.setIsNmSupportsThermalStats(false);
					if(Nm15Config.thermalSensorNum != -1) {
						phase = PHASE.CHECK_INLET_TEMP_SENSOR;
						nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
					} else {
						if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
							if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
								nodeCaps.addCapability(NodeCapabilityType.THERMAL);
							}
						}
						phase = PHASE.CHECK_MEM_POWER_CAP;
						nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);						
					}
				} else {
					phase = PHASE.CHECK_INLET_TEMP_CAP;
					nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
				}
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				data = ipmiPayloadRes.getAddData();
				// The reply must carry the IANA id plus 17 bytes, and its status byte is the last
				// one. For example, with ianaIdBytesLen of 3 the reply is 20 bytes long and status
				// is read from index 19.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					if(Nm30Config.useIpmiSensor) {
						nm30Commands.setIsNmSupportsThermalStats(false);
						if(Nm15Config.thermalSensorNum != -1) {
							phase = PHASE.CHECK_INLET_TEMP_SENSOR;
							nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
						} else {
							if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
								if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
									nodeCaps.addCapability(NodeCapabilityType.THERMAL);
								}
							}
							phase = PHASE.CHECK_MEM_POWER_CAP;
							nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);						
						}
					} else {
						phase = PHASE.CHECK_INLET_TEMP_CAP;
						nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
					}
				} else {
					offset = ianaIdBytesLen + 16;
					status = ByteArrayUtil.int1FromByteArray(data, offset);
					
					// Bit 6 of the status marks support. For example, status 0x41 adds AIRFLOW and
					// 0x01 does not.
					if ((status & 0x40) == 0x40) {
						nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
					}
					phase = PHASE.CHECK_OUTLET_TEMP_SENSOR;
					// Only a well-formed airflow reply leads to the outlet temperature query;
					// failed or malformed replies skip it and go straight to the inlet check.
					nm30Commands.getNodeManagerStatistics(true, (byte) 0, (byte) 5, false, (byte) 0, this);
				}
			}
			break;
		case CHECK_OUTLET_TEMP_SENSOR:
			if(e!=null) {
				if(Nm30Config.useIpmiSensor) {
					nm30Commands.setIsNmSupportsThermalStats(false);
					if(Nm15Config.thermalSensorNum != -1) {
						phase = PHASE.CHECK_INLET_TEMP_SENSOR;
						nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
					} else {
						if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
							if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
								nodeCaps.addCapability(NodeCapabilityType.THERMAL);
							}
						}
						phase = PHASE.CHECK_MEM_POWER_CAP;
						nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);						
					}
				} else {
					phase = PHASE.CHECK_INLET_TEMP_CAP;
					nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
				}
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				data = ipmiPayloadRes.getAddData();
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// go on as when the query fails: the IPMI inlet sensor if the settings say so
					return handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
				} else {
					offset = ianaIdBytesLen + 16;
					status = ByteArrayUtil.int1FromByteArray(data, offset);
					
					// Same status byte and bit as in the airflow check, read from the reply to the
					// second statistics query.
					if ((status & 0x40) == 0x40) {
						nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
					}
					// After a good outlet reply the inlet check still runs, chosen by the same
					// IPMI-versus-node-manager setting.
					if(Nm30Config.useIpmiSensor) {
						nm30Commands.setIsNmSupportsThermalStats(false);
						if(Nm15Config.thermalSensorNum != -1) {
							phase = PHASE.CHECK_INLET_TEMP_SENSOR;
							nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
						} else {
							if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
								if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
									nodeCaps.addCapability(NodeCapabilityType.THERMAL);
								}
							}
							phase = PHASE.CHECK_MEM_POWER_CAP;
							nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);						
						}
					} else {
						phase = PHASE.CHECK_INLET_TEMP_CAP;
						nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
					}
				}
			}
			break;
		case CHECK_INLET_TEMP_CAP:
			if (e != null) {
				// The thermal-statistics flag on the commands object is cleared before falling
				// back to the IPMI sensor.
				nm30Commands.setIsNmSupportsThermalStats(false);
				if(Nm15Config.thermalSensorNum != -1) {
					phase = PHASE.CHECK_INLET_TEMP_SENSOR;
					nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
				} else {
					if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
						if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
							nodeCaps.addCapability(NodeCapabilityType.THERMAL);
						}
					}
					phase = PHASE.CHECK_MEM_POWER_CAP;
					nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);						
				}
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// Only the reply length is checked. A reply of ianaIdBytesLen + 18 bytes is taken
				// as thermal support, and its contents are not read.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					nm30Commands.setIsNmSupportsThermalStats(true);
					debugPrint("NM supports thermal!");
					nodeCaps.addCapability(NodeCapabilityType.THERMAL);
				}
				phase = PHASE.CHECK_MEM_POWER_CAP;
				nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);	
			}
			break;
		case CHECK_INLET_TEMP_SENSOR:
			if(e == null) {
				// A failed sensor read adds nothing but still moves on to the memory check.
				Integer thermalValue = (Integer)unknown;
				if(validMin < thermalValue && thermalValue < validMax) {
					nodeCaps.addCapability(NodeCapabilityType.THERMAL);
				}
			}
			phase = PHASE.CHECK_MEM_POWER_CAP;
			nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);	
			break;
		case CHECK_MEM_POWER_CAP:	
			if(e != null) {
				phase = PHASE.CHECK_CPU_CORE_CONF_CAP;
				// The reply to this capability query is handled in CHECK_CPU_CORE_CONF_CAP.
				byte bootTimePolicy = 0x04;
				nm30Commands.getNodeManagerCapabilities(bootTimePolicy, this);
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// As with thermal, support is decided by reply length alone.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					debugPrint("NM supports memory power!");
					nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
					nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
				}
				phase = PHASE.CHECK_CPU_CORE_CONF_CAP;
				byte bootTimePolicy = 0x04;
				nm30Commands.getNodeManagerCapabilities(bootTimePolicy, this);
			}
			break;
		case CHECK_CPU_CORE_CONF_CAP:
			// From here until CHECK_MIC_POWER_CAP, each failure or unexpected reply just skips
			// that capability, so one unsupported feature never stops the chain.
			if(e != null) {
				phase = PHASE.CHECK_CPU_POWER_CAP;
				nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
			} else {
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);
				}
				phase = PHASE.CHECK_CPU_POWER_CAP;
				nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
			}
			break;
		case CHECK_CPU_POWER_CAP:
			if (e != null) {
				PluginLogger.warn(" Query CPU power capability failed with " + e.toString());
				phase = PHASE.CHECK_HPIO_POWER_CAP;
				nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 4, this);
			} else {
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// A well-formed reply adds both monitoring (CPU_POWER) and limiting
				// (CPU_PWR_LIMIT).
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					debugPrint("NM supports CPU power!");
					nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
					nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
				}
				phase = PHASE.CHECK_HPIO_POWER_CAP;
				nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 4, this);
			}
			break;
		case CHECK_HPIO_POWER_CAP:	
			if(e != null) {
				PluginLogger.warn(" Query MIC power capability failed with " + e.toString());
				phase = PHASE.CHECK_MIC_POWER_CAP;
				byte timePolicyId = nm30Commands.getPowerStatisticsPolicyId((byte) 4);
				nm30Commands.getNodeManagerStatistics(true, timePolicyId, (byte) 1, false, (byte) 4, this);
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// A good HPIO reply adds no capability and only produces a debug message.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					debugPrint("NM supports HPIO power!");
				}
				phase = PHASE.CHECK_MIC_POWER_CAP;
				// The policy id comes from getPowerStatisticsPolicyId, and the reply is handled in
				// CHECK_MIC_POWER_CAP.
				byte timePolicyId = nm30Commands.getPowerStatisticsPolicyId((byte) 4);
				nm30Commands.getNodeManagerStatistics(true, timePolicyId, (byte) 1, false, (byte) 4, this);
			}
			break;
		case CHECK_MIC_POWER_CAP:
			if (e != null) {
				PluginLogger.warn(" check mic power capability failed with " + e.toString());
				phase = PHASE.CHECK_CUPS_CAP;
				nm30Commands.getNodeManagerCupsCapabilities(this);					
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// The reply is expected to be ianaIdBytesLen + 17 bytes long; the two limits are
				// read from it below.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					byte[] data = ipmiPayloadRes.getAddData();
					debugPrint("NM supports HPIO power!");

					// Two bytes after the IANA id are skipped. The minimum limit is read
					// little-endian at ianaIdBytesLen + 2 and the maximum at ianaIdBytesLen + 4.
					// For example, bytes 0x10 0x00 give 16.
					int offset = ianaIdBytesLen;

					offset += 2;
					int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					offset += 2;
					int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

					// MIC capabilities are added if either limit is nonzero; a reply with both
					// limits at 0 counts as no MIC.
					if (minPowerLimit != 0 || maxPowerLimit != 0) {
						nodeCaps.addCapability(NodeCapabilityType.MIC_POWER);
						nodeCaps.addCapability(NodeCapabilityType.MIC_PWR_LIMIT);
					}
				}
				phase = PHASE.CHECK_CUPS_CAP;
				nm30Commands.getNodeManagerCupsCapabilities(this);
			}
			break;
		case CHECK_CUPS_CAP:
			// Inband capabilities are merged only when the address, user, password and OS type are
			// all non-empty, whatever the outcome of the CUPS query.
			if(this.node.inbandAddress.length()>0 && this.node.inbandUser.length()>0&& this.node.inbandPassword.length()>0
				&& this.node.inbandOsType.length()>0) {
				nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
			}
			// The manufacturer id is read once, before the branches, because it decides below
			// whether the provisioning check runs.
			int manufacturerId = nm30Commands.getIpmiInstance().getManufacturerId();	
			if (e != null) {
				PluginLogger.warn(" Query cups capability failed with " + e.toString());
			} else {
				// valid reading
				ipmiPayloadRes = (IpmiPayloadResponse) unknown;
				// A CUPS reply counts only when it is exactly ianaIdBytesLen + 4 bytes long.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 4) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					// assume NM does not support it
				} else {
					debugPrint("NM supports CUPS !");
					nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
				}
			}
			// Telemetry matching runs on every path through this phase; when it succeeds, it also
			// stores the matched profile on the node.
			if (checkTelemetryCapability()) {
				nodeCaps.addCapability(NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
			}
			// When the provisioning check starts, reporting and Optane probing wait for its reply
			// in CHECK_PROVISIONING_SUPPORT; the break stops nodeCaps from being reported twice.
			if(PluginNm30Impl.fwConfig != null && manufacturerId == 343) {
				phase = PHASE.CHECK_PROVISIONING_SUPPORT;
				PluginNm30Impl.fwConfig.executeIsSupportUpdates(node.bmcIp, node.userName, node.password, this);
				break;
			}
			// Optane probing runs only for version strings "4.0" and "5.0" and a non-empty index
			// list. If identifyOptaneDIMM throws, nodeCaps is reported at once, so the caller
			// still gets a result.
			if (nm15Commands.getNmVersion().equals("4.0") || nm15Commands.getNmVersion().equals("5.0")) {
				checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
				if(checkList.size() >0) {
					phase = PHASE.CHECK_OPTANE_DIMMS;
					cpuId = 0;
					curDimm = checkList.poll();
					try {
						nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
					} catch (PluginIllegalArgumentException e1) {
						externalEventHandler.handleEvent(nodeCaps, null);
					}
					break;
				}
			}
			externalEventHandler.handleEvent(nodeCaps, null);
			break;
		case CHECK_PROVISIONING_SUPPORT:
			// Only a Boolean true reply with no error adds FIRMWARE_PROVISIONING.
			if((e == null) && (unknown instanceof Boolean) && (true == (Boolean) unknown)) {
				nodeCaps.addCapability(NodeCapabilityType.FIRMWARE_PROVISIONING);			
			}
			if (nm15Commands.getNmVersion().equals("4.0") || nm15Commands.getNmVersion().equals("5.0")) {
				checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
				if(checkList.size() >0) {
					phase = PHASE.CHECK_OPTANE_DIMMS;
					cpuId = 0;
					curDimm = checkList.poll();
					try {
						nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
					} catch (PluginIllegalArgumentException e1) {
						externalEventHandler.handleEvent(nodeCaps, null);
					}
					break;					
				}
			}
			// Unlike the other reporting points, this one passes on the provisioning error, if
			// there was one, with the capabilities.
			externalEventHandler.handleEvent(nodeCaps, e);
			break;
		case CHECK_OPTANE_DIMMS:
			if (e != null) {
				// Completion codes -95 and -42 end probing for all CPUs. Any other failure code
				// counts as "not Optane" for that slot, and probing moves on.
				if (e instanceof PluginOperationFailedException) {
					PluginOperationFailedException pException = (PluginOperationFailedException) e;
					switch (pException.getOperationFailureCompletionCode()) {
					case -95:
					case -42:
						checkList.clear();
						externalEventHandler.handleEvent(nodeCaps, null); // no optane dimm
						break;
					default:
						// any other error, go and check next index
						if (0 == checkList.size()) {
							cpuId++;
							checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
						}
						if (cpuId < 8) {
							curDimm = checkList.poll();
							try {
								nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
							} catch (PluginIllegalArgumentException e1) {
								externalEventHandler.handleEvent(nodeCaps, null);
							}
						} else {
							checkList.clear();
							externalEventHandler.handleEvent(nodeCaps, null); // finished
						}
						break;
					}
				} else {
					// A failure that is not a PluginOperationFailedException ends probing at once.
					checkList.clear();
					externalEventHandler.handleEvent(nodeCaps, null);
				}
			} else {
				// valid reply
				if ((unknown instanceof Boolean) && (true == (Boolean) unknown)) {
					// A true reply records the DIMM's CPU and index on the node. Any other reply
					// just moves the cursor on.
					node.optaneDIMMs.add(new OptaneDIMM(cpuId, curDimm));
				}
				if (0 == checkList.size()) {
					cpuId++;
					checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
				}
				if (cpuId < 8) {
					curDimm = checkList.poll();
					try {
						nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
					} catch (PluginIllegalArgumentException e1) {
						externalEventHandler.handleEvent(nodeCaps, null);
					}
				} else {
					checkList.clear();
					externalEventHandler.handleEvent(nodeCaps, null); // finished
				}
			}
		}
		return 0;
	}
	
	/**
	 * Returns false for a missing version or version "3.0". Otherwise it takes the first telemetry
	 * profile whose model (compared ignoring case), manufacturer ID and product ID all match the
	 * node, stores that profile on the node and returns true. An empty or null field in a profile
	 * matches anything, so a profile with only a product ID set matches any model or manufacturer.
	 */
	private boolean checkTelemetryCapability() {
		boolean bResult = false;
		String ver = nm15Commands.getNmVersion();
		if(ver == null) {
			return false;
		}
		if(ver.equals("3.0")) {
			return false;
		}
		List<TelemetryProfile> telemetries = Nm30Config.getTelemetryProfile();
		// The loop stops at the first match, so the order of the configured profiles decides which
		// one is used when several match.
		for(int i=0;i<telemetries.size();i++) {
			boolean bMatch = true;
			TelemetryProfile telemetryProfile = telemetries.get(i);
			String model = node.getModel();
			if(telemetryProfile.platform_model!=null && telemetryProfile.platform_model.length()>0 &&
				!telemetryProfile.platform_model.equalsIgnoreCase(model)) {
				PluginLogger.info("TelemetryHub, platform model dismatch.[" + telemetryProfile.platform_model + "] != [" + model + "]");
				bMatch = false;
			}
			if(telemetryProfile.manufacturerID!=null && telemetryProfile.manufacturerID.length()>0 && 
				!telemetryProfile.manufacturerID.equals(""+nm30Commands.getIpmiInstance().getManufacturerId())) {
				PluginLogger.info("TelemetryHub, manufacturer ID dismatch.[" + telemetryProfile.manufacturerID + "] != [" + nm30Commands.getIpmiInstance().getManufacturerId() + "]");
				bMatch = false;
			}
			if(telemetryProfile.productID!=null && telemetryProfile.productID.length()>0 && 
				!telemetryProfile.productID.equals(""+nm30Commands.getIpmiInstance().getProductId())) {
				PluginLogger.info("TelemetryHub, product ID dismatch.[" + telemetryProfile.productID + "] != [" + nm30Commands.getIpmiInstance().getProductId() + "]");
				bMatch = false;
			}
			// Every mismatch is logged before moving on, which shows why each profile that was
			// tried got rejected.
			if(bMatch) {
				node.setTelemetryProfile(telemetryProfile);
				bResult = bMatch;
				break;
			}
		}
		return bResult;
	}
}
