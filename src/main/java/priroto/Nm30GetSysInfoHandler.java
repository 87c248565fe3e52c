/*
 * Builds a NodeSysInfo record from a chain of asynchronous IPMI queries. start fills in the
 * firmware version, description, model and device type right away, then requests the MAC address.
 * handleEvent then moves through MAC, device model, product serial, FRU asset tag and system GUID,
 * storing each reply and issuing the next request with this handler as the callback. An error at
 * any step ends the chain with a null result. The model text is also pushed to nm15Commands and to
 * the plugin implementation.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

import nm20plugin.Nm20GetSysInfoHandler;

public class Nm30GetSysInfoHandler extends Nm20GetSysInfoHandler {

    GetNodeSysInfoPhase phase;
    private PluginNm30Impl pluginImpl;

    public Nm30GetSysInfoHandler(PluginNm30Impl pluginImpl, NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        super(eventHandler, nm15Commands);
        this.pluginImpl = pluginImpl;
    }

    public int start() {
        this.nodeSysInfo=new NodeSysInfo();
        //get firmware version from ipmi
        byte[] firmwareVersion = this.nm15Commands.getIpmiInstance().getFirmwareVersion();
        // The major byte is used as-is and the minor byte is zero-padded to two digits, so {3, 5}
        // gives "3.05".
        this.nodeSysInfo.nodeFirmwareVer = firmwareVersion[0]+"."+String.format("%02d",firmwareVersion[1]);
        //set device model and description
        if(this.nm15Commands.getNmVersion().equals("3.0"))
        {
            this.nodeSysInfo.nodeDesc = "Node Manager 3.0";
            this.nodeSysInfo.deviceModel = "Node Manager 3.0";
        }
        else if(this.nm15Commands.getNmVersion().equals("4.0"))
        {
            this.nodeSysInfo.nodeDesc = "Node Manager 4.0";
            this.nodeSysInfo.deviceModel = "Node Manager 4.0";
        }
        else //5.0
        {
            // Any version string other than exactly "3.0" or "4.0" is labelled 5.0.
            this.nodeSysInfo.nodeDesc = "Node Manager 5.0";
            this.nodeSysInfo.deviceModel = "Node Manager 5.0";
        }

        this.nodeSysInfo.deviceType = "Server";
        // The phase is set before the request so that the response is parsed as the MAC step.
        this.phase=GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        this.nm15Commands.getIpmiInstance().getMacAddress(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // An error from any phase stops the chain; the logged phase name shows which step failed.
        if (e != null) {
            PluginLogger.error(
                    "Fail to get sysinfo at phase " + this.phase.toString() + " with exception: "
                            + e.getMessage());
            this.externalEventHandler.handleEvent(null, e);
            return 0;
        }

        switch (this.phase) {
        case GET_MAC_ADDRESS: {
            // A reply that is not a String, or a null MAC that makes toUpperCase throw, is caught
            // and reported as a failure. The platform id is the upper-cased MAC.
            try {
                this.nodeSysInfo.nodeMacAddress = (String) result;
                this.nodeSysInfo.nodePlatformId = this.nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception e1) {
                PluginLogger.error(
                        "Convert Mac Address failed with exception: " + e1.getMessage());
                this.externalEventHandler.handleEvent(null, e1);
                return 0;
            }

            this.phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            this.nm15Commands.getIpmiInstance().getDeviceModel(this);
            break;
        }

        case GET_DEVICE_MODEL: {
            String model = (String) result;
            // A null or empty model leaves "Node Manager X.0" unchanged and skips
            // nm15Commands.setModel. A model "ABC" gives "Node Manager 4.0 ABC".
            if (model != null && model.length() > 0) {

                this.nm15Commands.setModel(model);

                //Append the model to the device model field
                this.nodeSysInfo.deviceModel = this.nodeSysInfo.deviceModel + " " + model;
            }

            this.phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
            this.nm15Commands.getIpmiInstance().getProductSerialNumber(this);

            // The plugin receives the combined model string, and this call happens after the next
            // request has already been issued.
            this.pluginImpl.setModel(this.nodeSysInfo.deviceModel);
            break;
        }
        case GET_PRODUCT_SERIAL: {
            // The product serial number is stored in assetTag, and the next step stores the FRU
            // product asset tag into userDefinedTag.
            this.nodeSysInfo.assetTag = (String) result;
            this.phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
            this.nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
            break;
        }
        case GET_USER_DEFINED_TAG: {
            this.nodeSysInfo.userDefinedTag = (String) result;
            this.phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
            this.nm15Commands.getIpmiInstance().getSystemGuid(this);
            break;
        }
        case GET_SYSTEM_GUID: {
            String systemGuid = (String) result;
            // A null or empty GUID leaves systemGuid at whatever value NodeSysInfo starts with.
            if (systemGuid != null && systemGuid.length() > 0) {
                this.nodeSysInfo.systemGuid = systemGuid;
            }
            // This is the last step, where the completed record is delivered with a null error.
            this.externalEventHandler.handleEvent(this.nodeSysInfo, null);
            break;
        }
        default: {
            // This branch is reached only for a phase value not handled above, and it is reported
            // as a failure, not ignored.
            this.externalEventHandler.handleEvent(null,
                    new PluginOperationFailedException("invalid get node sys info phase"));
            break;
        }
        }
        return 0;
    }
}
