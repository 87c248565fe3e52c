/* Stand-in for the ni.nmlib Node Manager library, NM 3.0 to 5.0 commands (the library is not available here). */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.charset.StandardCharsets;

public class Nm30Commands extends Nm20Commands {

	/* [domain, trigger type, trigger limit (2), max (2), min (2), efficient (2)] */
	public void getNodeManagerPowerRange(byte domainId, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xCC, domainId);
	}

	public void getNodeManagerCupsCapabilities(NodeCommEventHandler handler) {
		sendNm(handler, null, 0x64);
	}

	/* CPU, memory and I/O load (2 bytes each, percent) */
	public void getNodeManagerCupsData(NodeCommEventHandler handler) {
		sendNm(handler, null, 0x65, (byte) 2);
	}

	/* [enabled, averaging period s] */
	public void setNodeManagerCupsConfiguration(byte averagingPeriod, boolean enable, NodeCommEventHandler handler) {
		sendNm(handler, null, 0x66, (byte) (enable ? 1 : 0), averagingPeriod);
	}

	public void getNodeManagerCupsConfiguration(NodeCommEventHandler handler) {
		sendNm(handler, null, 0x67);
	}

	public void launchPTU(byte action, NodeCommEventHandler handler) {
		sendNm(handler, null, 0x60, action);
	}

	public void resetTelemetryHub(NodeCommEventHandler handler) {
		sendNm(handler, null, 0x80);
	}

	/* answers the item's UID at data[3..6] */
	public void packageTelemetryData(NodeCommEventHandler handler, int itemId) {
		sendNm(handler, null, 0x81, lsb(itemId, 0), lsb(itemId, 1));
	}

	/* answers the value at data[4..7] */
	public void getTelemetryData(NodeCommEventHandler handler, int uid) {
		sendNm(handler, null, 0x82, lsb(uid, 0), lsb(uid, 1), lsb(uid, 2), lsb(uid, 3));
	}

	/* answers Boolean: an Optane DIMM is at that index of that CPU */
	public void identifyOptaneDIMM(NodeCommEventHandler handler, int cpuId, int dimmIndex)
			throws PluginIllegalArgumentException {
		checkDimm(cpuId, dimmIndex);
		sendNm(handler, res -> Boolean.valueOf(res.getAddData()[3] != 0), 0x70, (byte) cpuId, (byte) dimmIndex);
	}

	/* answers EntityHealthData: [health (0 normal, 1 warning, 2 critical), description] */
	public void getOptaneDIMMHealth(NodeCommEventHandler handler, int cpuId, int dimmIndex)
			throws PluginIllegalArgumentException {
		checkDimm(cpuId, dimmIndex);
		sendNm(handler, res -> {
			byte[] d = res.getAddData();
			EntityHealthData health = new EntityHealthData();
			health.setStatus(ComponentFaultHelper.HEALTHSTATUS.values()[d[3]].name());
			health.setDesc(new String(d, 4, d.length - 4, StandardCharsets.US_ASCII));
			return health;
		}, 0x71, (byte) cpuId, (byte) dimmIndex);
	}

	private static void checkDimm(int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
		if (cpuId < 0 || cpuId > 7 || dimmIndex < 0 || dimmIndex > 15) {
			throw new PluginIllegalArgumentException("No DIMM " + dimmIndex + " on CPU " + cpuId);
		}
	}
}
