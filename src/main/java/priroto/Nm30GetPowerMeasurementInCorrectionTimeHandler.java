/*
 * Reads one domain's power statistics with a single asynchronous request. start sends a statistics
 * query keyed by the domain's policy id with this handler as the callback, and handleEvent parses
 * the one response into a PowerMeasurementData. Errors and replies of the wrong length reach
 * externalEventHandler as a null result with an exception; otherwise the measurement is passed on
 * with a null error.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30GetPowerMeasurementInCorrectionTimeHandler extends Nm15HandlerBase {

    private Nm30Commands nmCommands;
    private byte domainId;

    public Nm30GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler eventHandler,
                                                          Nm30Commands nm30Commands, byte domainId) {
        super(eventHandler, nm30Commands);
        this.nmCommands = nm30Commands;
        this.domainId = domainId;
    }

    public int start() {
        PluginLogger.trace(this.nm15Commands.getBmcIp() + "start get power data");
        this.phaseIndex = 0;
        this.nmCommands.getNodeManagerStatistics(false,
                this.nmCommands.getPolicyId(this.domainId), false, this);
        return 0;
    }


    @Override
    public int handleEvent(Object result, Throwable e) {

        if (e != null) {
            this.externalEventHandler.handleEvent(null, e);
            return 0;
        }

        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
        byte[] data = ipmiPayloadRes.getAddData();
        // verify returned data length
        if (ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen + 17) {
            this.debugPrint(ipmiPayloadRes.toString());
            this.debugPrint("Additional data result unexpected!");
            PluginOperationFailedException ex = new PluginOperationFailedException(
                    "Additional data result unexpected!");
            this.externalEventHandler.handleEvent(null, ex);
            return 0;
        }
        // The layout is current at +0, min at +2, max at +4 and avg at +6, each two bytes least
        // significant first. Eight bytes are then skipped, so the status byte sits at +16, the
        // last of the 17.
        int offset = this.ianaIdBytesLen;
        int current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        int min = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        int max = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        int avg = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        offset += 4;
        offset += 4;
        int status = ByteArrayUtil.int1FromByteArray(data, offset);
        PowerMeasurementData nodeData = new PowerMeasurementData();

        // measurement not active: report the shutdown power
        if ((status & 0x40) == 0) {
            // All four values are forced to the same constant, ignoring the readings parsed above.
            nodeData.avgValue = nodeShutdownPower;
            nodeData.minValue = nodeShutdownPower;
            nodeData.maxValue = nodeShutdownPower;
            nodeData.currentValue = nodeShutdownPower;
        }
        else {
            // When bit 0x40 is set, the raw two-byte readings are passed through unchanged; for
            // example, bytes 0xF4 0x01 give 500.
            nodeData.currentValue = current;
            nodeData.minValue = min;
            nodeData.maxValue = max;
            nodeData.avgValue = avg;
        }

        PluginLogger.trace(this.nm15Commands.getBmcIp() + "end get power data");
        this.externalEventHandler.handleEvent(nodeData, null);
        return 0;
    }

    /**
     * Because this field is static and not final, it is shared by every instance, and a change
     * here affects all of them.
     */
    private static int nodeShutdownPower = 10;

}
