/* Stand-in for the earlier Node Manager 2.0 plug-in's sampling period handler (that plug-in is not available
 * here): answers the domain's statistics period range from its capabilities. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerSamplingPeriodHandler extends Nm15HandlerBase {
	private final byte domainId;

	public Nm20GetPowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
		super(eventHandler, commands);
		this.domainId = domainId;
	}

	public int start() {
		nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			externalEventHandler.handleEvent(null, e);
			return 0;
		}
		IpmiPayloadResponse res = (IpmiPayloadResponse) result;
		if (res.getAddDataLength() != ianaIdBytesLen + 18) {
			externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
			return 0;
		}
		SamplingPeriod[] periods = { new SamplingPeriod() };
		periods[0].minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(res.getAddData(), ianaIdBytesLen + 13);
		periods[0].maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(res.getAddData(), ianaIdBytesLen + 15);
		externalEventHandler.handleEvent(periods, null);
		return 0;
	}
}
