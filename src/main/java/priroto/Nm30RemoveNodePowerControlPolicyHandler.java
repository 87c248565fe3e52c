/*
 * Removes the domain's current node manager policy: start() sends the removal request for the
 * policy id held for domainId, and handleEvent() passes the outcome of that reply to the external
 * handler.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase {
	private Nm30Commands nmCommands;
	private byte domainId;

	public Nm30RemoveNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm20Commands commands,
			byte domainId) {
		super(eventHandler, commands);
		this.domainId = domainId;
		nmCommands = (Nm30Commands) commands;
	}

	public int start() {
		nmCommands.removeNodeManagerPolicy(nmCommands.getPolicyId(domainId), domainId, this);
		return 0;
	}

	@Override
	public int handleEvent(Object response, Throwable exception) {
		// The check compares exact classes, so only a plain PluginOperationFailedException is
		// treated like success and clears the stored control policy; any other error, including a
		// subclass, is forwarded unchanged.
		if (exception != null && exception.getClass() != PluginOperationFailedException.class) {
			externalEventHandler.handleEvent(null, exception);
			return 0;
		} else {
			nmCommands.setCurrentControlPolicy(domainId, null);
			externalEventHandler.handleEvent(null, null);
		}

		return 0;
	}

}
