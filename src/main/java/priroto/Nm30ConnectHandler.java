/*
 * Connects to a node in two asynchronous steps. start asks the IPMI library for the device id with
 * this object as the callback. Each reply comes back through handleEvent, which uses phaseIndex
 * first to request the Node Manager version and then to check it, reporting a single outcome to
 * the external handler.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/*
 * Reads the device id (kept by the IPMI library for later reads) and the
 * Node Manager version, which must be 3.0, 4.0 or 5.0.
 */
public class Nm30ConnectHandler extends Nm15HandlerBase {

    public Nm30ConnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    public int start() {
        // Resetting the phase lets the same handler be started again.
        this.phaseIndex = 0;
        this.nm15Commands.getIpmiInstance().getDeviceId(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // An error in either phase ends the sequence with a single report.
        if (e != null) {
            PluginLogger.error("Connect to " + this.nm15Commands.getBmcIp() + " failed with " + e.getMessage());
            this.externalEventHandler.handleEvent(null, e);
            return 0;
        }
        // Phase 0 is the device id reply. Its result is not inspected here.
        if (this.phaseIndex == 0) {
            this.phaseIndex = 1;
            this.nm15Commands.getNodeManagerVersion(this);
            return 0;
        }
        // The version is read back from the commands object, not from result, and must match
        // exactly: "4.0" reports success (null, null), while "4.00" or "2.0" reports a failure.
        String version = this.nm15Commands.getNmVersion();
        if (version.equals("3.0") || version.equals("4.0") || version.equals("5.0")) {
            this.externalEventHandler.handleEvent(null, null);
        } else {
            this.externalEventHandler.handleEvent(null, new PluginOperationFailedException(
                    "Node Manager " + version + " is not supported by the Node Manager 3.0 plug-in"));
        }
        return 0;
    }
}
