package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

import nm15plugin.Nm15Config;

public class CapabilitiesTest extends NodeTest {

	/**
	 * The node's capability call is asynchronous, and ok waits for its answer and asserts that no
	 * error came back.
	 */
	static NodeCapabilities capabilities(PluginNm30Impl node) throws Exception {
		return (NodeCapabilities) ok(node::getNodeCapabilities);
	}

	/**
	 * Each type's name is used as the assertion message, so a failure shows which capability was
	 * wrong.
	 */
	static void assertCapabilities(NodeCapabilities caps, boolean expected, NodeCapabilityType... types) {
		for (NodeCapabilityType type : types) {
			assertEquals(type.toString(), expected, caps.isCapabilitySupported(type));
		}
	}

	/**
	 * Lists the node's Optane DIMMs as "cpuID:dimmIndex" pairs separated by spaces. trim drops the
	 * trailing space, so an empty list gives "".
	 */
	static String dimms(PluginNm30Impl node) {
		StringBuilder sb = new StringBuilder();
		node.optaneDIMMs.forEach(d -> sb.append(d.cpuID).append(':').append(d.dimmIndex).append(' '));
		return sb.toString().trim();
	}

	@Test
	public void findsTheNodesCapabilities() throws Exception {
		PluginNm30Impl node = connected(state());
		assertCapabilities(capabilities(node), true, NodeCapabilityType.POWER, NodeCapabilityType.AIRFLOW,
				NodeCapabilityType.OUTLET_THERMAL, NodeCapabilityType.THERMAL, NodeCapabilityType.MEM_POWER,
				NodeCapabilityType.CORE_CONFIGURATION, NodeCapabilityType.CPU_POWER, NodeCapabilityType.MIC_POWER,
				NodeCapabilityType.DYNAMIC_CUPS_DATA, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY,
				NodeCapabilityType.FIRMWARE_PROVISIONING, NodeCapabilityType.MONITORING_SENSOR,
				NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, NodeCapabilityType.FAN_SPEED_MONITORING,
				NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
		// The default state gives two DIMMs: DIMM 0 on CPU 0 and DIMM 2 on CPU 1.
		assertEquals("0:0 1:2", dimms(node));

		// a node manager without CUPS answers the CUPS capability query with a shorter reply
		Properties state = state();
		// The changed state only turns off the CUPS flag, while telemetry and the DIMM list stay
		// as before.
		state.setProperty("cups", "none");
		node = connected(state);
		NodeCapabilities caps = capabilities(node);
		assertCapabilities(caps, false, NodeCapabilityType.DYNAMIC_CUPS_DATA);
		assertCapabilities(caps, true, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
		assertEquals("0:0 1:2", dimms(node));
	}

	@Test
	public void aStateWithoutDomainsSensorsOrOptaneGivesFewerCapabilities() throws Exception {
		Properties state = state();
		// Removing the power domain keys, the outlet and airflow keys, the inlet capability,
		// Optane and health leaves only platform power.
		for (String key : new String[] { "power.1", "power.2", "power.4", "outlet.temperature", "airflow", "caps.0.inlet",
				"optane", "health" }) {
			state.remove(key);
		}
		state.setProperty("core.configuration", "false");
		state.setProperty("cups", "false");
		state.setProperty("manufacturer.id", "2011");
		// stringPropertyNames returns a set that is not backed by the Properties object, so
		// removing keys during the stream is allowed.
		state.stringPropertyNames().stream().filter(k -> k.startsWith("sensor.")).forEach(state::remove);
		PluginNm30Impl node = connected(state);
		NodeCapabilities caps = capabilities(node);
		assertCapabilities(caps, true, NodeCapabilityType.POWER, NodeCapabilityType.CONTROL_POWER_LIMIT);
		assertCapabilities(caps, false, NodeCapabilityType.AIRFLOW, NodeCapabilityType.OUTLET_THERMAL,
				NodeCapabilityType.THERMAL, NodeCapabilityType.MEM_POWER, NodeCapabilityType.CPU_POWER,
				NodeCapabilityType.MIC_POWER, NodeCapabilityType.CORE_CONFIGURATION, NodeCapabilityType.DYNAMIC_CUPS_DATA,
				NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY, NodeCapabilityType.FIRMWARE_PROVISIONING,
				NodeCapabilityType.MONITORING_SENSOR, NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
		// With no Optane state, no DIMMs are found.
		assertEquals("", dimms(node));
		// the Huawei listener is started for manufacturer 2011
		assertEquals("127.0.0.1", node.hwSSH.address);
	}

	@Test
	public void matchesTheTelemetryProfileByManufacturerAndProduct() throws Exception {
		// Telemetry is supported for the default manufacturer and product. Changing only the
		// product id, or only the NM version, turns it off.
		assertCapabilities(capabilities(connected(state())), true, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
		Properties state = state();
		state.setProperty("product.id", "124");
		assertCapabilities(capabilities(connected(state)), false, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
		state = state();
		state.setProperty("nm.version", "3.0");
		PluginNm30Impl nm30 = connected(state);
		assertCapabilities(capabilities(nm30), false, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
		// A node reporting NM 3.0 also gives no DIMMs.
		assertEquals("", dimms(nm30));
	}

	@Test
	public void readsTheInletSensorWhenTheSettingsSaySo() throws Exception {
		// These are static settings that all nodes read, so the finally block puts back their
		// defaults for later tests.
		Nm30Config.useIpmiSensor = true;
		Nm15Config.thermalSensorNum = 1;
		try {
			assertCapabilities(capabilities(connected(state())), true, NodeCapabilityType.THERMAL);
			Properties state = state();
			state.setProperty("sensor.1", "Temperature,Inlet Temp,120");
			assertCapabilities(capabilities(connected(state)), false, NodeCapabilityType.THERMAL);
		} finally {
			Nm30Config.useIpmiSensor = false;
			Nm15Config.thermalSensorNum = -1;
		}
	}

	@Test
	public void readsTheSystemInfo() throws Exception {
		PluginNm30Impl node = connected(state());
		NodeSysInfo info = (NodeSysInfo) ok(node::getNodeSysInfo);
		// Read from the BMC's device id, the firmware bytes 1 and 5 read here as "1.05".
		assertEquals("1.05", info.nodeFirmwareVer);
		assertEquals("Node Manager 4.0", info.nodeDesc);
		assertEquals("Node Manager 4.0 S2600WF", info.deviceModel);
		assertEquals("Node Manager 4.0 S2600WF", node.getModel());
		// The MAC is given in lower case, and the platform id is the same address in upper case.
		assertEquals("a4:bf:01:12:34:56", info.nodeMacAddress);
		assertEquals("A4:BF:01:12:34:56", info.nodePlatformId);
		assertEquals("BQWF82345678", info.assetTag);
		assertEquals("RACK7-U12", info.userDefinedTag);
		assertEquals(state().getProperty("guid"), info.systemGuid);
	}

	@Test
	public void readsTheBiosSdrAndMeVersionsWithTheSdpTool() throws Exception {
		Path state = Path.of(System.getenv("SDPTOOL_STATE"));
		Files.createDirectories(state);
		Files.writeString(state.resolve("firmware"), "BMC=2.50\nBIOS=02.01.0017\nSDR=2.01\nME=4.4.4.500\n");
		// The node is not connected, because the lower half of the system info comes only from the
		// tool.
		PluginNm30Impl node = node(state());
		NodeSysInfo info = (NodeSysInfo) ok(node::getNodeSysInfoBottomHalf);
		assertEquals("02.01.0017", info.nodeBiosFirmwareVer);
		assertEquals("2.01", info.nodeSdrFirmwareVer);
		assertEquals("4.4.4.500", info.nodeMeFirmwareVer);
		// Here the BMC firmware version comes from the tool's BMC= line, not from the device id
		// that readsTheSystemInfo uses.
		assertEquals("2.50", info.nodeFirmwareVer);

		// fwConfig is static, so pointing it at a location that does not exist affects every node.
		// The BIOS version is then null, and the finally block restores the "stubs" location.
		PluginNm30Impl.fwConfig.setSdpToolSetupLocation("missing");
		try {
			assertNull(((NodeSysInfo) ok(node::getNodeSysInfoBottomHalf)).nodeBiosFirmwareVer);
		} finally {
			PluginNm30Impl.fwConfig.setSdpToolSetupLocation("stubs");
		}
	}
}
