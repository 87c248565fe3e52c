/* Stand-in for the earlier Node Manager 1.5 plug-in's settings (that plug-in is not available here): its
 * defaults, nothing to read. */
package nm15plugin;

public class Nm15Config {
	/* number of the inlet temperature sensor to read over IPMI; -1 = find it in the sensor list */
	public static int thermalSensorNum = -1;

	public static void readConfig() {
	}
}
