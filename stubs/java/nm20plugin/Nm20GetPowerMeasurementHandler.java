/* Stand-in for the earlier Node Manager 2.0 plug-in's power measurement handler (that plug-in is not available
 * here): the domain's power from its global statistics, or from its statistics policy when a sampling period up
 * to 60 s was set. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerMeasurementHandler extends Nm15HandlerBase {
	private final byte domainId;
	private final Nm20Commands commands;

	public Nm20GetPowerMeasurementHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
		super(eventHandler, commands);
		this.domainId = domainId;
		this.commands = commands;
	}

	public int start() {
		boolean global = commands.isGlobalStatistics(domainId);
		byte policyId = global ? 0 : commands.getPowerStatisticsPolicyId(domainId);
		commands.getNodeManagerStatistics(global, policyId, (byte) 1, false, domainId, this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			externalEventHandler.handleEvent(null, e);
			return 0;
		}
		IpmiPayloadResponse res = (IpmiPayloadResponse) result;
		if (res.getAddDataLength() != ianaIdBytesLen + 17) {
			externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
			return 0;
		}
		byte[] data = res.getAddData();
		PowerMeasurementData power = new PowerMeasurementData();
		power.currentValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen);
		power.minValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 2);
		power.maxValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 4);
		power.avgValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 6);
		externalEventHandler.handleEvent(power, null);
		return 0;
	}
}
