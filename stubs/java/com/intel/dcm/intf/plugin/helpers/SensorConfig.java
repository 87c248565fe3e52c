/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

/* One sensor of the node: name, number, type and its last reading. */
public class SensorConfig {
	public String name;
	public int number;
	public String type;
	public int reading;
}
