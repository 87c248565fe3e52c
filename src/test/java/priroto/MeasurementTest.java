package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;

import java.util.Properties;

import org.junit.Test;

import ni.nmlib.Nm20Commands;

public class MeasurementTest extends NodeTest {

	/**
	 * Only the current value of the power reading is returned.
	 */
	static int power(PluginNm30Impl node, StatisticsDomainId domain) throws Exception {
		return ((PowerMeasurementData) ok(h -> node.getNodePowerMeasurementEx(h, domain))).currentValue;
	}

	@Test
	public void readsOutletTemperatureAndAirflow() throws Exception {
		PluginNm30Impl node = connected(state());
		assertEquals(35, ((ThermalMeasurementData) ok(node::getNodeOutletThermalMeasurement)).avgValue);
		// The airflow value is a single reading, reported as the current value.
		assertEquals(120, ((AirflowMeasurementData) ok(node::getNodeAirflowMeasurement)).currentValue);
	}

	@Test
	public void pendingMeasurementsAnswerAnError() throws Exception {
		Properties state = state();
		// When both measurements are marked as not measuring, each reply is reported as pending
		// instead of a value.
		state.setProperty("outlet.measuring", "false");
		state.setProperty("airflow.measuring", "false");
		PluginNm30Impl node = connected(state);
		assertTrue(fails(node::getNodeOutletThermalMeasurement).getMessage().contains("pending"));
		assertTrue(fails(node::getNodeAirflowMeasurement).getMessage().contains("pending"));
	}

	@Test
	public void readsPowerPerDomain() throws Exception {
		Properties state = state();
		// Without power.2 the MEMORY domain has no data, and reading it fails at the end.
		state.remove("power.2");
		PluginNm30Impl node = connected(state);
		assertEquals(250, power(node, StatisticsDomainId.ENTIRE_PLATFORM));
		assertEquals(120, power(node, StatisticsDomainId.CPU));
		assertEquals(15, power(node, StatisticsDomainId.HPIO));
		fails(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.MEMORY));
	}

	@Test
	public void samplingPeriodsChooseTheStatisticsThatPowerIsReadFrom() throws Exception {
		Properties state = state();
		state.setProperty("caps.4", "60,5,1000,600000,20,3600,0");
		PluginNm30Impl node = connected(state);
		SamplingPeriod range = ((SamplingPeriod[]) ok(
				h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.ENTIRE_PLATFORM)))[0];
		assertEquals(1, range.minVal);
		assertEquals(3600, range.maxVal);
		// The CUPS domain's period range has the same maximum, 3600.
		assertEquals(3600, ((SamplingPeriod[]) ok(
				h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)))[0].maxVal);

		// A period of 30 on CPU is read from a statistics policy and not from global statistics.
		// Setting it also marks the global policy as set.
		ok(h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.CPU));
		assertTrue(node.nmCommands.isGlobalPolicyEverSet());
		assertFalse(((Nm20Commands) node.nmCommands).isGlobalStatistics((byte) 1));
		// read from the statistics policy the stand-in now holds
		ok(h -> node.nmCommands.getNodeManagerPolicy((byte) 0x21, (byte) 1, h));
		assertEquals(120, power(node, StatisticsDomainId.CPU));

		// A period of 300 goes back to global statistics for domain 1, and the power read is the
		// same.
		ok(h -> node.setPowerSamplingPeriodEx(h, 300, StatisticsDomainId.CPU));
		assertTrue(((Nm20Commands) node.nmCommands).isGlobalStatistics((byte) 1));
		assertEquals(120, power(node, StatisticsDomainId.CPU));

		// A period of 10 is refused with this exact message.
		assertEquals("The sampling period is out of range!",
				fails(h -> node.setPowerSamplingPeriodEx(h, 10, StatisticsDomainId.HPIO)).getMessage());
	}

	@Test
	public void powerInCorrectionTimeIsThePlatformPolicysStatistics() throws Exception {
		PluginNm30Impl node = connected(state());
		ControlPolicy cp = new ControlPolicy();
		cp.setLimit(200);
		ok(h -> node.setNodePowerControlPolicyEx(h, cp, StatisticsDomainId.ENTIRE_PLATFORM));
		// A 200 limit makes the policy's average in correction time 200.
		assertEquals(200, ((PowerMeasurementData) ok(node::getNodePowerMeasurementInCorrectionTime)).avgValue);
		// global control disabled: the policy is not measuring, the shutdown power is answered
		ok(h -> node.nmCommands.enableDisableNodeMangerPolicy(true, (byte) 0, (byte) -1, (byte) 0, h));
		// With global control disabled, the current value is 10.
		assertEquals(10, ((PowerMeasurementData) ok(node::getNodePowerMeasurementInCorrectionTime)).currentValue);
	}

	static PowerDrawRange range(PluginNm30Impl node, StatisticsDomainId domain) throws Exception {
		return (PowerDrawRange) ok(h -> node.getNodePowerDrawRange(h, domain));
	}

	@Test
	public void powerDrawRange() throws Exception {
		PluginNm30Impl node = connected(state());
		PowerDrawRange mic = range(node, StatisticsDomainId.ENTIRE_PLATFORM);
		// The platform range's maximum is 32767, and no efficient draw is given (-1).
		assertEquals(32767, mic.maxPowerDraw);
		assertEquals(-1, mic.efficientPowerDraw);
		assertEquals(300, range(node, StatisticsDomainId.CPU).maxPowerDraw);

		Properties state = state();
		// With power.4 set to 0, the platform range comes from other readings: min 1, max 500 and
		// efficient 180.
		state.setProperty("power.4", "0");
		PowerDrawRange range = range(connected(state), StatisticsDomainId.ENTIRE_PLATFORM);
		assertEquals(1, range.minPowerDraw);
		assertEquals(500, range.maxPowerDraw);
		assertEquals(180, range.efficientPowerDraw);
	}

	@Test
	public void powerDrawRangeFallsBackToTheCapabilitiesAndSetsTheRange() throws Exception {
		Properties state = state();
		state.setProperty("power.range", "false");
		PluginNm30Impl node = connected(state);
		PowerDrawRange range = range(node, StatisticsDomainId.ENTIRE_PLATFORM);
		assertEquals(0, range.minPowerDraw);
		assertEquals(32767, range.maxPowerDraw);
		// the stand-in now holds the range the workaround set
		assertEquals(32767, range(node, StatisticsDomainId.ENTIRE_PLATFORM).maxPowerDraw);
		// The workaround also keeps a minimum correction time of 1000.
		assertEquals(1000, node.nmCommands.nodeMinCorrectionTime);
	}
}
