/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
	public int currentValue;
	public int minValue;
	public int maxValue;
	public int avgValue;
}
