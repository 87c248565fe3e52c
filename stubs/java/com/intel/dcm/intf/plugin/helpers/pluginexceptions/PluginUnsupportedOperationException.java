/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/* Unchecked: thrown where no throws clause allows a checked exception. */
public class PluginUnsupportedOperationException extends RuntimeException {
	public PluginUnsupportedOperationException(String msg) {
		super(msg);
	}
}
