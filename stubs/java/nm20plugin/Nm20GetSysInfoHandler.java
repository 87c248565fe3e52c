/* Stand-in for the earlier Node Manager 2.0 plug-in's system info handler (that plug-in is not available here):
 * the base the NM 3.0 handler builds on. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public abstract class Nm20GetSysInfoHandler extends Nm15HandlerBase {
	protected NodeSysInfo nodeSysInfo;

	public Nm20GetSysInfoHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
		super(eventHandler, commands);
	}
}
