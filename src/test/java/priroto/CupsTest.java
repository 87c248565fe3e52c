/*
 * Tests the dynamic CUPS load: when it is sampled, how the sampling period is split, how recent
 * samples are averaged, and how a read error is reported. The sampling period sets
 * CUPS_MONITORING_FRQUENCY and capacity on the node. A scheduled task then feeds samples to
 * updateCUPsData, which keeps the last capacity samples. Reading the CUPS domain answers with
 * their average, or with the stored error.
 */
package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.util.Properties;

import org.junit.Test;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class CupsTest extends NodeTest {

	/**
	 * CUPS load is read through the power measurement call with the DYNAMIC_CUPS_DATA domain.
	 */
	static DynamicCUPSData cups(PluginNm30Impl node) throws Exception {
		return (DynamicCUPSData) ok(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
	}

	/**
	 * The builder takes three loads for CPU, memory and IO, and -1 stands for a missing value.
	 */
	static DynamicCUPSData sample(int cpu, int memory, int io) {
		DynamicCUPSData d = new DynamicCUPSData();
		d.CPUUsed = cpu;
		d.MemoryUsed = memory;
		d.DiskUsed = io;
		return d;
	}

	@Test
	public void monitorsTheCupsLoad() throws Exception {
		PluginNm30Impl node = connected(state());
		// Before any sample has been taken, the CPU load is -1.
		assertEquals(-1, cups(node).CPUUsed);
		ok(h -> node.setPowerSamplingPeriodEx(h, 90, StatisticsDomainId.DYNAMIC_CUPS_DATA));
		// Polls every 500 ms for up to 40 s until the first scheduled sample arrives.
		long end = System.currentTimeMillis() + 40000;
		while (cups(node).CPUUsed == -1 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		DynamicCUPSData load = cups(node);
		assertEquals(45, load.CPUUsed);
		assertEquals(30, load.MemoryUsed);
		assertEquals(12, load.DiskUsed);
		ok(node::disconnect);
		// Disconnecting cancels the CUPS task and clears the field.
		assertEquals(null, node.cupsTask);
	}

	@Test
	public void picksTheLargestPeriodThatDividesTheSamplingPeriod() throws Exception {
		PluginNm30Impl node = connected(state());
		// Each pair is the sampling period and the expected frequency. For 90 the largest allowed
		// frequency that divides it is 30, so capacity is 90 / 30 = 3.
		for (int[] choice : new int[][] { { 90, 30 }, { 120, 120 }, { 180, 60 } }) {
			ok(h -> node.setPowerSamplingPeriodEx(h, choice[0], StatisticsDomainId.DYNAMIC_CUPS_DATA));
			assertEquals(choice[1], node.CUPS_MONITORING_FRQUENCY);
			assertEquals(choice[0] / choice[1], node.capacity);
			IpmiPayloadResponse config = (IpmiPayloadResponse) ok(
					h -> ((ni.nmlib.Nm30Commands) node.nmCommands).getNodeManagerCupsConfiguration(h));
			// Byte 11 of the configuration the BMC holds is the frequency divided by 6, for
			// example 30 / 6 = 5.
			assertEquals(choice[1] / 6, config.getAddData()[11]);
		}
	}

	@Test
	public void averagesTheLastSamplesSkippingMissingValues() throws Exception {
		PluginNm30Impl node = node(state());
		// samples a day apart, two kept: the first runs at the day's end less 2 s, not before closeTimerTask (at 30 s, in the
		// last 2 s of each half minute it ran at once, and the unconnected node's error broke the average)
		node.CUPS_MONITORING_FRQUENCY = 86400;
		node.scheduleCUPSTask(2 * 86400);
		node.closeTimerTask();
		node.updateCUPsData(sample(10, -1, 5));
		node.updateCUPsData(sample(20, 40, -1));
		// CPU is (10 + 20) / 2 = 15, and disk is 5 because the -1 in the second sample is skipped.
		assertEquals(15, cups(node).CPUUsed);
		assertEquals(5, cups(node).DiskUsed);
		node.updateCUPsData(sample(60, -1, -1));
		// the first sample is dropped
		assertEquals(40, cups(node).CPUUsed);
		// Memory has only one valid value left, 40. Disk has none, so -1 is answered.
		assertEquals(40, cups(node).MemoryUsed);
		assertEquals(-1, cups(node).DiskUsed);
	}

	@Test
	public void answersTheErrorWhileTheLoadCannotBeRead() throws Exception {
		Properties state = state();
		state.setProperty("cups", "false");
		PluginNm30Impl node = connected(state);
		// With CUPS off, setting the period fails, but the test still schedules the task and
		// starts a measurement handler directly so that the error gets stored.
		assertNotNull(fails(h -> node.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
		node.scheduleCUPSTask(60);
		new Nm30GetDynamicCupsMeasurememtHandler(node, (ni.nmlib.Nm30Commands) node.nmCommands).start();
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the handler to store its error in cupsExcp.
		while (node.cupsExcp == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(fails(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)).getMessage()
				.contains("cups data error"));
		// Cancels the task scheduled here.
		node.closeTimerTask();
	}
}
