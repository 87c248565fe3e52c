/*
 * Takes one CUPS sample. start sends the Node Manager CUPS request with this object as the
 * callback. handleEvent checks the reply length, decodes three 16-bit little-endian values that
 * follow the IANA id bytes, and passes them to the plug-in's updateCUPsData. Errors are not sent
 * to a callback but stored in the plug-in's cupsExcp.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/*
 * One CUPS sample: reads the node's CPU, memory and I/O load and hands it to
 * the plug-in's moving average; a failed read is kept in cupsExcp.
 */
public class Nm30GetDynamicCupsMeasurememtHandler extends Nm15HandlerBase {
    private PluginNm30Impl pluginImpl;
    private Nm30Commands nm30Commands;

    public Nm30GetDynamicCupsMeasurememtHandler(PluginNm30Impl pluginImpl, Nm30Commands nm30Commands) {
        // There is no external event handler, because outcomes reach the plug-in through
        // pluginImpl.
        super(null, nm30Commands);
        this.pluginImpl = pluginImpl;
        this.nm30Commands = nm30Commands;
    }

    public int start() {
        this.nm30Commands.getNodeManagerCupsData(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            // On failure the error is stored and updateCUPsData is not called.
            this.pluginImpl.cupsExcp = e;
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
        // The reply must hold the IANA id plus three 2-byte values. With an id length of 3,
        // exactly 9 bytes are accepted.
        if (ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen + 6) {
            this.debugPrint(ipmiPayloadRes.toString());
            this.pluginImpl.cupsExcp = new PluginOperationFailedException("Additional data result unexpected!");
            return 0;
        }
        byte[] data = ipmiPayloadRes.getAddData();
        DynamicCUPSData cupsData = new DynamicCUPSData();
        // The low byte comes first, so bytes 0x34, 0x12 at this offset give 0x1234, or 4660.
        cupsData.CPUUsed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, this.ianaIdBytesLen);
        cupsData.MemoryUsed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, this.ianaIdBytesLen + 2);
        cupsData.DiskUsed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, this.ianaIdBytesLen + 4);
        // Clearing the error before the update means a good sample replaces an earlier failure.
        this.pluginImpl.cupsExcp = null;
        this.pluginImpl.updateCUPsData(cupsData);
        return 0;
    }
}
