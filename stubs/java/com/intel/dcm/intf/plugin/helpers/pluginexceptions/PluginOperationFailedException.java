/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
	private final byte completionCode;

	public PluginOperationFailedException(String msg) {
		this(msg, (byte) 0);
	}

	public PluginOperationFailedException(String msg, PluginOperationFailureReason reason) {
		this(msg + " (" + reason + ")", (byte) 0);
	}

	/* a failed IPMI request: its completion code */
	public PluginOperationFailedException(String msg, byte completionCode) {
		super(msg);
		this.completionCode = completionCode;
	}

	/* the IPMI completion code as a signed byte (0xD6 is -42) */
	public byte getOperationFailureCompletionCode() {
		return completionCode;
	}
}
