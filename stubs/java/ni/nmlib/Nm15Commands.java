/* Stand-in for the ni.nmlib Node Manager library, NM 1.5 commands (the library is not available here).
 * Each method builds its request (netFn 0x2E, command code, IANA 57 01 00, parameters) and sends it through
 * the IPMI library; the answer goes to the handler. It keeps what the plug-in reads back. */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;

import java.util.function.Function;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm15Commands {
	protected final AsyncIpmiInterface ipmi = new AsyncIpmiInterface();
	private final NodeCapabilities ipmiNodeCapabilities = new NodeCapabilities();
	private final ControlPolicy[] currentControlPolicy = new ControlPolicy[16];
	private String nmVersion = "";
	private String model = "";
	private boolean globalPolicyEverSet = false;

	public PowerDrawRange nodePowerDrawRange = new PowerDrawRange();
	public int nodeMinCorrectionTime;
	public int nodeMinAvgPeriodSecs;

	public Nm15Commands() {
		// what plain IPMI offers beside Node Manager: the inlet temperature sensor
		ipmiNodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
	}

	public AsyncIpmiInterface getIpmiInstance() {
		return ipmi;
	}

	public NodeCapabilities getIpmiNodeCapabilities() {
		return ipmiNodeCapabilities;
	}

	public boolean getConnectionState() {
		return ipmi.isOpen();
	}

	/* ends the session and forgets what was kept of the node */
	public void disconnect() {
		ipmi.close();
		nmVersion = "";
		globalPolicyEverSet = false;
		java.util.Arrays.fill(currentControlPolicy, null);
	}

	public String getBmcIp() {
		return ipmi.getAddress();
	}

	public String getNmVersion() {
		return nmVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public boolean isGlobalPolicyEverSet() {
		return globalPolicyEverSet;
	}

	public void setGlobalPolicyEverset() {
		globalPolicyEverSet = true;
	}

	/* read by the NM 1.5 inlet temperature and capping paths, which this plug-in does not use: nothing to keep */
	public void setIsNmSupportsThermalStats(boolean supported) {
	}

	public void setPin(boolean pin) {
	}

	/* the control policy id the plug-in uses in a domain */
	public byte getPolicyId(byte domainId) {
		return (byte) (0x10 + domainId);
	}

	public ControlPolicy getCurrentControlPolicy(byte domainId) {
		return currentControlPolicy[domainId];
	}

	public void setCurrentControlPolicy(byte domainId, ControlPolicy cp) {
		currentControlPolicy[domainId] = cp;
	}

	protected void sendNm(NodeCommEventHandler handler, Function<IpmiPayloadResponse, Object> parse, int cmd,
			byte... params) {
		byte[] data = new byte[params.length + 3];
		data[0] = 0x57;
		data[1] = 0x01;
		data[2] = 0x00;
		System.arraycopy(params, 0, data, 3, params.length);
		ipmi.request(handler, parse, 0x2E, cmd, data);
	}

	protected static byte lsb(int value, int index) {
		return (byte) (value >> (8 * index));
	}

	/* Get Node Manager Version: keeps the version ("major.minor") */
	public void getNodeManagerVersion(NodeCommEventHandler handler) {
		sendNm(handler, res -> {
			nmVersion = res.getAddData()[3] + "." + res.getAddData()[4];
			return res;
		}, 0xCA);
	}

	/* Get Node Manager Statistics: mode (1 power, 2 inlet temperature, 4 airflow, 5 outlet temperature), global or
	 * of one policy; perComponent asks for one component of the domain */
	public void getNodeManagerStatistics(boolean global, byte policyId, byte mode, boolean perComponent,
			byte domainId, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC7, (byte) (global ? mode : mode | 0x10),
				(byte) (domainId | (perComponent ? 0x80 : 0)), policyId);
	}

	/* power statistics of the platform domain */
	public void getNodeManagerStatistics(boolean global, byte policyId, boolean perComponent,
			NodeCommEventHandler handler) {
		getNodeManagerStatistics(global, policyId, (byte) 1, perComponent, (byte) 0, handler);
	}

	public void resetNodeManagerStatistics(boolean global, byte policyId, byte domainId, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC6, (byte) (global ? 0 : 1), domainId, policyId);
	}

	public void getNodeManagerCapabilities(byte policyTrigger, NodeCommEventHandler handler) {
		getNodeManagerCapabilities(policyTrigger, (byte) 0, handler);
	}

	public void getNodeManagerCapabilities(byte policyTrigger, byte domainId, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC9, domainId, policyTrigger);
	}

	public void getNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC2, domainId, policyId);
	}

	/* Set Node Manager Policy: [domain | 0x10 enabled, policy id, trigger | 0x10 add (clear: remove) | 0x80 volatile,
	 * action, limit (2), correction ms (4), trigger limit (2), statistics period s (2)] */
	protected void sendPolicy(byte policyId, boolean enabled, boolean add, boolean persist, int limit,
			byte policyTrigger, int correctionMs, int statisticsPeriod, int triggerLimit, byte domainId,
			NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC1, (byte) (domainId | (enabled ? 0x10 : 0)), policyId,
				(byte) (policyTrigger | (add ? 0x10 : 0) | (persist ? 0 : 0x80)), (byte) 0, lsb(limit, 0), lsb(limit, 1),
				lsb(correctionMs, 0), lsb(correctionMs, 1), lsb(correctionMs, 2), lsb(correctionMs, 3),
				lsb(triggerLimit, 0), lsb(triggerLimit, 1), lsb(statisticsPeriod, 0), lsb(statisticsPeriod, 1));
	}

	public void setNodeManagerPolicy(byte policyId, boolean enabled, int limit, byte policyTrigger, int correctionMs,
			int statisticsPeriod, int triggerLimit, byte domainId, NodeCommEventHandler handler) {
		sendPolicy(policyId, enabled, true, true, limit, policyTrigger, correctionMs, statisticsPeriod, triggerLimit,
				domainId, handler);
	}

	public void removeNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
		sendPolicy(policyId, false, false, true, 0, (byte) 0, 0, 0, 0, domainId, handler);
	}

	/* Enable/Disable Policy Control: flags 0/1 global disable/enable, 2/3 domain, 4/5 policy; the flags carry the
	 * scope, global is kept for the callers */
	public void enableDisableNodeMangerPolicy(boolean global, byte flags, byte policyId, byte domainId,
			NodeCommEventHandler handler) {
		sendNm(handler, null, 0xC0, flags, domainId, policyId);
	}

	public void setNodeManagerPowerDrawRange(int minPowerDraw, int maxPowerDraw, NodeCommEventHandler handler) {
		sendNm(handler, null, 0xCB, (byte) 0, lsb(minPowerDraw, 0), lsb(minPowerDraw, 1), lsb(maxPowerDraw, 0),
				lsb(maxPowerDraw, 1));
	}
}
