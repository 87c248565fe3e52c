/*
 * Starts and stops the plug-in bundle under OSGi. On start it registers a PluginMgmt service whose
 * nested implementation describes node properties and capabilities and builds a PluginNm30Impl for
 * each node. It then loads the Nm15 and Nm30 configurations and makes sure the timer shared
 * through Nm15SetNodePowerControlPolicyHandler exists. On stop it cancels and clears that timer,
 * closes the PluginNm30Impl executor and withdraws the service registration.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	/**
	 * Handle returned by registerService in start; stop needs it to withdraw the service, so stop
	 * relies on start having completed the registration.
	 */
	private ServiceRegistration priroToReg;

	public void start(BundleContext context) throws Exception {
		PluginLogger.info("Node Manager 2.0 plug-in launched...");

		// No service properties are passed, so the service is registered only under the PluginMgmt
		// interface name, and this happens before either configuration is read.
		priroToReg = context.registerService(PluginMgmt.class.getName(),
				new PriroToMgmt(  ), null);
		

		Nm15Config.readConfig();
		Nm30Config.readConfig();
		
		// The timer is a static field shared with the Nm15 handler and is created only when
		// absent, so a repeated start without a stop reuses the existing timer instead of creating
		// a second timer thread.
		if ( Nm15SetNodePowerControlPolicyHandler.timer == null )
		    Nm15SetNodePowerControlPolicyHandler.timer = new Timer(  );
	}

	public void stop(BundleContext context) throws Exception {
		Timer timer = Nm15SetNodePowerControlPolicyHandler.timer;
        if ( timer != null ) {
            // A cancelled java.util.Timer cannot schedule further tasks, so the field is reset to
            // null and the null check in start creates a fresh timer if the bundle is started
            // again.
            timer.cancel();
            Nm15SetNodePowerControlPolicyHandler.timer = null;
        }
           
        // Shuts down the executor held statically by PluginNm30Impl; this runs after the timer is
        // cancelled and before the service is unregistered.
        PluginNm30Impl.closeExecutor(  );
        
		priroToReg.unregister();
		PluginLogger.info("Node Manager 3.0 plug-in stopped...");
	}

	/**
	 * Plug-in descriptor handed to the framework: a fixed property schema, a fixed capability set
	 * and a factory for per-node management objects. All of its state is static and is built once
	 * when the class loads.
	 */
	private static class PriroToMgmt implements PluginMgmt {

		/**
		 * Schema of the per-node properties the plug-in accepts. Each PropertyEx pairs a property
		 * name with Option flags. MANDATORY and UNIQUE constrain the BMC address. DEFAULT supplies
		 * a value when none is given, for example BMC_PORT 623, the standard IPMI-over-LAN port,
		 * and REQUESTED_TIMEOUT 3. HIDDEN and WRITE_ONLY keep passwords from being read back.
		 * READ_ONLY marks values that are reported rather than set. SELECTION lists the allowed
		 * values separated by '|', such as AUTO|0|1|2|3 for the cipher suite.
		 */
		private static PropertyEx[] nm20PluginProperties = {
				new PropertyEx(EntityProperty.BMC_ADDRESS.toString(),
						new Option[] { new Option(OptionType.MANDATORY, "True"),
								new Option(OptionType.UNIQUE, "True"), }),
				new PropertyEx(EntityProperty.BMC_PORT.toString(),
						new Option[] { new Option(OptionType.DEFAULT, "623"), }),
				new PropertyEx(EntityProperty.BMC_USER.toString(),
						new Option[] {}),
				new PropertyEx(EntityProperty.BMC_PASSWORD.toString(),
						new Option[] { new Option(OptionType.HIDDEN, "True"),
								new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
						
				new PropertyEx(EntityProperty.BMC_KEY.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
						
				new PropertyEx("NM20_NODE_MODEL",
						new Option[] { new Option(OptionType.SELECTION, "NCL"),
								new Option(OptionType.INTERNAL, "True") }),
				new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY"), }),
				new PropertyEx(EntityProperty.PLATFORM_ID.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
								new Option(OptionType.UNIQUE, "True") }),
				new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
								new Option(OptionType.DEFAULT, "Server") }),
				new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
								new Option(OptionType.DEFAULT,
										"Node Manager 3.0"), }),
				new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(),
						new Option[] { new Option(OptionType.DEFAULT, "3") }),
				new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(),
						new Option[] {
								new Option(OptionType.DEFAULT, "AUTO"),
								new Option(OptionType.SELECTION,
										"AUTO|0|1|2|3") }),
				new PropertyEx(EntityProperty.ASSET_TAG.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.BMC_GUID.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.BIOS_FIRMWARE_VERSION.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.ME_FIRMWARE_VERSION.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.SDR_FIRMWARE_VERSION.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option[] { new Option(
						OptionType.ACCESS_MODE, "READ_ONLY") }),
				new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
				        new Option[] { new Option(
				            OptionType.ACCESS_MODE, "READ_ONLY") }),
				  
				new PropertyEx("INBAND_ADDRESS", new Option[] {
						new Option(OptionType.UNIQUE, "True"), }),
				new PropertyEx("INBAND_USERNAME", new Option[] {}),
				new PropertyEx("INBAND_PASSWORD", new Option[] {
						new Option(OptionType.HIDDEN, "True"),
						new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
				new PropertyEx("INBAND_SSH_PORT", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") } ),
                new PropertyEx("INBAND_OS_TYPE", new Option[] { } ),
						

				new PropertyEx(EntityProperty.HARD_CAPPING.toString(), new Option[]{
				        new Option(OptionType.SELECTION, "True|False"), 
				        new Option(OptionType.DEFAULT, "False") }),
				new PropertyEx(EntityProperty.EFFICIENT_LOWER_LIMIT.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }) };

		/**
		 * Capability set advertised for every node; it is filled once by the static block below,
		 * and the same instance is returned to every caller.
		 */
		private static NodeCapabilities nodeCaps = new NodeCapabilities();
		static {
			nodeCaps.addCapability(NodeCapabilityType.POWER);
			nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
			nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
			nodeCaps.addCapability(NodeCapabilityType.MIC_POWER);
			nodeCaps.addCapability(NodeCapabilityType.THERMAL);
			nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
			nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
			nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
			nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT); 			
			nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT); 
			nodeCaps.addCapability(NodeCapabilityType.MIC_PWR_LIMIT); 
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
			nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
			nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
			nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
			nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
			nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
			nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
		};

		/**
		 * Returns the shared array itself, so any change a caller makes to it is seen by every
		 * later caller.
		 */
		public PropertyEx[] getPluginProperties() {
			return nm20PluginProperties;
		}

		public NodeCapabilities getPluginCapabilities() {
			return nodeCaps;
		}

		public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
				throws PluginIllegalArgumentException,
				PluginInitializationException {

			// A null property set yields no node object rather than an exception.
			if (nodeProperties == null) {
				return null;
			}
			// Each call returns a fresh PluginNm30Impl with the given properties applied before it
			// is handed back.
			NodeMgmt nm30NodeMgmt = new PluginNm30Impl();
			nm30NodeMgmt.setNodeProperties(nodeProperties);
			return nm30NodeMgmt;

		}

		public ServerMgmt getServerMgmtInstance(Properties serverProperties)
				throws PluginIllegalArgumentException,
				PluginInitializationException {
			// Only node management is offered; no server management object is ever produced.
			return null;
		}
	}
}
