/* Stand-in for the earlier Node Manager 1.5 plug-in's handler base (that plug-in is not available here):
 * a handler is started once and then driven by the answers of the requests it sends. */
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15Commands;

public abstract class Nm15HandlerBase implements NodeCommEventHandler {
	protected NodeCommEventHandler externalEventHandler;
	protected Nm15Commands nm15Commands;
	protected int phaseIndex = 0;
	/* the IANA bytes that begin every Node Manager answer */
	protected int ianaIdBytesLen = 3;

	public Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands commands) {
		this.externalEventHandler = eventHandler;
		this.nm15Commands = commands;
	}

	public abstract int start();

	protected void debugPrint(String msg) {
		PluginLogger.debug(msg);
	}
}
