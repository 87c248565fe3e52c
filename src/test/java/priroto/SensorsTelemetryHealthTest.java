/*
 * Checks a node's sensor list, its telemetry values and its component health, each read after
 * `connected` has set up a node from a `Properties` state. Results come back through `ok` and
 * errors through `fails`. Telemetry and health reads are always preceded by `getNodeCapabilities`.
 * The retry test also checks `node.telemetryStage` after each failure.
 */
package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityTelemetryData;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import org.junit.Test;

public class SensorsTelemetryHealthTest extends NodeTest {

	@Test
	public void readsAllSensors() throws Exception {
		Properties state = state();
		state.setProperty("sensor.1", "Temperature,Inlet Temp,27");
		// The asserts below expect the value's fields as type, name and reading in that order,
		// with number 1, as in the key.
		SensorConfig[] sensors = (SensorConfig[]) ok(connected(state)::getAllSensorData);
		// Each `sensor.` key must give exactly one sensor, so adding `sensor.1` to the state adds
		// one entry.
		assertEquals(state.stringPropertyNames().stream().filter(k -> k.startsWith("sensor.")).count(), sensors.length);
		assertEquals("Inlet Temp", sensors[0].name);
		assertEquals("Temperature", sensors[0].type);
		assertEquals(1, sensors[0].number);
		assertEquals(27, sensors[0].reading);
	}

	@Test
	public void readsTelemetryWithTheProfilesFormulas() throws Exception {
		PluginNm30Impl node = connected(state());
		ok(node::getNodeCapabilities);
		// The first read after capabilities gives no entries, and the loop checks that two further
		// reads give the same three values.
		assertEquals(0, ((EntityTelemetryData[]) ok(node::getTelemetryData)).length);
		for (int i = 0; i < 2; i++) {
			EntityTelemetryData[] data = (EntityTelemetryData[]) ok(node::getTelemetryData);
			assertEquals("CPU0 temperature", data[0].getDesc());
			assertEquals(65.5, data[0].getValue(), 1e-9);
			assertEquals(2401, data[1].getValue(), 1e-9);
			assertEquals(42, data[2].getValue(), 1e-9);
		}
	}

	@Test
	public void retriesUntilTheDelayThenResetsTheHub() throws Exception {
		Properties state = state();
		// Without `telemetry.2`, the first read passes but the next one is expected to fail.
		state.remove("telemetry.2");
		PluginNm30Impl node = connected(state, "REQUESTED_TIMEOUT", "1");
		ok(node::getNodeCapabilities);
		ok(node::getTelemetryData);
		long start = System.currentTimeMillis();
		// Even with the `REQUESTED_TIMEOUT` of 1, this failing read must take at least 2000 ms,
		// while the stage stays at `PKG_TELEMETRYDATA`.
		assertEquals(PluginOperationFailedException.class, fails(node::getTelemetryData).getClass());
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(TelemetryhubDataHandler.TelemetryStage.PKG_TELEMETRYDATA, node.telemetryStage);
		// With the BMCs closed, the next read must fail with a communication error and move the
		// stage to `RESET_TELEMETRYHUB`.
		closeBmcs();
		assertEquals(PluginCommunicationException.class, fails(node::getTelemetryData).getClass());
		assertEquals(TelemetryhubDataHandler.TelemetryStage.RESET_TELEMETRYHUB, node.telemetryStage);
	}

	/**
	 * Gives the first `OPTANE_DIMM` entry, or null; callers dereference it, so a missing entry
	 * fails the test with a `NullPointerException`.
	 */
	static EntityHealthData optane(EntityHealthData[] health) {
		for (EntityHealthData h : health) {
			if (h.getComponentname().equals("OPTANE_DIMM")) {
				return h;
			}
		}
		return null;
	}

	@Test
	public void reportsHealthWithTheOptaneDimms() throws Exception {
		PluginNm30Impl node = connected(state());
		ok(node::getNodeCapabilities);
		EntityHealthData[] health = (EntityHealthData[]) ok(node::getHealthData);
		assertEquals("CPU", health[0].getComponentname());
		assertEquals("WARNING", optane(health).getStatus());
		assertEquals("CPU2_DIMM_C1:Media temperature high", optane(health).getDesc());

		Properties state = state();
		state.setProperty("optane", "0:1:NORMAL:");
		node = connected(state);
		ok(node::getNodeCapabilities);
		// A `NORMAL` DIMM with nothing after the last colon must give an empty description, not
		// null.
		assertEquals("", optane((EntityHealthData[]) ok(node::getHealthData)).getDesc());

		// a faulty DIMM followed by a healthy one
		state.setProperty("optane", "0:0:CRITICAL:Media failure,1:2:NORMAL:");
		node = connected(state);
		ok(node::getNodeCapabilities);
		// `CRITICAL` is expected although the later DIMM is `NORMAL`, so the reported status must
		// not simply come from the last DIMM.
		assertEquals("CRITICAL", optane((EntityHealthData[]) ok(node::getHealthData)).getStatus());
	}
}
