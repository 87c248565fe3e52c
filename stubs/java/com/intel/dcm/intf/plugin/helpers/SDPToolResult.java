/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

/* What an SDP tool command answered: whether it did what was asked, and its output. */
public class SDPToolResult {
	public final boolean success;
	public final String output;

	public SDPToolResult(boolean success, String output) {
		this.success = success;
		this.output = output;
	}
}
