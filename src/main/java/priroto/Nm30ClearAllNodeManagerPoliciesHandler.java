/*
 * Clears the Node Manager policies on a node through a chain of asynchronous commands, with each
 * reply re-entering handleEvent because this handler is passed as the callback. The inherited
 * phaseIndex selects the step, while policyId and domainId form the cursor that start resets. The
 * outcome reaches externalEventHandler once: null, null on completion, or an exception.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/*
 * Walks every policy id of every domain, disabling each enabled policy and
 * then removing it.
 */
public class Nm30ClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase {

    /**
     * Byte cursor whose values run 0 to 127, then wrap to -128 and up to -1 (0xFF), so all 256 ids
     * are visited.
     */
    private byte policyId;
    /**
     * Domain cursor, running 0 through 4.
     */
    private byte domainId;
    private Nm30Commands nm30Commands;

    public Nm30ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        // The cast requires the commands object to be an Nm30Commands; any other type fails here
        // with ClassCastException.
        nm30Commands = (Nm30Commands) commands;
    }

    public int start() {
        policyId = 0;
        domainId = 0;
        phaseIndex = 0;

        nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {


        if (e != null) {
            // The class must match exactly: only a PluginOperationFailedException itself, not a
            // subclass, skips the current policy, and any other error aborts the walk.
            if (e.getClass() == PluginOperationFailedException.class) {
                //
                // the command failed for this policy - move on to the next one
                //
                phaseIndex = 2;
            } else {
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
        }
        switch (phaseIndex) {
            case 0:
           
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();
                

                // A valid reply carries the IANA id followed by 13 data bytes; the byte right
                // after the IANA id holds the enable flags.
                if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13) {
                    //
                    // we got the expected response length
                    //
                    byte domainIdAndPolicyState = (byte) (ByteArrayUtil.int1FromByteArray(data, ianaIdBytesLen) & 0x70);

                    // The 0x70 mask keeps bits 4 to 6, and only all three set counts as enabled.
                    // For example, 0x72 & 0x70 = 0x70, so that policy is disabled first, while
                    // 0x52 gives 0x50 and the policy is removed directly.
                    if (domainIdAndPolicyState != 0x70) {
                        //
                        // Domain or policy or global control isn't enabled, so remove without disabling first
                        //
                        phaseIndex = 2;
                        nm30Commands.removeNodeManagerPolicy(policyId, domainId, this);

                    } else {
                        //
                        // disable the enabled policy before removing it
                        //
                        phaseIndex = 1;
                        nm30Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, policyId, domainId, this);
                    } 

                } else {
                    //  
                    // otherwise report a failure
                    //
                    debugPrint(ipmiPayloadRes.toString());

                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    // No further command is issued, so the walk ends here.
                    externalEventHandler.handleEvent(null, ex);
                }
                break;


            case 1:
                // The disable reply is not inspected; removal follows regardless.
                phaseIndex = 2;
                nm30Commands.removeNodeManagerPolicy(policyId, domainId, this);
                break;
            case 2:
                //
                // Advance to the next policy id, then to the next domain id
                //
                phaseIndex = 0;
                // Domain 0, policy 0xFF leads to domain 1, policy 0, and after domain 4, policy
                // 0xFF the walk finishes, giving 5 × 256 = 1280 policy queries.
                if (policyId != (byte) 0xFF) {
                    policyId++;
                    nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
                    break;
                } else if (domainId != (byte) 0x04) {
                    domainId++;
                    policyId = 0;
                    nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
                    break;
                } 
                
                
                //
                // otherwise done!
                //
                externalEventHandler.handleEvent(null, null);
                break;

        }
        return 0;
    }
}
