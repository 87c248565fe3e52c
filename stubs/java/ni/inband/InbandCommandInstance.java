/* Stand-in for the ni.inband in-band OS agent (an SSH connection into the server's OS; not available here):
 * it keeps its parameters and reports the capability the agent adds. */
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class InbandCommandInstance {
	private final InbandOSType osType;
	private final String address;
	private int port = 22;
	private boolean connected = false;

	private InbandCommandInstance(InbandOSType osType, String address) {
		this.osType = osType;
		this.address = address;
	}

	public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user,
			String password) {
		return new InbandCommandInstance(osType, address);
	}

	public void setPort(int port) {
		this.port = port;
	}

	/* notify: answer through the handler; the plug-in answers its connect itself */
	public void connect(NodeCommEventHandler nceh, boolean notify) {
		connected = true;
		PluginLogger.info("In-band agent stand-in connected to " + osType.value() + " host " + address + ":" + port);
		if (notify) {
			nceh.handleEvent(null, null);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	/* the in-band agent reads the OS's CPU utilization */
	public NodeCapabilities getNodeCapabilities() {
		NodeCapabilities caps = new NodeCapabilities();
		caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
		return caps;
	}
}
