/* Stand-in for the ni.nmlib Node Manager library's request constants (the library is not available here). */
package ni.nmlib;

public class Nm15IpmiPayloadRequest {
	/* policy trigger types */
	public static final byte noPolicyTrigger = 0;
	public static final byte inletThermalTrigger = 1;
}
