/*
 * Works out a node's power draw range through a chain of asynchronous Node Manager requests. Each
 * request passes this handler as its callback, so handleEvent runs once per response, and the
 * phase field picks how that response is parsed and which request comes next. The flow runs from a
 * statistics query that sets bMic, to a power range query, and on any error or short reply to an
 * NM 1.5 capabilities query. That query may end with a set-range request. The result goes to
 * externalEventHandler, and some steps also write range and timing fields on the shared
 * nm30Commands object.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30GetNodePowerDrawRangeHandler extends Nm15HandlerBase {

    /**
     * The normal order is P_CHECK_MIC then P_GET_DRAWRANGE, and P_GET_NM15GETDRAWRANGE is entered
     * when either of those fails. P_WORKAROUND runs only after the NM 1.5 step finds limits other
     * than the hardcoded pair.
     */
    enum PHASE {
        P_CHECK_MIC, P_GET_DRAWRANGE,
        P_GET_NM15GETDRAWRANGE,  // call NM 1.5 get node draw range if NM 2.0 check mic fail
        P_WORKAROUND
    };

    private Nm30Commands nm30Commands;
    private IpmiPayloadResponse ipmiPayloadRes;
    /**
     * The hardcoded minimum and the maximum below are the reported defaults, the value that
     * replaces a zero max, and the range written to the node in P_WORKAROUND.
     */
    private int hardcodeMinPowerDrawWatts = 1;
    private int hardcodeMaxPowerDrawWatts = 32767;
    private PowerDrawRange powerDrawRange;
    private PHASE phase;

    /**
     * True only when the statistics reply had the full length and its min and max were not both
     * zero. When true, P_GET_DRAWRANGE keeps the hardcoded max and an efficient value of -1.
     */
    private boolean bMic = false;

    public Nm30GetNodePowerDrawRangeHandler(NodeCommEventHandler eventHandler,
                                            Nm30Commands nm30Commands) {
        super(eventHandler, nm30Commands);
        this.nm30Commands = nm30Commands;
        this.powerDrawRange = new PowerDrawRange();
    }

    public int start() {
        // The phase has to be set before the request goes out, because the response re-enters
        // handleEvent and a null phase would make the switch throw.
        this.phase = PHASE.P_CHECK_MIC;
        this.nm30Commands.getNodeManagerStatistics(
                true,
                this.nm30Commands.getPowerStatisticsPolicyId((byte) 4),
                (byte) 1,
                false,
                (byte) 4,
                this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {

        // The cast happens before the phase is checked. On error callbacks result may be null, and
        // casting null does not throw.
        this.ipmiPayloadRes = (IpmiPayloadResponse) result;

        switch (this.phase) {

            case P_CHECK_MIC:

                // A failed statistics query skips the power range query entirely and leaves bMic
                // unchanged.
                if (e != null) {
                    // fall back to the NM 1.5 capabilities request for the power draw range
                    this.phase = PHASE.P_GET_NM15GETDRAWRANGE;
                    this.nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                    break;
                }

                // No exception, check the reported min/max limits
                if (this.ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen + 17) {
                    this.debugPrint(this.ipmiPayloadRes.toString());
                    this.debugPrint("Additional data result unexpected!");
                    bMic = false;
                } else {
                    // A valid reply is the IANA id plus 17 bytes. Min is read at ianaIdBytesLen+2
                    // and max at +4, each as two bytes least significant first, skipping the
                    // current value at +0; for example, bytes 0x2C 0x01 give 300.
                    byte[] data = this.ipmiPayloadRes.getAddData();
                    this.debugPrint("NM supports HPIO power!");
                    int offset = this.ianaIdBytesLen;

                    offset += 2; // current value
                    int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                    offset += 2;
                    int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                    // A zero pair leaves bMic false, so the later step uses the node's own max and
                    // efficient values.
                    if (minPowerLimit == 0 && maxPowerLimit == 0) {
                        bMic = false;
                    } else {
                        bMic = true;
                    }
                }

                // Whatever the statistics check found, including a malformed reply, the power
                // range query still follows.
                this.phase = PHASE.P_GET_DRAWRANGE;
                this.nm30Commands.getNodeManagerPowerRange((byte) 0, this);
                break;
            case P_GET_DRAWRANGE:

                  if (e != null) {
                      this.phase = PHASE.P_GET_NM15GETDRAWRANGE;
                      this.nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                      return 0;
                  }

                    // A reply shorter than ianaIdBytesLen+10 is handled like an error and falls
                    // back. This check uses less-than, so longer replies are accepted.
                    if (this.ipmiPayloadRes.getAddDataLength() < this.ianaIdBytesLen + 10) {
                        this.debugPrint(this.ipmiPayloadRes.toString());
                        this.debugPrint("Additional data result unexpected!");
                        this.phase = PHASE.P_GET_NM15GETDRAWRANGE;
                        this.nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                        break;
                    } else {
                        byte[] data = this.ipmiPayloadRes.getAddData();

                        // Max is read at ianaIdBytesLen+4 and efficient draw at +8; the two bytes
                        // at +6 are skipped.
                        int offset = this.ianaIdBytesLen + 4; //domain,policy trigger type, and trigger limit
                        int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                        offset += 2;
                        offset += 2;
                        int efficientPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                        // The defaults are written first and are overwritten only in the !bMic
                        // branch.
                        this.powerDrawRange.minPowerDraw = this.hardcodeMinPowerDrawWatts;
                        this.powerDrawRange.maxPowerDraw = this.hardcodeMaxPowerDrawWatts;
                        this.powerDrawRange.efficientPowerDraw = -1;

                        if (!bMic) { // only set max power & efficient values for old style capping (i.e. NM 1.5)
                            // A zero max becomes 32767 so the reported max is never zero; for
                            // example, 0 gives 32767 while 450 stays 450.
                            if (maxPowerLimit == 0) {
                                maxPowerLimit = this.hardcodeMaxPowerDrawWatts;
                            }
                            this.powerDrawRange.maxPowerDraw = maxPowerLimit;
                            this.powerDrawRange.efficientPowerDraw = efficientPowerDraw;
                        }
                    }
                    // The result is reported even when bMic is true, in which case it holds 1 to
                    // 32767 with efficient -1.
                    this.externalEventHandler.handleEvent(this.powerDrawRange, null);
                break;

            case P_GET_NM15GETDRAWRANGE:
            {
                // Failure here is final, because no fallback remains after the NM 1.5 query.
                if (e != null) {
                    PluginLogger.error("Get PowerDrawRange failed with error: " + e.toString());
                    this.externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                // This local variable shadows the field, but both refer to the same response
                // object.
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();
                // verify returned data length
                if (ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen + 18) {
                    this.debugPrint(ipmiPayloadRes.toString());
                    this.debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    this.externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                // The reply must be exactly ianaIdBytesLen+18 bytes, with domain at +0, max at +1
                // and min at +3. Correction time is read at +5, eight bytes are skipped to the
                // averaging period at +13, and four more lead to the scope byte at +17, the last
                // byte.
                int offset = this.ianaIdBytesLen;
                offset += 1; // domain
                int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                // correction time and statistics reporting period from the NM 1.5 response
                offset += 2;
                this.nm30Commands.nodeMinCorrectionTime = ByteArrayUtil
                        .intFromByteArrayLsbFirst(data, offset);
                offset += 8;
                this.nm30Commands.nodeMinAvgPeriodSecs = ByteArrayUtil
                        .int2FromByteArrayLsbFirst(data, offset);
                offset += 4;
                int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);

                // Bit 0x80 of the scope byte clear sets the pin flag true, and set makes it false.
                if ((limitingScope & 0x80) == 0x00) {
                    this.nm30Commands.setPin(true);
                } else {
                    this.nm30Commands.setPin(false);
                }

                // The reported min is 0, while the stored node range gets the hardcoded min of 1;
                // both get the node's max.
                this.powerDrawRange.minPowerDraw = 0;
                this.powerDrawRange.maxPowerDraw = maxPowerLimit;
                this.nm30Commands.nodePowerDrawRange.minPowerDraw = this.hardcodeMinPowerDrawWatts;
                this.nm30Commands.nodePowerDrawRange.maxPowerDraw = maxPowerLimit;

                // The workaround is skipped only when the node already reports exactly 1 and
                // 32767. A node reporting 1 and 500 goes on to P_WORKAROUND.
                if (minPowerLimit == this.hardcodeMinPowerDrawWatts &&
                        maxPowerLimit == this.hardcodeMaxPowerDrawWatts) {
                    // range already set to the hardcoded limits, no need for the workaround
                    this.externalEventHandler.handleEvent(this.powerDrawRange, null);
                } else {
                    // set the hardcoded power draw range on the node
                    this.phase = PHASE.P_WORKAROUND;
                    this.nm30Commands.setNodeManagerPowerDrawRange(this.hardcodeMinPowerDrawWatts,
                            this.hardcodeMaxPowerDrawWatts, this);
                }
                break;
            }

            case P_WORKAROUND: {
                // On success, both the reported and the stored ranges are widened to the hardcoded
                // max. On failure, the values from the NM 1.5 step remain.
                if (e == null) {
                    this.powerDrawRange.minPowerDraw = 0;
                    this.powerDrawRange.maxPowerDraw = this.hardcodeMaxPowerDrawWatts;

                    this.nm30Commands.nodePowerDrawRange.minPowerDraw = this.hardcodeMinPowerDrawWatts;
                    this.nm30Commands.nodePowerDrawRange.maxPowerDraw = this.hardcodeMaxPowerDrawWatts;
                } else {
                    PluginLogger.warn(
                            "Update the power draw range failed with exception: " + e.toString());
                }

                // A failed set request is only logged, so the caller still gets a range with a
                // null error.
                this.externalEventHandler.handleEvent(this.powerDrawRange, null);
                break;
            }

            default: {
                break;
            }
        }
        return 0;
    }

}
