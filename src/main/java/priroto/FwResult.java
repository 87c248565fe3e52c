/*
 * Holds the BMC, ME, BIOS and SDR firmware version strings of one node.
 */
package priroto;

public class FwResult {
	String bmcVer;
	String meVer;
	String biosVer;
	String sdrVer;

}
