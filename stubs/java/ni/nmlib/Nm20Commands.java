/* Stand-in for the ni.nmlib Node Manager library, NM 2.0 commands (the library is not available here). */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class Nm20Commands extends Nm15Commands {
	private final boolean[] globalStatistics = { true, true, true, true, true, true, true, true };

	/* the statistics policy id the plug-in uses in a domain (a disabled policy with the chosen period) */
	public byte getPowerStatisticsPolicyId(byte domainId) {
		return (byte) (0x20 + domainId);
	}

	/* whether the domain's power is read from the global statistics or from its statistics policy */
	public void setGlobalStatistics(byte domainId, boolean global) {
		globalStatistics[domainId] = global;
	}

	public boolean isGlobalStatistics(byte domainId) {
		return globalStatistics[domainId];
	}

	/* an enabled control policy with the domain's policy id */
	public void setAdvNodeManagerPolicy(int limit, byte policyTrigger, int correctionMs, int statisticsPeriod,
			int triggerLimit, byte domainId, boolean persist, NodeCommEventHandler handler) {
		sendPolicy(getPolicyId(domainId), true, true, persist, limit, policyTrigger, correctionMs, statisticsPeriod,
				triggerLimit, domainId, handler);
	}
}
