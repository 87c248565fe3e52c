/* Stand-in for the earlier Node Manager 2.0 plug-in's settings (that plug-in is not available here). */
package nm20plugin;

import java.util.ArrayList;
import java.util.List;

public class Nm20Config {
	/* manufacturer ids whose BMCs keep power policies in volatile memory only */
	public static List<Integer> memoryPolicyList = new ArrayList<>();
}
