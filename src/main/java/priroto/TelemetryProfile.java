/*
 * Plain data holder for a platform telemetry profile and its telemetry items.
 */
package priroto;

public class TelemetryProfile {
	public String platform_model;
	public String manufacturerID;
	public String productID;
	public int delay = 0;

	TelemetryItem[] telemetryItems;

	public static class TelemetryItem {
		int ID;
		String description = "";
		String calc="";
		int UID;
	}
	
}
