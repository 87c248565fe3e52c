/* Stand-in for the earlier Node Manager 2.0 plug-in's Huawei server SSH event listener (a device; not available
 * here): a thread that only says it started. */
package nm20plugin;

import com.intel.dcm.core.PluginLogger;

public class HuaweiServerSSHListener extends Thread {
	private final PluginNm20Impl node;

	public HuaweiServerSSHListener(PluginNm20Impl node) {
		this.node = node;
	}

	@Override
	public void run() {
		PluginLogger.info("Huawei SSH listener stand-in started for " + node.hwSSH.address);
	}
}
