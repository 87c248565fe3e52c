/*
 * Runs a multi-step asynchronous exchange that sets a node manager power sampling period for one
 * domain: start() sends the first request, and handleEvent() takes each reply and uses phaseIndex
 * to choose the next request. On first use, policing is sent with argument 0 and then 1 before
 * going on. Periods of 60 or less read the capabilities, check the period against the reported
 * minimum and maximum averaging periods, then set a statistics policy. Longer periods only turn
 * global statistics on and reset statistics. Each path ends with one call to the external handler,
 * passing null on success or the exception.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30SetPowerSamplingPeriodHandler extends Nm15HandlerBase {
	
	
	private Nm20Commands nmCommands;
	private int samplingPeriod;
	private int maxPowerLimit;
	private int maxCorrectionMs;
	private byte domainId;
	
	public Nm30SetPowerSamplingPeriodHandler(int period, byte domainId, NodeCommEventHandler eventHandler, Nm30Commands commands) {
		super(eventHandler, commands);
		nmCommands = commands;
		samplingPeriod = period;
		this.domainId = domainId;	
	}

	public int start() {
		// isGlobalPolicyEverSet() stays false until phase 1 succeeds, so a failed first attempt
		// repeats both policing calls the next time.
		if (!nmCommands.isGlobalPolicyEverSet()) { // on the first try, we need to disable and re-enable policing, if policing hasn't already been enabled.
			// phaseIndex must be set before the request is sent, because handleEvent() uses it to
			// decide what the reply is.
			phaseIndex = 0;
			nmCommands.enableDisableNodeMangerPolicy(true, (byte) 0, (byte) -1, domainId, this);			
		} else {
			// The 60-second limit picks the branch: 60 goes to the capability check and 61 goes to
			// the statistics reset. On the reset path, samplingPeriod itself is never sent.
			if(samplingPeriod<=60){
				phaseIndex = 2;
				nmCommands.setGlobalStatistics(domainId, false);
				nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
			}else{
				phaseIndex = 4;
				nmCommands.setGlobalStatistics(domainId, true);
				nmCommands.resetNodeManagerStatistics(true,(byte)0,domainId, this);
			}
		}
		return 0;
	}

	@Override
	public int handleEvent(Object response, Throwable exception) {
		IpmiPayloadResponse ipmiPayloadRes;
		switch (phaseIndex) {
		case 0: // response from enableDisableNodeMangerPolicy(...) - disable
			if (exception != null) {
				externalEventHandler.handleEvent(null, exception);
				return 0;
			}

			ipmiPayloadRes = (IpmiPayloadResponse) response;
			// A reply is accepted only when its additional data is exactly the IANA id; anything
			// else is reported as a failure and the sequence stops.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}

			phaseIndex++;
			nmCommands.enableDisableNodeMangerPolicy(true, (byte) 1, (byte) -1, domainId, this);
			break;

		case 1: // response from enableDisableNodeMangerPolicy(...) - this time with an enable command
			if (exception != null) {
				externalEventHandler.handleEvent(null, exception);
				return 0;
			}

			ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}

			nmCommands.setGlobalPolicyEverset();

			if(samplingPeriod<=60){
				phaseIndex = 2;
				nmCommands.setGlobalStatistics(domainId, false);
				nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
			}else{
				phaseIndex = 4;
				nmCommands.setGlobalStatistics(domainId, true);
				nmCommands.resetNodeManagerStatistics(true,(byte)0,domainId, this);
		
			}

			break;

		case 2:
			if (exception != null) {
				externalEventHandler.handleEvent(null, exception);
				return 0;
			}
			

			ipmiPayloadRes = (IpmiPayloadResponse) response;
			byte[] data = ipmiPayloadRes.getAddData();

			// The capabilities reply must hold exactly 18 bytes after the IANA id; shorter or
			// longer data ends the sequence with a failure.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}

			// With IANA id length n, the offsets are: domain byte at n, maxPowerLimit as 2 bytes
			// at n+1, six skipped bytes, maxCorrectionMs as 4 bytes at n+9, the minimum period at
			// n+13 and the maximum period at n+15. All values are read least significant byte
			// first.
			int offset = ianaIdBytesLen + 1; // +1 for domainID
			maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

			offset += 8;
			maxCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
			
			offset += 4;
			int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
			
			offset += 2;
			int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
			
			// Both bounds are inclusive: with a minimum of 1 and a maximum of 60, a period of 60
			// passes and 0 fails.
			if(samplingPeriod < minAvgPeriodSecs || samplingPeriod > maxAvgPeriodSecs){
				exception = new PluginOperationFailedException("The sampling period is out of range!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}
			phaseIndex = 3;
			// The policy reuses the power limit and correction time read above, so phase 2 must
			// run before this call.
			nmCommands.setNodeManagerPolicy(nmCommands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit,
					Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
			
			break;
			
		case 3:
			// response from setNodeManagerPolicy(...)
			if (exception != null) {
				debugPrint("Setting power sampling failed with exception: " + exception.getMessage());
				externalEventHandler.handleEvent(null, exception);
				return 0;
			}

			ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}

			externalEventHandler.handleEvent(null, null);
			break; // done - last in calling sequence
		case 4:
			if (exception != null) {
				PluginLogger.error("Fail to reset the global statistics with exception: "+ exception.getMessage());
				externalEventHandler.handleEvent(null, exception);
				return 0;
			}	
			externalEventHandler.handleEvent(null, null);
			break; 
		}

		return 0;
	}

}
