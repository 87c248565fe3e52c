/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeFirmwareVer;
	public String nodeDesc;
	public String deviceModel;
	public String deviceType;
	public String nodeMacAddress;
	public String nodePlatformId;
	public String assetTag;
	public String userDefinedTag;
	public String systemGuid;
	public String nodeBiosFirmwareVer;
	public String nodeSdrFirmwareVer;
	public String nodeMeFirmwareVer;
}
