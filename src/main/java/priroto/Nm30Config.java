/*
 * Loads the plug-in's settings from an XML file under conf, resolved against the process working
 * directory. readConfig fills static fields (an IPMI sensor flag, an Optane slot index-to-name map
 * and telemetry profiles) that the getters then expose. readFirmwareProvisioningConfig builds a
 * separate SDP tool configuration from the same file on every call. Both parse the file anew
 * through parse and read single settings through getValue, and the getters return empty
 * collections until readConfig succeeds.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import priroto.SDPTool.FwProvisioningConfig;

/**
 * Settings of the plug-in, read from conf/nm30config.xml
 */
public class Nm30Config {

	static final String CONFIG_FILE = "conf" + File.separator + "nm30config.xml";

	public static boolean useIpmiSensor = false;

	private static Map<Integer, String> optaneSlotMapping = new LinkedHashMap<Integer, String>();

	private static List<TelemetryProfile> telemetryProfiles = new ArrayList<TelemetryProfile>();

	public static void readConfig() {
		try {
			Document doc = parse();
			// A missing useIpmiSensor element makes getValue return null, which
			// Boolean.parseBoolean turns into false.
			useIpmiSensor = Boolean.parseBoolean(getValue(doc, "useIpmiSensor"));

			// The map and the profile list are built in locals and swapped in only at the end, so
			// a failure partway keeps the previously loaded collections, though useIpmiSensor has
			// already been updated.
			Map<Integer, String> mapping = new LinkedHashMap<Integer, String>();
			NodeList slots = doc.getElementsByTagName("OptaneSlot");
			for (int i = 0; i < slots.getLength(); i++) {
				Element slot = (Element) slots.item(i);
				// A missing index attribute gives an empty string, and parseInt then throws, which
				// ends the whole read. A repeated index replaces the earlier name but keeps the
				// first position.
				mapping.put(Integer.parseInt(slot.getAttribute("index").trim()), slot.getAttribute("name"));
			}
			optaneSlotMapping = mapping;

			List<TelemetryProfile> profiles = new ArrayList<TelemetryProfile>();
			NodeList profileNodes = doc.getElementsByTagName("TelemetryProfile");
			for (int i = 0; i < profileNodes.getLength(); i++) {
				Element profileNode = (Element) profileNodes.item(i);
				TelemetryProfile profile = new TelemetryProfile();
				profile.platform_model = profileNode.getAttribute("platform_model");
				profile.manufacturerID = profileNode.getAttribute("manufacturerID");
				profile.productID = profileNode.getAttribute("productID");
				// delay must be an integer, because a missing or non-numeric value throws and
				// drops every profile.
				profile.delay = Integer.parseInt(profileNode.getAttribute("delay").trim());

				// This searches all descendants in document order, so array position j matches the
				// order of the items in the file.
				NodeList itemNodes = profileNode.getElementsByTagName("TelemetryItem");
				profile.telemetryItems = new TelemetryProfile.TelemetryItem[itemNodes.getLength()];
				for (int j = 0; j < itemNodes.getLength(); j++) {
					Element itemNode = (Element) itemNodes.item(j);
					TelemetryProfile.TelemetryItem item = new TelemetryProfile.TelemetryItem();
					item.ID = Integer.parseInt(itemNode.getAttribute("ID").trim());
					item.description = itemNode.getAttribute("description");
					item.calc = itemNode.getAttribute("calc");
					profile.telemetryItems[j] = item;
				}
				profiles.add(profile);
			}
			telemetryProfiles = profiles;
		} catch (Exception e) {
			// The exception is only logged, so callers cannot tell a failed read from a successful
			// one.
			PluginLogger.error("Failed to read " + CONFIG_FILE + ": " + e);
		}
	}

	public static List<Integer> getOptaneDIMMIndexList() {
		// This is a copy of the keys in file order, so slots listed as 3 then 1 give [3, 1].
		return new ArrayList<Integer>(optaneSlotMapping.keySet());
	}

	public static Map<Integer, String> getOptaneSlotMapping() {
		// The stored map itself is returned, not a copy.
		return optaneSlotMapping;
	}

	public static List<TelemetryProfile> getTelemetryProfile() {
		return telemetryProfiles;
	}

	/**
	 * Reads the SDP tool section; null when the setup or config location is missing
	 */
	public static FwProvisioningConfig readFirmwareProvisioningConfig() throws Exception {
		Document doc = parse();
		FwProvisioningConfig config = new FwProvisioningConfig();
		config.setSdpToolSetupLocation(getValue(doc, "SetupLocation"));
		config.setSdpConfigLocation(getValue(doc, "ConfigLocation"));
		if (!config.isConfigValid()) {
			PluginLogger.warn("SDP tool setup or config location missing in " + CONFIG_FILE);
			return null;
		}
		// Command sections are read only after both locations passed the check above.
		config.setSystemInfoCmd(config.readSysInfoCmd(doc, "GetSystemInfo"));
		config.setSupportedUpdatesCmd(config.readSupportedUpdatesCmd(doc, "SupportedUpdates"));
		config.setExecuteUpdateCmd(config.readUpdateCmd(doc, "Update"));
		config.setExecuteSupUpdateCmd(config.readSupUpdateCmd(doc, "SupUpdate"));
		config.setGetIniCmd(config.readGetIniCmd(doc, "GetIni"));
		config.setDeployBiosOptionsCmd(config.readDeployBiosOptionsCmd(doc, "DeployBiosOptions"));
		config.setSetBiosOptionCmd(config.readSetBiosOptionCmd(doc, "SetBiosOption"));
		// ThreadPoolSize must be present and numeric: if it is absent, getValue returns null and
		// trim throws, so the method fails instead of returning null.
		config.initThreadPool(Integer.parseInt(getValue(doc, "ThreadPoolSize").trim()));
		return config;
	}

	private static Document parse() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(CONFIG_FILE));
	}

	/**
	 * The "value" attribute of the first element with the given tag, null when there is none
	 */
	private static String getValue(Document doc, String tagName) {
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return null;
		}
		// DOM getAttribute returns an empty string for an absent attribute, so an element without
		// value yields "" rather than null.
		return ((Element) nodes.item(0)).getAttribute("value");
	}
}
