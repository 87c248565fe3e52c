/* The example: does the DCM console's part (the console is not available here) and nothing more. It starts the
 * Felix OSGi framework, starts the plug-in's bundle activator with the framework's BundleContext, takes the
 * PluginMgmt service from the framework, makes a node from a properties file (default stubs/node.properties,
 * which points at the BMC stand-in), connects, calls each operation of the plug-in once, prints each answer or
 * error, disconnects and stops. Start the BMC stand-in (standin.Bmc) first. */
package standin;

import com.intel.dcm.intf.plugin.NM30Mgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import priroto.Activator;

public class DcmHost {
	/* an operation of the node, answering through the handler */
	public interface Op {
		void run(NodeCommEventHandler nceh) throws Exception;
	}

	private final Framework felix;
	private final Activator activator = new Activator();
	public final PluginMgmt plugin;

	/* starts Felix, the bundle, and takes its PluginMgmt service as the console does */
	public DcmHost() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		felix = new FrameworkFactory().newFramework(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		// The activator is called directly with the system bundle's context, which
		// Framework.getBundleContext() returns, instead of the plug-in being installed as a
		// bundle, so any service it registers is registered under the system bundle; in OSGi the
		// framework itself would start an installed bundle's activator and give it that bundle's
		// own context.
		activator.start(context);
		plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
	}

	public void stop() throws Exception {
		// Felix never started this activator, so stopping the framework will not call it; it is
		// stopped here by hand, before the framework, with the same system bundle context it was
		// started with.
		activator.stop(felix.getBundleContext());
		felix.stop();
		felix.waitForStop(10000);
	}

	/* runs the operation and waits for its answer: { result, error } */
	public static Object[] await(Op op) throws Exception {
		BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(4);
		op.run((result, e) -> {
			answers.offer(new Object[] { result, e });
			return 0;
		});
		Object[] answer = answers.poll(120, TimeUnit.SECONDS);
		if (answer == null) {
			throw new IllegalStateException("no answer within 120 s");
		}
		return answer;
	}

	private static Object call(String name, Op op) throws Exception {
		Object[] answer = await(op);
		System.out.println(name + ": " + (answer[1] != null ? "ERROR " + answer[1]
				: answer[0] == null ? "ok" : describe(answer[0])));
		return answer[0];
	}

	/* a result as text: arrays element by element, plain data types field by field */
	static String describe(Object o) {
		if (o instanceof Object[]) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (Object[]) o) {
				sb.append("\n    ").append(describe(e));
			}
			return sb.append(" ]").toString();
		}
		if (o == null || !o.getClass().getName().startsWith("com.intel") || o instanceof NodeCapabilities) {
			return String.valueOf(o);
		}
		StringBuilder sb = new StringBuilder("{");
		for (Field f : o.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				try {
					sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(describe(f.get(o)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.append('}').toString();
	}

	public static void main(String[] args) throws Exception {
		Properties nodeProperties = new Properties();
		try (Reader in = new FileReader(args.length > 0 ? args[0] : "stubs/node.properties")) {
			nodeProperties.load(in);
		}
		DcmHost host = new DcmHost();
		System.out.println("plug-in properties:");
		for (PropertyEx p : host.plugin.getPluginProperties()) {
			StringBuilder options = new StringBuilder();
			for (Option o : p.options) {
				options.append(' ').append(o.type).append('=').append(o.value);
			}
			System.out.println("  " + p.name + options);
		}
		System.out.println("plug-in capabilities: " + host.plugin.getPluginCapabilities());

		NM30Mgmt node = (NM30Mgmt) host.plugin.getNodeMgmtInstance(nodeProperties);
		call("connect", node::connect);
		call("node capabilities", node::getNodeCapabilities);
		call("node system info", node::getNodeSysInfo);
		call("BIOS/SDR/ME versions", node::getNodeSysInfoBottomHalf);
		call("outlet temperature", node::getNodeOutletThermalMeasurement);
		call("airflow", node::getNodeAirflowMeasurement);
		for (StatisticsDomainId domain : new StatisticsDomainId[] { StatisticsDomainId.ENTIRE_PLATFORM,
				StatisticsDomainId.CPU, StatisticsDomainId.MEMORY, StatisticsDomainId.HPIO }) {
			call("power " + domain, h -> node.getNodePowerMeasurementEx(h, domain));
		}
		call("sampling periods ENTIRE_PLATFORM",
				h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
		call("set sampling period 30 s ENTIRE_PLATFORM",
				h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.ENTIRE_PLATFORM));
		PowerMeasurementData power = (PowerMeasurementData) call("power ENTIRE_PLATFORM (30 s statistics)",
				h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
		call("power draw range ENTIRE_PLATFORM", h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
		call("power draw range CPU", h -> node.getNodePowerDrawRange(h, StatisticsDomainId.CPU));

		ControlPolicy cp = new ControlPolicy();
		cp.setLimit((power == null ? 250 : power.currentValue) - 50);
		call("set platform policy " + cp.getLimit() + " W",
				h -> node.setNodePowerControlPolicyEx(h, cp, StatisticsDomainId.ENTIRE_PLATFORM));
		call("power ENTIRE_PLATFORM (capped)", h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
		call("power in correction time", node::getNodePowerMeasurementInCorrectionTime);
		call("launch PTU (policy set)", node::launchPTU);
		call("remove platform policy", h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM));
		call("clear all policies", node::clearAllNodePowerControlPolicies);
		call("launch PTU", node::launchPTU);

		call("CUPS sampling period 30 s", h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.DYNAMIC_CUPS_DATA));
		for (int i = 0; i < 8; i++) {
			DynamicCUPSData cups = (DynamicCUPSData) call("CUPS load",
					h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
			if (cups != null && cups.CPUUsed != -1) {
				break;
			}
			Thread.sleep(5000);
		}

		call("all sensor data", node::getAllSensorData);
		call("telemetry (hub reset)", node::getTelemetryData);
		call("telemetry", node::getTelemetryData);
		call("health", node::getHealthData);

		call("firmware SUP update", h -> node.provisionFirmware(h, true, null));
		call("firmware custom update", h -> node.provisionFirmware(h, false, null));
		call("set BIOS option", h -> node.setBiosOption(h, "Quiet Boot", "Disabled"));
		Path ini = Files.createTempFile("bios", ".INI");
		call("get BIOS INI file", h -> node.getIni(h, ini.toString()));
		System.out.println(ini + ":\n" + Files.readString(ini));
		call("deploy BIOS INI file", h -> node.deployBiosConfig(h, ini.toString()));

		call("disconnect", node::disconnect);
		host.stop();
		// the plug-in's set-policy timer thread lives as long as the console
		System.exit(0);
	}
}
