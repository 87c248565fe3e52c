/*
 * Fetches telemetry from a node's telemetry hub as a chain of asynchronous requests, each issued
 * through Nm30Commands with this object as the callback that triggers the next. The hub can be
 * reset, each profile item is packaged to obtain a UID stored back into the shared profile, and
 * each item's value is then read by that UID and converted into an EntityTelemetryData.
 * handleEvent dispatches on phase, and telemetryIndex walks the profile's items in both the
 * package and read stages. A failed request is repeated until telemetryProfile.delay has passed
 * since the last success, after which the hub is reset and the data collected so far is reported
 * with that error. The plugin's telemetry stage is updated along the way, so a later handler can
 * start at the stage where the previous one stopped, for example reading with UIDs stored earlier.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityTelemetryData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

/**
 * Handler for telemetry data retrieving commands
 */

public class TelemetryhubDataHandler implements NodeCommEventHandler {

    /**
     * Issues every request; each call takes this handler, whose handleEvent receives the response.
     */
    private Nm30Commands commands;
    protected AsyncIpmiInterface ipmiInterface;
    private NodeCommEventHandler eventHandler;
    private TelemetryProfile telemetryProfile;

    /**
     * Keeps one script engine per thread in a ThreadLocal, created lazily by init on the calling
     * thread. It uses this class's class loader for engine lookup; get returns null before init,
     * and init stores null if no "js" engine is found.
     */
    private static class JsEngine {
        private static final ThreadLocal<ScriptEngine> engine = new ThreadLocal<ScriptEngine>();

        public static void init(){
            ScriptEngineManager sem = new ScriptEngineManager(TelemetryhubDataHandler.class.getClassLoader());
            ScriptEngine eng = sem.getEngineByName("js");
            PluginLogger.info("ScriptEngine=" + eng);
            engine.set(eng);
        }

        public static ScriptEngine get() {
            return engine.get();
        }
    }

    // step for reset and get telemetry data process
    public enum TelemetryStage {
        RESET_TELEMETRYHUB,
        PKG_TELEMETRYDATA,
        GET_TELEMETRYDATA
    }

    /**
     * Results gathered during the read stage; an item whose response or calculation fails adds no
     * entry, so this list can be shorter than the profile's items.
     */
    private List<EntityTelemetryData> telemetryData = new ArrayList<EntityTelemetryData>();
    /**
     * Index into telemetryProfile.telemetryItems, shared by the package and read stages and set
     * back to 0 between them.
     */
    private int telemetryIndex = 0;
    /**
     * Selects which private handler processes the next response; it is separate from the stage
     * stored in pluginImpl.
     */
    private TelemetryStage phase;
    private PluginNm30Impl pluginImpl;
    /**
     * Restarted at start and after each successful item, so the delay bounds retries for one item,
     * not the whole run.
     */
    private long startTime;
    private Throwable timeoutExcp = null; // the error that kept an item failing until the delay, reported after the reset

    /**
     * Constructor used to submit all requests needed to reach final desired result
     * - flow is driven by start and handleEvent
     * @param pluginImpl           Plugin instance whose telemetry stage is updated
     * @param eventHandler         Handler for final result of subsequent requests
     * @param telemetryProfile     Telemetry profile instance
     * @param commands             Instance of Nm30Commands
     * @param stage                Stage to start from
     */
    public TelemetryhubDataHandler(PluginNm30Impl pluginImpl, NodeCommEventHandler eventHandler,
            TelemetryProfile telemetryProfile, Nm30Commands commands, TelemetryStage stage ) {
        this.commands = commands;
        this.eventHandler = eventHandler;
        this.ipmiInterface = commands.getIpmiInstance();
        this.telemetryProfile = telemetryProfile;
        this.phase = stage;
        this.pluginImpl = pluginImpl;
   }

    /**
     * Start fetching each telemety Item data sequentially
     */
    public int start() {
        startTime = System.currentTimeMillis();
        if ( phase == TelemetryStage.RESET_TELEMETRYHUB ) {
            commands.resetTelemetryHub(this);
        } else if ( phase == TelemetryStage.PKG_TELEMETRYDATA ) {
            packageTelemetryData();
        } else if ( phase == TelemetryStage.GET_TELEMETRYDATA ) {
            getTelemetryData();//get the telemetry data, read value from node by UID
        }
        return 0;
    }

    /**
     * Handle events of various phases in core logic of handler
     * @param response      Response passed by worker thread
     * @param e             Exception replies by worker thread
     */
    @Override
    public int handleEvent(Object response, Throwable e) {
        // A communication failure skips all retrying, marks the plugin to begin with a reset next
        // time, and reports at once.
        if ( e != null && (e instanceof PluginCommunicationException) ) {
            pluginImpl.setTelemetryStage( TelemetryStage.RESET_TELEMETRYHUB );
            eventHandler.handleEvent(null, e);
            return 0;
        }
        if ( this.phase == TelemetryStage.RESET_TELEMETRYHUB ) {//handleResetEvent
            return handleResetEvent(response, e);
        } else if ( this.phase == TelemetryStage.PKG_TELEMETRYDATA ){
            return handlePackageEvent(response, e);
        } else {
            return hadleGetDataEvent(response, e);
        }
    }

    private int handleResetEvent(Object response, Throwable e) {
        if (e == null) {
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
            // Any non-zero completion code fails the reset and leaves the plugin at the reset
            // stage.
            if (ipmiPayloadRes.completionCode != 0) {
                pluginImpl.setTelemetryStage( TelemetryStage.RESET_TELEMETRYHUB );
                PluginLogger.error(ipmiPayloadRes.toString());
                PluginLogger.error("Reset TelemetryHub completionCode["+ipmiPayloadRes.completionCode+"] unexpected!");
                eventHandler.handleEvent(null, new PluginOperationFailedException("Reset telemetryHub completionCode["+ipmiPayloadRes.completionCode+"] unexpected!"));
            } else {
                pluginImpl.setTelemetryStage( TelemetryStage.PKG_TELEMETRYDATA );
                // After a timeout this reports the items read so far along with the saved error;
                // when reset was the starting stage, the list is empty and the error is null.
                eventHandler.handleEvent(telemetryData.toArray(new EntityTelemetryData[0]), timeoutExcp == null ? null
                        : new PluginOperationFailedException("TelemetryhubDataHandler operation failed with " + timeoutExcp.toString()));
            }

        } else {
            //retry the current command until the delay has elapsed
            if ( (System.currentTimeMillis() - startTime) < telemetryProfile.delay ) {
                // When the reset follows a timeout, startTime was not renewed, so the elapsed time
                // already exceeds the delay and a failed reset is reported without a retry.
                commands.resetTelemetryHub(this);
            } else {
                pluginImpl.setTelemetryStage( TelemetryStage.RESET_TELEMETRYHUB );
                PluginLogger.error("TelemetryhubDataHandler operation failed with " + e.toString());
                eventHandler.handleEvent(null, new PluginOperationFailedException("TelemetryhubDataHandler operation failed with " + e.toString()));
            }
        }
        return 0;
    }

    private int handlePackageEvent(Object response, Throwable e) {
        if (e == null) {
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
            // Stores the UID in the current profile item before the index moves on.
            getTelemetryDataUID(ipmiPayloadRes);
            telemetryIndex++;
            startTime = System.currentTimeMillis();
            packageTelemetryData();
        } else {
            long timeout = System.currentTimeMillis() - startTime;
            if ( timeout < telemetryProfile.delay ) {
                PluginLogger.error("handlePackageEvent error, try again with telemetryIndex: " + telemetryIndex );
                // Retries the same item, since telemetryIndex is unchanged on failure.
                packageTelemetryData();
            } else {
                // Keeps the error for the report after the reset, and switches phase so the
                // reset's response goes to handleResetEvent.
                timeoutExcp = e;
                phase = TelemetryStage.RESET_TELEMETRYHUB;
                commands.resetTelemetryHub(this);
            }
        }
        return 0;
    }


    /**
     * GET TELEMTRYDATA handle
     */
    private int hadleGetDataEvent(Object response, Throwable e) {
        if (e == null ) {
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
            formatTelemetryDataResult(ipmiPayloadRes);
            // Advances even when formatTelemetryDataResult added nothing, so a bad item is skipped
            // rather than retried.
            telemetryIndex++;
            startTime = System.currentTimeMillis();
            getTelemetryData();
        } else {
            long timeout = System.currentTimeMillis() - startTime;
            if ( timeout < telemetryProfile.delay ) {
                PluginLogger.error("get telemetry data error, try again telemetryIndex: " + telemetryIndex );
                getTelemetryData();
            } else {
                timeoutExcp = e;
                // Same timeout path as packaging: save the error and reset the hub.
                phase = TelemetryStage.RESET_TELEMETRYHUB;
                //reset telemetry hub after timeout
                commands.resetTelemetryHub(this);
            }
        }
        return 0;
    }


    /**
     * package telemetry data
     */
    private void packageTelemetryData() {
        // With 3 items, indexes 0 to 2 are packaged one after another, and index 3 switches to
        // reading.
        if ( this.telemetryIndex < telemetryProfile.telemetryItems.length ) {
            int itemId = telemetryProfile.telemetryItems[telemetryIndex].ID;
            commands.packageTelemetryData(this, itemId);
        } else {
            //all items packaged, continue with reading the data
            telemetryIndex = 0;
            phase = TelemetryStage.GET_TELEMETRYDATA;
            // Recording this stage lets a later handler start at reading and reuse the UIDs
            // already stored in the profile.
            pluginImpl.setTelemetryStage( TelemetryStage.GET_TELEMETRYDATA );
            startTime = System.currentTimeMillis();
            getTelemetryData();
        }
    }

    /**
     * Get telemetry data UID
     */
    private void getTelemetryDataUID(IpmiPayloadResponse ipmiPayloadRes) {
        byte data[] = ipmiPayloadRes.getAddData();
        // A 7-byte response carries the UID, read least significant byte first from offset 3.
        if ( data.length == 7 ) {
            PluginLogger.trace("TelemetryhubDataHandler getTelemetryDataUID :" + data.toString()) ;
            //get UID
            telemetryProfile.telemetryItems[telemetryIndex].UID = ByteArrayUtil.intFromByteArrayLsbFirst(data, 3);
            PluginLogger.trace("getTelemetryDataUID telemetryIndex:" + telemetryIndex+":UID:"+ByteArrayUtil.intFromByteArrayLsbFirst(data, 3));
        } else {
            PluginLogger.error("TelemetryhubDataHandler getTelemetryDataUID error, Additional data result unexpected:" + data.toString());
            // -1 marks a failed package; the read stage still requests this UID.
            telemetryProfile.telemetryItems[telemetryIndex].UID = -1;
        }
    }

    /**
     * get telemetry data, which will read telemetryhub ID which got from former step: package data
     */
    private void getTelemetryData() {
        if ( this.telemetryIndex < telemetryProfile.telemetryItems.length  ) {
            // Reads by the UID stored during packaging, which may come from an earlier handler
            // run.
            int itemUid = telemetryProfile.telemetryItems[telemetryIndex].UID;
            commands.getTelemetryData(this, itemUid);
        } else {
            //we've go all data, inform framework now
            eventHandler.handleEvent(telemetryData.toArray(new EntityTelemetryData[0]), null);
        }
    }

    /**
     * format telemtry data result and add to A telemetryData Object
     * len: 8 bytes
     * byte 4~7: value
     */
    private void formatTelemetryDataResult(IpmiPayloadResponse ipmiPayloadRes) {
        TelemetryProfile.TelemetryItem telemetryItem = telemetryProfile.telemetryItems[telemetryIndex];
        byte data[] = ipmiPayloadRes.getAddData();
        // Only an 8-byte response is used; any other length drops this item.
        if ( data.length == 8 ) {
            PluginLogger.trace("TelemetryhubDataHandler formatTelemetryDataResult :" + data.toString() );
        } else {
            PluginLogger.error("TelemetryhubDataHandler formatTelemetryDataResult error, Additional data result unexpected:" + data.toString());
            return;
        }
        EntityTelemetryData result = new EntityTelemetryData();
        result.setDesc(telemetryItem.description);
        // The value is the 32-bit integer starting at offset 4, the last four bytes.
        int rawValue = ByteArrayUtil.intFromByteArrayLsbFirst(data, 4);

        //the raw value is an Int32; an optional calc expression transforms it to a double

        if (telemetryItem.calc != null && telemetryItem.calc.contains("value")) {
            try {
                ScriptEngine engine = JsEngine.get();
                if (engine == null) {
                    JsEngine.init();
                    engine = JsEngine.get();
                }

                // With no JavaScript engine available, the item is dropped and no entry is added.
                if (engine == null) {
                    PluginLogger.error("js engine is null");
                    return;
                }

                // Binds the raw integer as a double under the name the expression uses.
                engine.put("value", (double)rawValue);

                try {
                    Object engineRet = engine.eval(telemetryItem.calc);
                    result.setValue(Double.parseDouble(engineRet.toString()));
                } catch (ScriptException e) {
                    PluginLogger.error("calculate TelemetryData error:" + e.getMessage());
                    // A script error drops the item; a result that parseDouble cannot read is
                    // caught by the outer handler instead.
                    return;
                }
            } catch (Exception e) {
                PluginLogger.error("unexpected exception when calculate TelemetryData error:" + e.getMessage() + ":" + rawValue);
                PluginLogger.dumpException(e);
                return;
            }
        } else {
            // Without a usable calc, the raw integer is stored directly.
            result.setValue(rawValue);
        }

        telemetryData.add(result);
    }
}
