/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
	UNKNOW("Unknown"), WINDOWS("Windows"), LINUX("Linux"), XEN("Xen"), ESX("ESX");

	private final String value;

	InbandOSType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
