/* Stand-in for the earlier Node Manager 1.5 plug-in's set-policy handler (that plug-in is not available here):
 * only its shared timer, which the bundle creates and cancels. */
package nm15plugin;

import java.util.Timer;

public class Nm15SetNodePowerControlPolicyHandler {
	public static Timer timer = null;
}
