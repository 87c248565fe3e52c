/*
 * Collects a node's health records through a chain of asynchronous callbacks, passing itself as
 * the callback for each command it issues. phaseIndex tracks the stage. The first call brings the
 * per-component health array. After that, each Optane DIMM from the plugin's list is queried one
 * at a time, and index tracks whose answer is expected. DIMM answers are merged into one
 * OPTANE_DIMM record, appended last, and the list goes to the external handler. Query failures end
 * the chain early with whatever was collected.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ni.nmlib.Nm30Commands;

public class Nm30GetHealthDataHandler implements NodeCommEventHandler{
    /**
     * Accumulates the records to report; the merged Optane record is added only after the last
     * DIMM answers.
     */
    private List<EntityHealthData> entityHealthDatas = new ArrayList<EntityHealthData>();
    Nm30Commands nm30Commands;
    /**
     * 0 until the component health answer arrives, then 1 for every DIMM answer.
     */
    int phaseIndex = 0;
    NodeCommEventHandler externalEventHandler;
    /**
     * Position in optaneDIMMs of the DIMM whose answer the next phase-1 call carries; advanced
     * before each further query.
     */
    int index = 0;
    List<OptaneDIMM> optaneDIMMs;
    /**
     * Single record into which all DIMM answers are merged; its status stays null until the first
     * successful DIMM answer.
     */
    EntityHealthData optaneHealthData = new EntityHealthData();

    public Nm30GetHealthDataHandler(NodeCommEventHandler eventHandler, Nm30Commands nm30Commands, PluginNm30Impl pluginNm30Impl)
    {
        this.externalEventHandler = eventHandler;
        this.nm30Commands = nm30Commands;
        this.optaneDIMMs = pluginNm30Impl.optaneDIMMs;
    }
    @Override
    public int handleEvent(Object result, Throwable e)
    {
        switch (phaseIndex)
        {
            case 0:
                // An error here only drops the component records; the DIMM queries still start.
                if (e == null)
                {
                    EntityHealthData[] componentHealth = (EntityHealthData[]) result;
                    entityHealthDatas.addAll(Arrays.asList(componentHealth));
                }
                phaseIndex = 1;
                optaneHealthData.setComponentname(Component.OPTANE_DIMM.name());
                // The empty description lets phase 1 tell the first faulty DIMM from later ones.
                optaneHealthData.setDesc("");
                try {
                    // Starts with the DIMM at index 0; its answer re-enters this method in phase
                    // 1.
                    nm30Commands.getOptaneDIMMHealth(this, optaneDIMMs.get(index).cpuID, optaneDIMMs.get(index).dimmIndex);
                }
                catch (PluginIllegalArgumentException exception)
                {
                    // The DIMM query was rejected, so the component records are reported without
                    // any Optane record.
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                }
                break;
            case 1:
                // A communication failure abandons the remaining DIMMs and reports without the
                // Optane record; any other error only skips this DIMM.
                if (e != null && e instanceof PluginCommunicationException)
                {
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                    return 0;
                }
                if (e == null)
                {
                    // For example, answers NORMAL, then CRITICAL, then another non-NORMAL status
                    // leave CRITICAL, while a NORMAL answer after a non-NORMAL one leaves the
                    // non-NORMAL status in place.
                    EntityHealthData data = (EntityHealthData)result;
                    // the combined status is the worst so far: a healthy DIMM does not hide a faulty one
                    if (optaneHealthData.getStatus() == null || (!data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.NORMAL.name())
                            && !optaneHealthData.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.CRITICAL.name())))
                        optaneHealthData.setStatus(data.getStatus());
                    // Each non-NORMAL DIMM adds an entry CPU<n>_DIMM_<slot>:<desc>, with entries
                    // joined by ';'; cpuID is shown one-based, so cpuID 0 with mapped slot S and
                    // description X gives CPU1_DIMM_S:X.
                    if (!data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.NORMAL.name())) {
                        if (optaneHealthData.getDesc().isEmpty())
                            optaneHealthData.setDesc(String.format("CPU%d_DIMM_%s:%s", optaneDIMMs.get(index).cpuID + 1,
                                    Nm30Config.getOptaneSlotMapping().get(optaneDIMMs.get(index).dimmIndex), data.getDesc()));
                        else
                            optaneHealthData.setDesc(String.format("%s;CPU%d_DIMM_%s:%s", optaneHealthData.getDesc(),
                                    optaneDIMMs.get(index).cpuID + 1,
                                    Nm30Config.getOptaneSlotMapping().get(optaneDIMMs.get(index).dimmIndex), data.getDesc()));
                    }
                }
                // Increments before the check, so after the answer for DIMM k the next query is
                // for DIMM k+1 until the list is exhausted.
                if (++index < optaneDIMMs.size()) {
                    try {
                        nm30Commands.getOptaneDIMMHealth(this, optaneDIMMs.get(index).cpuID, optaneDIMMs.get(index).dimmIndex);
                    }
                    catch (PluginIllegalArgumentException exception)
                    {
                        externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                    }
                }
                else
                {
                    // All DIMMs have answered: the merged record goes last and the full list is
                    // reported.
                    entityHealthDatas.add(optaneHealthData);
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                }
                break;
            default:
                break;
        }
        return 0;
    }
}
