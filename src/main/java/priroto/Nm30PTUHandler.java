/*
 * Launches a PTU run on the node through Nm30Commands, unless a power control policy is already
 * recorded for domain 0, and reports the outcome to the external event handler. The start method
 * sends the request with this handler as its callback, and handleEvent turns the reply into the
 * result: an exception, an unexpected data length or a nonzero completion code is reported as a
 * failure, and completion code 0 is reported as true.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30PTUHandler extends Nm15HandlerBase {
	private Nm30Commands nm30Commands;
	private IpmiPayloadResponse ipmiPayloadRes;

	public Nm30PTUHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
		super(eventHandler, commands);
		nm30Commands = commands;
	}

	public int start() {
		// only for global policy;
		byte DomainId = 0;
		// A non-null policy blocks the launch; start returns 0 either way, so the outcome reaches
		// the caller only through the event handler.
		ControlPolicy cp = nm30Commands.getCurrentControlPolicy(DomainId);
		if (cp != null) {
			externalEventHandler.handleEvent(Boolean.valueOf(false),
					new PluginOperationFailedException("fail to launchPTU, Power control policy enabled on this node."));
		}else {
			// The reply arrives later in handleEvent on this same handler.
			nm30Commands.launchPTU((byte) 1, this);
		}
		return 0;
	}

	@Override
	public int handleEvent(Object response, Throwable exception) {
		if (exception != null) {
			externalEventHandler.handleEvent(null, exception);
			return 0;
		}
		ipmiPayloadRes = (IpmiPayloadResponse) response;
		
		// The reply must hold exactly the IANA ID bytes; any other length is reported with a null
		// result rather than false.
		if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
			debugPrint(ipmiPayloadRes.toString());
			debugPrint("Additional data result unexpected!");
			PluginOperationFailedException notResponsiveException =
					new PluginOperationFailedException("Additional data result unexpected!");
			externalEventHandler.handleEvent(null, notResponsiveException);
		} else {
			if (ipmiPayloadRes.completionCode == 0x0) {
				externalEventHandler.handleEvent(true, null);
			} else { 
				externalEventHandler.handleEvent(false, new PluginOperationFailedException(
					"fail to launchPTU with Completion code=" + ipmiPayloadRes.completionCode));
			}
		}
		
		return 0;
	}




}
