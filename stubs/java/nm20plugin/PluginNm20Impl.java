/* Stand-in for the earlier Node Manager 2.0 plug-in's node (that plug-in is not available here): the node
 * properties and the NM 2.0 operations the NM 3.0 node hands on to. */
package nm20plugin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public abstract class PluginNm20Impl implements NodeMgmt {
	public static byte domainId_0 = 0;
	public static byte domainId_1 = 1;
	public static byte domainId_2 = 2;

	public String bmcIp = "";
	public String userName = "";
	public String password = "";
	public String bmcKey = "";
	public String ipmiCipherSuite = "AUTO";
	public int timeout = 3;
	public int RMCP_PORT = 623;
	public String inbandAddress = "";
	public String inbandUser = "";
	public String inbandPassword = "";
	public String inbandOsType = "";
	public int inbandSshPort = 22;

	public Nm15Commands nmCommands;
	public InbandCommandInstance inbandCommand;
	public HuaweiServerSSHCommand hwSSH;
	public AtomicBoolean setPolicyInProcessing = new AtomicBoolean(false);

	/* a property given replaces the value kept; the others stay */
	public boolean setNodeProperties(Properties p) throws PluginIllegalArgumentException {
		bmcIp = p.getProperty(EntityProperty.BMC_ADDRESS.toString(), bmcIp);
		userName = p.getProperty(EntityProperty.BMC_USER.toString(), userName);
		password = p.getProperty(EntityProperty.BMC_PASSWORD.toString(), password);
		bmcKey = p.getProperty(EntityProperty.BMC_KEY.toString(), bmcKey);
		ipmiCipherSuite = p.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), ipmiCipherSuite);
		inbandAddress = p.getProperty("INBAND_ADDRESS", inbandAddress);
		inbandUser = p.getProperty("INBAND_USERNAME", inbandUser);
		inbandPassword = p.getProperty("INBAND_PASSWORD", inbandPassword);
		inbandOsType = p.getProperty("INBAND_OS_TYPE", inbandOsType);
		try {
			RMCP_PORT = Integer.parseInt(p.getProperty(EntityProperty.BMC_PORT.toString(), "" + RMCP_PORT));
			timeout = Integer.parseInt(p.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "" + timeout));
			inbandSshPort = Integer.parseInt(p.getProperty("INBAND_SSH_PORT", "" + inbandSshPort));
		} catch (NumberFormatException e) {
			throw new PluginIllegalArgumentException("Not a number: " + e.getMessage());
		}
		return true;
	}

	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (inbandCommand != null) {
			inbandCommand.disconnect();
		}
		nmCommands.disconnect();
		nceh.handleEvent(null, null);
	}

	private static void unsupported(NodeCommEventHandler nceh, StatisticsDomainId domainId) {
		nceh.handleEvent(null, new PluginOperationFailedException(domainId + " is not supported by Node Manager 2.0"));
	}

	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	/* the CPU, memory and HPIO domains: the limits of the domain's capabilities */
	public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		byte domain;
		switch (domainId) {
		case CPU:
			domain = 1;
			break;
		case MEMORY:
			domain = 2;
			break;
		case HPIO:
			domain = 4;
			break;
		default:
			unsupported(nceh, domainId);
			return;
		}
		nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domain, (result, e) -> {
			if (e != null) {
				return nceh.handleEvent(null, e);
			}
			byte[] data = ((IpmiPayloadResponse) result).getAddData();
			PowerDrawRange range = new PowerDrawRange();
			range.maxPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 4);
			range.minPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 6);
			range.efficientPowerDraw = -1;
			return nceh.handleEvent(range, null);
		});
	}

	/* the components' health the BMC reports */
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nmCommands.getIpmiInstance().getComponentHealth(nceh);
	}
}
