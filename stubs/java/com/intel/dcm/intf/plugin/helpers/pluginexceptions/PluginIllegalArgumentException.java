/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {
	public PluginIllegalArgumentException() {
	}

	public PluginIllegalArgumentException(String msg) {
		super(msg);
	}
}
