/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public class SamplingPeriod {
	public int minVal;
	public int maxVal;
}
