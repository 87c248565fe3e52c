/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/* The Node Manager 3.0 operations the console calls on a node beyond NodeMgmt. */
public interface NM30Mgmt extends NodeMgmt {
	void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void launchPTU(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getTelemetryData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void setBiosOption(NodeCommEventHandler nceh, String option, String value);

	void provisionFirmware(NodeCommEventHandler nceh, boolean isSup, String imageFolder)
			throws PluginIllegalArgumentException;

	void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException;

	void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException;
}
