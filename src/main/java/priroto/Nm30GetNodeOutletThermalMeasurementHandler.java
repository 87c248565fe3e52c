/*
 * Reads a node's outlet airflow temperature through a Node Manager statistics request and turns
 * the single reading into a ThermalMeasurementData. start issues the request with this object as
 * callback. handleEvent then checks the reply length and a readiness bit, and reports either the
 * data or an exception to the external handler.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30GetNodeOutletThermalMeasurementHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    /**
     * Built only when the reply is valid and the reading is ready.
     */
    private ThermalMeasurementData nodeData;

    public Nm30GetNodeOutletThermalMeasurementHandler(NodeCommEventHandler eventHandler, Nm30Commands nm30Commands) {
        super(eventHandler, nm30Commands);
        this.nm30Commands = nm30Commands;
    }

    public int start(){
        PluginLogger.trace(this.nm30Commands.getBmcIp() + "start get outlet airflow temperature data");
        this.phaseIndex = 0;
        // Both the reply and any error come back through handleEvent.
        this.nm30Commands.getNodeManagerStatistics(true, (byte)0, (byte)5, false, (byte)0, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            // Transport errors are forwarded unchanged, with no data.
            this.externalEventHandler.handleEvent(null, e);
            return 0;
        } else {
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
            byte[] data = ipmiPayloadRes.getAddData();
            PluginOperationFailedException ex;
            // The reply must be exactly the IANA id plus 17 bytes; anything else is reported as a
            // failure rather than parsed.
            if (ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen + 17) {
                this.debugPrint(ipmiPayloadRes.toString());
                this.debugPrint("Additional data result unexpected!");
                ex = new PluginOperationFailedException("Additional data result unexpected!");
                this.externalEventHandler.handleEvent(null, ex);
                return 0;
            } else {
                int offset = this.ianaIdBytesLen;
                // The current reading is the first byte after the IANA id.
                int current = ByteArrayUtil.int1FromByteArray(data, offset);
                // The status byte sits 16 bytes after the reading, which makes it the last of the
                // 17 bytes.
                offset += 16;
                int status = ByteArrayUtil.int1FromByteArray(data, offset);
                // Bit 6 (0x40) of the status byte must be set for the reading to be used; status
                // 0x40 yields data, while 0x00 reports the pending-measurement failure.
                if ((status & 64) == 0) {

                    ex = new PluginOperationFailedException("NM Airflow temperature measurement is pending in the node:" + this.nm15Commands.getBmcIp());
                    this.externalEventHandler.handleEvent(null, ex);
                } else {
                    // Only one sample is read, so current, min, max and average all carry the same
                    // value; a reading of 35 gives 35 in all four.
                    this.nodeData = new ThermalMeasurementData();
                    this.nodeData.currentValue = current;
                    this.nodeData.minValue = current;
                    this.nodeData.maxValue = current;
                    this.nodeData.avgValue = current;
                    this.externalEventHandler.handleEvent(this.nodeData, null);
                }
                return 0;
            }
        }
    }
}
