/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public enum Component {
	OPTANE_DIMM
}
