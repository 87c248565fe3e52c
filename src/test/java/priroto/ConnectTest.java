package priroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

public class ConnectTest extends NodeTest {

	@Test
	public void describesThePluginAndMakesNodes() throws Exception {
		// get() throws if the plugin lists no BMC_PORT property, so a missing property also fails
		// the test.
		PropertyEx port = Arrays.stream(host.plugin.getPluginProperties()).filter(p -> p.name.equals("BMC_PORT"))
				.findFirst().get();
		assertEquals("623", port.options[0].value);
		assertTrue(host.plugin.getPluginCapabilities().isCapabilitySupported(NodeCapabilityType.DYNAMIC_CUPS_DATA));
		// A null property set, or an empty one for server management, gives no instance instead of
		// an error.
		assertNull(host.plugin.getNodeMgmtInstance(null));
		assertNull(host.plugin.getServerMgmtInstance(new Properties()));
		PluginNm30Impl node = node(state(), "HARD_CAPPING", "True", "REQUESTED_TIMEOUT", "7");
		assertTrue(node.hard_capping);
		assertEquals(7, node.timeout);
		assertTrue(node.RMCP_PORT != 623);
		// The static power-policy timer exists once the plugin has started.
		assertTrue(Nm15SetNodePowerControlPolicyHandler.timer != null);
	}

	@Test
	public void connectsReadsTheDeviceAndReconnects() throws Exception {
		// Each cipher suite setting, including AUTO, must reach the same device data. Each node is
		// then disconnected and connected again.
		for (String suite : new String[] { "AUTO", "3", "17" }) {
			PluginNm30Impl node = connected(state(), "IPMI_CIPHER_SUITE", suite);
			assertEquals(343, node.nmCommands.getIpmiInstance().getManufacturerId());
			assertEquals(123, node.nmCommands.getIpmiInstance().getProductId());
			assertArrayEquals(new byte[] { 1, 5 }, node.nmCommands.getIpmiInstance().getFirmwareVersion());
			assertEquals("4.0", node.nmCommands.getNmVersion());
			ok(node::disconnect);
			// After disconnect, the connection state must be false before the reconnect.
			assertTrue(!node.nmCommands.getConnectionState());
			ok(node::connect);
		}
	}

	@Test
	public void connectsTheInbandAgentWhenItsPropertiesAreSet() throws Exception {
		PluginNm30Impl node = connected(state(), "INBAND_ADDRESS", "127.0.0.1", "INBAND_USERNAME", "root",
				"INBAND_PASSWORD", "pw", "INBAND_OS_TYPE", "Linux");
		// The inband agent is connected only because all four INBAND_ properties are set. It adds
		// CPU utilisation monitoring to the capabilities.
		assertTrue(node.inbandCommand.isConnected());
		assertTrue(((NodeCapabilities) ok(node::getNodeCapabilities))
				.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
	}

	@Test(expected = PluginIllegalArgumentException.class)
	public void refusesAnUnknownCipherSuite() throws Exception {
		// Suite 9 is refused while connect is being called, so the exception is thrown from the
		// call and the callback is never used.
		node(state(), "IPMI_CIPHER_SUITE", "9").connect((result, e) -> 0);
	}

	@Test
	public void failsWhenNoBmcAnswersWithinTheTimeout() throws Exception {
		// A bound UDP socket that never replies makes a BMC that stays silent.
		try (DatagramSocket silent = new DatagramSocket()) {
			PluginNm30Impl node = node(state(), "REQUESTED_TIMEOUT", "1");
			node.RMCP_PORT = silent.getLocalPort();
			long start = System.currentTimeMillis();
			assertEquals(PluginCommunicationException.class, fails(node::connect).getClass());
			// With REQUESTED_TIMEOUT 1 the failure takes at least 1000 ms, so the timeout is
			// counted in seconds.
			assertTrue(System.currentTimeMillis() - start >= 1000);
		}
	}

	@Test
	public void refusesANodeManagerOlderThan30() throws Exception {
		Properties state = state();
		state.setProperty("nm.version", "2.0");
		// The refusal message includes the version the BMC reported.
		assertTrue(fails(node(state)::connect).getMessage().contains("2.0"));
	}

	@Test
	public void stopUnregistersTheServiceAndCancelsTheTimer() throws Exception {
		host.stop();
		assertNull(Nm15SetNodePowerControlPolicyHandler.timer);
		assertTrue(PluginNm30Impl.getExecutorServiceInstance() == null);
		// The class's @AfterClass stops the host again, so a fresh one is started for it.
		host = new standin.DcmHost();
	}
}
