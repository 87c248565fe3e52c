/*
 * Drives node management on a BMC through IPMI and optional inband SSH, extending the NM 2.0
 * plugin with more power domains, CUPS sampling, telemetry and firmware provisioning. Most public
 * methods check the event handler, map a StatisticsDomainId to a domain byte, start a handler
 * thread and return at once; results and errors arrive later through the NodeCommEventHandler.
 * Domains these methods do not map go to the parent class. For CUPS data, scheduleCUPSTask runs
 * PtasTask every 30 seconds on one executor shared by all instances, updateCUPsData keeps a
 * sliding-window average in CUPSData, and getNodePowerMeasurementEx reads a copy of it. One
 * firmware provisioning config is loaded when the class loads and is shared by every instance.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NM30Mgmt;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;

import nm20plugin.HuaweiServerSSHCommand;
import nm20plugin.HuaweiServerSSHListener;
import nm20plugin.Nm20GetPowerMeasurementHandler;
import nm20plugin.Nm20GetPowerSamplingPeriodHandler;
import nm20plugin.PluginNm20Impl;

import priroto.SDPTool.FwProvisioningConfig;

public class PluginNm30Impl extends PluginNm20Impl implements NM30Mgmt {

    /**
     * Domain byte sent for HPIO in every domain switch below; it is public, static and mutable, so
     * one change affects all instances.
     */
    public static byte domainId_4 = 4;

    /**
     * Written only by setNodeProperties in this class; it keeps the last HARD_CAPPING value that
     * was passed in.
     */
    public boolean hard_capping = false;

    /**
     * Null when loading failed in the static block; fwConfigExcp then holds the cause, which
     * fwConfigMissing adds to its error message.
     */
    public static FwProvisioningConfig fwConfig = null;
    private static Exception fwConfigExcp = null;


    /**
     * Cleared on disconnect; getHealthData uses the wrapping health handler only while this list
     * is not empty.
     */
    List<OptaneDIMM> optaneDIMMs = new ArrayList<>();

    /**
     * One thread for all plugin instances, so CUPS ticks of different nodes run one after another;
     * after closeExecutor it is null, so scheduleCUPSTask needs the executor to still be open.
     */
    private static ScheduledThreadPoolExecutor cupsService = null;

    /**
     * Sliding window of recent samples, cut back to capacity entries on each update; it stays null
     * until scheduleCUPSTask creates it, and updateCUPsData locks on it, so sampling must be
     * scheduled first.
     */
    Queue<DynamicCUPSData> cupsDataQueue = null;
    /**
     * Window length in samples, computed as sampling period / 30 seconds; 180 seconds gives the
     * default 6.
     */
    int capacity = 6;
    /**
     * Running sum of valid values in the window for each field, paired with numberOfValidCUPS,
     * which is used as a count for each field.
     */
    DynamicCUPSData sumOfValidCUPS;
    DynamicCUPSData numberOfValidCUPS;

    /**
     * Latest window average given to callers; -1 in a field means that field has no valid sample;
     * every read and write locks on this object.
     */
    DynamicCUPSData CUPSData;
    /**
     * Seconds between samples; also the boundary that the first run is aligned to.
     */
    int CUPS_MONITORING_FRQUENCY = 30; // seconds
    /**
     * Seconds by which the first run starts early so the sample request goes out before the
     * boundary.
     */
    static int ESTIMATE_NETWORK_DELAY = 2;

    public TimerTask cupsTask = null;
    /**
     * When set, getNodePowerMeasurementEx reports this error for DYNAMIC_CUPS_DATA instead of
     * returning the averages.
     */
    public Throwable cupsExcp = null;
    /**
     * Handle for the scheduled CUPS task, used by closeTimerTask to cancel it.
     */
    private ScheduledFuture futureTask = null;

    public AtomicBoolean monitoringPtas = new AtomicBoolean(false);
    public ThermalMeasurementData inletTemperature;
    public ThermalMeasurementData outletTemperature;
    public AirflowMeasurementData outletAirflow;
    public Exception inletTemperatureExcp;
    public Exception outletTemperatureExcp;
    public Exception outletAirflowExcp;
    private TelemetryProfile telemetryProfile;

    public PluginNm30Impl() {
        // Replaces the parent's command set, so the casts to Nm30Commands below rely on this
        // assignment.
        this.nmCommands = new Nm30Commands();
        // All fields start at -1, so a read before any sample reports no data instead of zero.
        CUPSData = new DynamicCUPSData();
        CUPSData.CPUUsed = -1;
        CUPSData.MemoryUsed = -1;
        CUPSData.DiskUsed = -1;
    }

    /**
     * Passed to each TelemetryhubDataHandler; it starts at reset and changes only through
     * setTelemetryStage.
     */
    TelemetryhubDataHandler.TelemetryStage telemetryStage = TelemetryhubDataHandler.TelemetryStage.RESET_TELEMETRYHUB;
    private String model = "";

    static {
        // Runs once when the class loads; remove-on-cancel takes cancelled CUPS tasks out of the
        // queue right away instead of keeping them until their due time.
        cupsService = new ScheduledThreadPoolExecutor(1);
        cupsService.setRemoveOnCancelPolicy(true);

        try {
            // A failure here is logged and stored and does not stop the class from loading;
            // provisioning calls then fail through fwConfigMissing.
            fwConfig = Nm30Config.readFirmwareProvisioningConfig();
        } catch (Exception ex) {
            fwConfigExcp = ex;
            PluginLogger.warn("Failed to read the firmware provisioning config: " + ex.getMessage());
        }
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setTelemetryStage(TelemetryhubDataHandler.TelemetryStage stage) {
        this.telemetryStage = stage;
    }

    public void setTelemetryProfile(TelemetryProfile telemetryProfile) {
        this.telemetryProfile = telemetryProfile;
    }

    /**
     * Sets up the IPMI transport, sets authentication, optionally opens inband SSH, then starts
     * Nm30ConnectHandler, which reports the outcome through nceh.
     */
    public void connect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException, PluginInitializationException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        //Init with the RMCP port
        PluginLogger.info("priroTo connect to: " + this.bmcIp);
        // The transport is set up only when no connection exists, so calling connect again reuses
        // it; authentication parameters are still applied each time.
        if(!this.nmCommands.getConnectionState()) {
        	try {
               nmCommands.getIpmiInstance().init(bmcIp, RMCP_PORT);
               nmCommands.getIpmiInstance().setTimeout(timeout);
           } catch (PluginInitializationException ex) {
                throw(ex);
            }
        }

        try {
            // AUTO lets the IPMI layer pick the cipher suite; only the strings 0, 1, 2, 3 and 17
            // are parsed to a number, and any other value throws here before inband setup or the
            // connect handler starts.
            if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
                //set authentication params with auto cipher suite selection
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey);
            } else if (ipmiCipherSuite.equalsIgnoreCase("0") || ipmiCipherSuite.equalsIgnoreCase("1")
                    || ipmiCipherSuite.equalsIgnoreCase("2") || ipmiCipherSuite.equalsIgnoreCase("3")
                    || ipmiCipherSuite.equalsIgnoreCase("17")) {
                //set authentication params with select cipher suite
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey,
                        Integer.parseInt(ipmiCipherSuite));
            } else {
                throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
            }
        } catch (PluginIllegalArgumentException ex) {
            throw(ex);
        }

        //create inband instance only when input is valid
        if (this.inbandAddress.length() > 0
                && this.inbandUser.length() > 0
                && this.inbandPassword.length() > 0
                && this.inbandOsType.length() > 0) {
            InbandOSType osType = InbandOSType.UNKNOW;
            if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
                osType = InbandOSType.WINDOWS;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) {
                osType = InbandOSType.LINUX;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
                osType = InbandOSType.XEN;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
                osType = InbandOSType.ESX;
            }
            this.inbandCommand = InbandCommandInstance.createInstance(osType, this.inbandAddress, this.inbandUser, this.inbandPassword);
            this.inbandCommand.setPort(this.inbandSshPort);
            this.inbandCommand.connect(nceh, false);
        }

        // The connection handshake finishes on this handler's thread, so connect returns before
        // the node is reachable.
        Nm30ConnectHandler nm30ConnectHandler = new Nm30ConnectHandler(nceh, this.nmCommands);
        nm30ConnectHandler.start();
    }
    
    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
    	PluginLogger.info("priroTo disconnect from: " + this.bmcIp);
    	// Cancels CUPS sampling before the parent disconnects, so no new sampling run starts on
    	// this node after disconnect.
    	closeTimerTask();
        this.optaneDIMMs.clear();
        super.disconnect(nceh);
    }

    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm30GetNodeOutletThermalMeasurementHandler nm30GetNodeOutletThermalMeasurementHandler
                = new Nm30GetNodeOutletThermalMeasurementHandler(nceh, (Nm30Commands) this.nmCommands);
        nm30GetNodeOutletThermalMeasurementHandler.start();
    }

    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm30GetAirflowMeasurementHandler nm30GetAirflowMeasurementHandler
                = new Nm30GetAirflowMeasurementHandler(nceh, (Nm30Commands) this.nmCommands);
        nm30GetAirflowMeasurementHandler.start();
    }

    public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {        
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        Nm30GetNodeCapabilitiesHandler nm30GetNodeCapabilitiesHandler
                = new Nm30GetNodeCapabilitiesHandler(this, nceh, (Nm30Commands) this.nmCommands);
        nm30GetNodeCapabilitiesHandler.start();

        // For manufacturer ID 2011 reported by the IPMI instance, an SSH command object is filled
        // with the BMC credentials and a listener thread started with this plugin; this check runs
        // right after the capabilities thread starts, not after it finishes.
        if(this.nmCommands.getIpmiInstance().getManufacturerId() == 2011 ){
            hwSSH = new HuaweiServerSSHCommand();
            hwSSH.address = bmcIp;
            hwSSH.user = userName;
            hwSSH.password = password;
            HuaweiServerSSHListener hwListener = new HuaweiServerSSHListener(this);
            hwListener.start();
        }
    }

    public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm30GetSysInfoHandler nm30GetSysInfoHandler = new Nm30GetSysInfoHandler(this, nceh, this.nmCommands);
        nm30GetSysInfoHandler.start();
    }

    /**
     * Without a loaded config it reports an event with neither data nor error; exceptions from the
     * config call are passed to the handler as the event's error and are not thrown.
     */
    public void getNodeSysInfoBottomHalf(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }

        if (fwConfig != null) {
            try {
                fwConfig.executeGetSystInfo(bmcIp, userName, password, nceh);
            } catch (Exception ex) {
                nceh.handleEvent(null, ex);
            }
        } else {
            nceh.handleEvent(null, null);
        }
    }

    @Override
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val = 0;
        Nm20GetPowerSamplingPeriodHandler nm20GetPowerSamplingPeriodHandler;
        switch (domainId) {
            // Answered at once without a BMC call: one allowed range of 0 to 3600 seconds.
            case DYNAMIC_CUPS_DATA: {
                SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
                samplingPeriods[0] = new SamplingPeriod();
                samplingPeriods[0].minVal = 0;
                samplingPeriods[0].maxVal = 3600;
                nceh.handleEvent(samplingPeriods, null);
                return;
            }
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            case HPIO:
                val = domainId_4;
                break;
            default:
                super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
                return;
        }
        nm20GetPowerSamplingPeriodHandler
                = new Nm20GetPowerSamplingPeriodHandler(val, nceh, (Nm20Commands) this.nmCommands);
        nm20GetPowerSamplingPeriodHandler.start();
    }

    /**
     * Resets the window and counters, cancels any earlier task, then schedules a new one; capacity
     * uses integer division, so 45 seconds gives 1 and anything under 30 gives 0, which empties
     * the window on every update and leaves all averages at -1.
     */
    public void scheduleCUPSTask(int samplingPeriod) {
        capacity = samplingPeriod / CUPS_MONITORING_FRQUENCY;
        cupsDataQueue = new LinkedList<>();
        sumOfValidCUPS = new DynamicCUPSData();
        numberOfValidCUPS = new DynamicCUPSData();

        closeTimerTask();
        this.cupsTask = new PtasTask(this);
        // align the first run to the next monitoring boundary, started early by the estimated network delay
        long currentTime = System.currentTimeMillis();
        // Cuts off milliseconds so the boundary is computed in whole seconds.
        currentTime -= currentTime % 1000;
        // Seconds to the next multiple of 30, from 1 to 30; if the current second count modulo 30
        // is 12, delay is 18, and after the network allowance it is 16.
        long delay = CUPS_MONITORING_FRQUENCY - (currentTime / 1000) % CUPS_MONITORING_FRQUENCY;
        if (delay > 0) {
            // At a boundary this gives -1; the scheduled executor treats a negative initial delay
            // as a request to run at once.
            delay -= ESTIMATE_NETWORK_DELAY;
        } else {
            delay = CUPS_MONITORING_FRQUENCY - ESTIMATE_NETWORK_DELAY;
        }
        // The period is fixed at 30 seconds whatever the sampling period; the sampling period only
        // sets the window length.
        this.futureTask = this.getExecutorServiceInstance().
                scheduleAtFixedRate(this.cupsTask, delay,
                        CUPS_MONITORING_FRQUENCY, TimeUnit.SECONDS);
    }

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val = 0;
        Nm30SetPowerSamplingPeriodHandler nm30SetPowerSamplingPeriodHandler;
        switch (domainId) {
            case DYNAMIC_CUPS_DATA: {
                // The CUPS setting goes to a configuration handler that gets this plugin and the
                // requested period, not to a BMC sampling-period command.
                Nm30SetCUPSConfigurationHandler nm30SetCUPSConfigurationHandler
                        = new Nm30SetCUPSConfigurationHandler(nceh, (Nm30Commands) this.nmCommands, this, samplingPeriod);
                nm30SetCUPSConfigurationHandler.start();
                return;
            }
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            case HPIO:
                val = domainId_4;
                break;
            default:
                super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
                return;
        }

        nm30SetPowerSamplingPeriodHandler
                = new Nm30SetPowerSamplingPeriodHandler(samplingPeriod, val, nceh, (Nm30Commands) this.nmCommands);
        nm30SetPowerSamplingPeriodHandler.start();
    }

    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val = 0;
        Nm20GetPowerMeasurementHandler nm20GetPowerMeasurementHandler;
        switch (domainId) {
            case DYNAMIC_CUPS_DATA: {
                // A stored CUPS error takes precedence over any averages still held.
                if (this.cupsExcp != null) {
                    nceh.handleEvent(null, new PluginOperationFailedException("NM 3.0 get cups data error. " + this.cupsExcp.getMessage()));
                } else {
                    DynamicCUPSData result = new DynamicCUPSData();
                    // Copies all three fields under one lock so the caller never gets values from
                    // two different updates.
                    synchronized (CUPSData) {
                        result.CPUUsed = CUPSData.CPUUsed;
                        result.MemoryUsed = CUPSData.MemoryUsed;
                        result.DiskUsed = CUPSData.DiskUsed;
                    }
                    nceh.handleEvent(result, null);
                }
                return;
            }
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            case HPIO:
                val = domainId_4;
                break;
            default:
                super.getNodePowerMeasurementEx(nceh, domainId);
                return;
        }

        nm20GetPowerMeasurementHandler
                = new Nm20GetPowerMeasurementHandler(val, nceh, (Nm20Commands) this.nmCommands);
        nm20GetPowerMeasurementHandler.start();
    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val = 0;
        Nm30SetNodePowerControlPolicyHandler nm30SetNodeControlPolicyHandler;
        // No DYNAMIC_CUPS_DATA case here, so that domain goes to the parent.
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            case HPIO:
                val = domainId_4;
                break;
            default:
                super.setNodePowerControlPolicyEx(nceh, cp, domainId);
                return;
        }
        // This handler gets the plugin itself instead of only the command set.
        nm30SetNodeControlPolicyHandler = new Nm30SetNodePowerControlPolicyHandler(cp, val, nceh, this);
        nm30SetNodeControlPolicyHandler.start();
    }

    @Override
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val = 0;
        Nm30RemoveNodePowerControlPolicyHandler nm30RemoveNodeControlPolicyHandler;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            case HPIO:
                val = domainId_4;
                break;
            default:
                super.removeNodePowerControlPolicyEx(nceh, domainId);
                return;
        }

        nm30RemoveNodeControlPolicyHandler
                = new Nm30RemoveNodePowerControlPolicyHandler(nceh, (Nm30Commands) this.nmCommands, val);
        nm30RemoveNodeControlPolicyHandler.start();
    }

    public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        // Always asks about the entire-platform domain.
        Nm30GetPowerMeasurementInCorrectionTimeHandler nm30GetPowerMeasurementInCorrectionTimeHandler
                = new Nm30GetPowerMeasurementInCorrectionTimeHandler(nceh, (Nm30Commands) this.nmCommands,
                        this.domainId_0);
        nm30GetPowerMeasurementInCorrectionTimeHandler.start();
    }

    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm30ClearAllNodeManagerPoliciesHandler nm30ClearAllNodeManagerPoliciesHander =
                new Nm30ClearAllNodeManagerPoliciesHandler(nceh, this.nmCommands);
        nm30ClearAllNodeManagerPoliciesHander.start();
    }

    @Override
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
        // Changed only when the key is present; parseBoolean treats any value other than true, in
        // any letter case, as false, and all properties are still passed to the parent.
        if (nodeProperties.containsKey(EntityProperty.HARD_CAPPING.toString())) {
            boolean toHARDCAPPING = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.HARD_CAPPING.toString()));
            if (hard_capping != toHARDCAPPING) {
                hard_capping = toHARDCAPPING;
            }
        }

        return super.setNodeProperties(nodeProperties);
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        // Only the entire-platform domain uses the NM 3.0 handler; every other domain goes to the
        // parent.
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            Nm30GetNodePowerDrawRangeHandler nmGetNodePowerDrawRangeHandler
                    = new Nm30GetNodePowerDrawRangeHandler(nceh, (Nm30Commands) this.nmCommands);
            nmGetNodePowerDrawRangeHandler.start();
        } else {
            super.getNodePowerDrawRange(nceh, domainId);
        }
    }

    public void launchPTU(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm30PTUHandler nm30PTUHandler
                = new Nm30PTUHandler(nceh, (Nm30Commands) this.nmCommands);
        nm30PTUHandler.start();
    }

    /**
     * Task that the CUPS executor runs every 30 seconds; TimerTask is used only as a Runnable
     * here.
     */
    public class PtasTask extends TimerTask {
        private PluginNm30Impl pluginImpl;

        public PtasTask(PluginNm30Impl pluginImpl) {
            this.pluginImpl = pluginImpl;
        }

        @Override
        public void run() {
            // Each run starts a new handler thread and returns, so a slow BMC reply does not hold
            // up the shared executor, but handlers from ticks that follow can overlap.
            Nm30GetDynamicCupsMeasurememtHandler nmCupsMeasurementHandler
                    = new Nm30GetDynamicCupsMeasurememtHandler(this.pluginImpl, (Nm30Commands) nmCommands);
            nmCupsMeasurementHandler.start();
        }
    }

    public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        // The IPMI instance reads the sensor data records itself and reports them through nceh.
        this.nmCommands.getIpmiInstance().getSDRData(nceh);
    }

    /**
     * Adds the sample and drops the oldest when the window is too long, then rebuilds the
     * averages; with capacity 2 and CPU samples 40, -1, 60 the reported CPU value goes 40, 40,
     * then 60, because 40 leaves the window as 60 enters.
     */
    public void updateCUPsData(DynamicCUPSData cupsData) {
        synchronized (cupsDataQueue) {
            cupsDataQueue.offer(cupsData);
            updateData(cupsData, true);
            if (cupsDataQueue.size() > capacity) {
                updateData(cupsDataQueue.poll(), false);
            }
        }
        synchronized (CUPSData) {
            // A field with no valid samples in the window reports -1 instead of dividing by zero;
            // the division follows the field type of DynamicCUPSData.
            CUPSData.CPUUsed = numberOfValidCUPS.CPUUsed == 0 ? -1 : sumOfValidCUPS.CPUUsed / numberOfValidCUPS.CPUUsed;
            CUPSData.MemoryUsed = numberOfValidCUPS.MemoryUsed == 0 ? -1 : sumOfValidCUPS.MemoryUsed / numberOfValidCUPS.MemoryUsed;
            CUPSData.DiskUsed = numberOfValidCUPS.DiskUsed == 0 ? -1 : sumOfValidCUPS.DiskUsed / numberOfValidCUPS.DiskUsed;
        }
    }

    /**
     * Applies a sample to the running sums with sign +1 when it enters the window and -1 when it
     * leaves; -1 fields are skipped in both directions, so each field's count matches the valid
     * values still queued.
     */
    private void updateData(DynamicCUPSData cupsData, boolean toAdd) {
        int parameter = toAdd ? 1 : -1;
        if (cupsData.CPUUsed != -1) {
            sumOfValidCUPS.CPUUsed += parameter * cupsData.CPUUsed;
            numberOfValidCUPS.CPUUsed += parameter;
        }
        if (cupsData.MemoryUsed != -1) {
            sumOfValidCUPS.MemoryUsed += parameter * cupsData.MemoryUsed;
            numberOfValidCUPS.MemoryUsed += parameter;
        }
        if (cupsData.DiskUsed != -1) {
            sumOfValidCUPS.DiskUsed += parameter * cupsData.DiskUsed;
            numberOfValidCUPS.DiskUsed += parameter;
        }
    }

    public static ScheduledThreadPoolExecutor getExecutorServiceInstance() {
        return cupsService;
    }

    /**
     * Shuts down the executor for every instance and interrupts running tasks; the null afterwards
     * makes a second call do nothing.
     */
    public static void closeExecutor() {
        if (cupsService != null) {
            cupsService.shutdownNow();
            cupsService = null;
        }
    }

    /**
     * cancel(true) stops future runs and may interrupt a run in progress, but a handler thread
     * that a run already started keeps going; clearing both fields makes a repeated call do
     * nothing.
     */
    public void closeTimerTask() {
        if (this.futureTask != null) {
            this.futureTask.cancel(true);
            this.futureTask = null;
            this.cupsTask = null;
        }
    }

    public void getTelemetryData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Each call builds a new handler with the current profile and stage, so changes made
        // through the setters apply from the next call.
        TelemetryhubDataHandler dataHandler = new TelemetryhubDataHandler(
                this, nceh, this.telemetryProfile, (Nm30Commands) this.nmCommands, this.telemetryStage);
        dataHandler.start();
    }
    
    /* reports through the handler that the firmware provisioning config is not loaded, and why */
    private boolean fwConfigMissing(NodeCommEventHandler nceh) {
        if (fwConfig != null) {
            return false;
        }
        nceh.handleEvent(null, new PluginOperationFailedException("Firmware provisioning config not loaded"
                + (fwConfigExcp == null ? "" : ": " + fwConfigExcp.getMessage())));
        return true;
    }

    /**
     * Unlike the other provisioning calls it declares no checked exception; a missing config is
     * reported through nceh.
     */
    public void setBiosOption(NodeCommEventHandler nceh, String option, String value) {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        if (fwConfigMissing(nceh)) {
            return;
        }
        fwConfig.executeSetBiosOption(bmcIp, userName, password, option, value, nceh);
    }

    public void provisionFirmware(NodeCommEventHandler nceh , boolean isSup, String imageFolder) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        if (fwConfigMissing(nceh)) {
            return;
        }
        // isSup picks the config's SUP update path; otherwise the ordinary update runs on the same
        // image folder.
        if (isSup) {
            fwConfig.executeSupUpdate(bmcIp, userName, password, imageFolder, nceh);
        } else {
            fwConfig.executeUpdate(bmcIp, userName, password, imageFolder, nceh);
        }
    }

    public void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        if (fwConfigMissing(nceh)) {
            return;
        }
        fwConfig.executeGetIni(bmcIp, userName, password, iniFilePath, nceh);
    }

    public void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        if (fwConfigMissing(nceh)) {
            return;
        }
        fwConfig.executeDeployBiosConfig(bmcIp, userName, password, iniFilePath, nceh);
    }

    @Override
    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // Only for NM version 4.0 or 5.0 with at least one Optane DIMM is the caller's handler
        // wrapped, and the wrapper is what the parent reports to.
        if ((this.nmCommands.getNmVersion().equals("4.0") || this.nmCommands.getNmVersion().equals("5.0")) && this.optaneDIMMs.size() > 0) {
            Nm30GetHealthDataHandler nm30GetHealthDataHandler = new Nm30GetHealthDataHandler(nceh, (Nm30Commands)this.nmCommands, this);
            super.getHealthData(nm30GetHealthDataHandler);
        } else {
            super.getHealthData(nceh);
        }
    }
}
