package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import org.junit.Test;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

import standin.DcmHost;

public class PolicyTest extends NodeTest {

	/**
	 * Only the error is returned, so null means the policy was set.
	 */
	static Throwable setPolicy(PluginNm30Impl node, int limit, StatisticsDomainId domain) throws Exception {
		ControlPolicy cp = new ControlPolicy();
		cp.setLimit(limit);
		return (Throwable) DcmHost.await(h -> node.setNodePowerControlPolicyEx(h, cp, domain))[1];
	}

	/* the policy the stand-in holds, or null */
	static byte[] policy(PluginNm30Impl node, int policyId, int domain) throws Exception {
		Object[] answer = DcmHost.await(h -> node.nmCommands.getNodeManagerPolicy((byte) policyId, (byte) domain, h));
		return answer[1] == null ? ((IpmiPayloadResponse) answer[0]).getAddData() : null;
	}

	@Test
	public void setsAPolicyPerDomainAndCapsThePlatformPower() throws Exception {
		PluginNm30Impl node = connected(state());
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		// The limit sits in two bytes at offset 6, and setting 200 caps the platform power reading
		// at 200.
		assertEquals(200, ByteArrayUtil.int2FromByteArrayLsbFirst(policy(node, 0x10, 0), 6));
		assertEquals(200, MeasurementTest.power(node, StatisticsDomainId.ENTIRE_PLATFORM));
		assertNull(setPolicy(node, 100, StatisticsDomainId.CPU));
		assertNull(setPolicy(node, 30, StatisticsDomainId.MEMORY));
		assertNull(setPolicy(node, 10, StatisticsDomainId.HPIO));
		// The CPU policy is read back as policy 0x11 in domain 1.
		assertEquals(100, ByteArrayUtil.int2FromByteArrayLsbFirst(policy(node, 0x11, 1), 6));
		// The CUPS domain has no power control.
		assertTrue(setPolicy(node, 10, StatisticsDomainId.DYNAMIC_CUPS_DATA).getMessage().contains("not supported"));
		// the same policy again answers without asking the BMC
		closeBmcs();
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	@Test
	public void refusesALimitOutsideTheCapabilities() throws Exception {
		PluginNm30Impl node = connected(state());
		// 501 is above the platform maximum, and 10 is below the CPU minimum.
		assertTrue(setPolicy(node, 501, StatisticsDomainId.ENTIRE_PLATFORM).getMessage().contains("min-max"));
		assertTrue(setPolicy(node, 10, StatisticsDomainId.CPU).getMessage().contains("min-max"));
		// the platform's min is 0
		assertNull(setPolicy(node, 10, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	@Test
	public void hardCappingSetsCorrectionTimeZero() throws Exception {
		PluginNm30Impl node = connected(state());
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		// The correction time is four bytes at offset 8 and is 1000 by default. After HARD_CAPPING
		// is set on the node, the next policy gets 0.
		assertEquals(1000, ByteArrayUtil.intFromByteArrayLsbFirst(policy(node, 0x10, 0), 8));
		Properties hard = new Properties();
		hard.setProperty("HARD_CAPPING", "True");
		node.setNodeProperties(hard);
		assertNull(setPolicy(node, 210, StatisticsDomainId.ENTIRE_PLATFORM));
		assertEquals(0, ByteArrayUtil.intFromByteArrayLsbFirst(policy(node, 0x10, 0), 8));
	}

	@Test
	public void enablesGlobalControlOnlyTheFirstTime() throws Exception {
		PluginNm30Impl node = connected(state());
		// The global policy flag starts unset and is set by the first policy.
		assertFalse(node.nmCommands.isGlobalPolicyEverSet());
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		assertTrue(node.nmCommands.isGlobalPolicyEverSet());
		// Disables global control outside the node's API, and the next policy set must not enable
		// it again.
		ok(h -> node.nmCommands.enableDisableNodeMangerPolicy(true, (byte) 0, (byte) -1, (byte) 0, h));
		assertNull(setPolicy(node, 150, StatisticsDomainId.ENTIRE_PLATFORM));
		// global control stays disabled: the power is not capped
		assertEquals(250, MeasurementTest.power(node, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	@Test
	public void removesThePolicy() throws Exception {
		PluginNm30Impl node = connected(state());
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		ok(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
		assertNull(policy(node, 0x10, 0));
		assertNull(node.nmCommands.getCurrentControlPolicy((byte) 0));
		// Without the policy, power goes back to the uncapped 250.
		assertEquals(250, MeasurementTest.power(node, StatisticsDomainId.ENTIRE_PLATFORM));
		// Removing a policy that no longer exists still succeeds.
		ok(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	@Test
	public void clearsAllPoliciesOfEveryDomain() throws Exception {
		PluginNm30Impl node = connected(state());
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		assertNull(setPolicy(node, 100, StatisticsDomainId.CPU));
		// one set by other means, disabled
		ok(h -> node.nmCommands.setNodeManagerPolicy((byte) 0x33, false, 30, (byte) 0, 1000, 10, 0, (byte) 2, h));
		// Clearing answers null as its result.
		assertEquals(null, ok(node::clearAllNodePowerControlPolicies));
		assertNull(policy(node, 0x10, 0));
		assertNull(policy(node, 0x11, 1));
		assertNull(policy(node, 0x33, 2));
	}

	@Test
	public void launchesPtuOnlyWithoutAPlatformPolicy() throws Exception {
		PluginNm30Impl node = connected(state());
		// With no platform policy, PTU is launched and true is answered.
		assertEquals(true, ok(node::launchPTU));
		assertNull(setPolicy(node, 200, StatisticsDomainId.ENTIRE_PLATFORM));
		// The refused launch answers both false and an error, so await is used instead of ok or
		// fails.
		Object[] refused = DcmHost.await(node::launchPTU);
		assertEquals(false, refused[0]);
		assertTrue(((PluginOperationFailedException) refused[1]).getMessage().contains("Power control policy enabled"));
	}
}
