/*
 * Sets a power limit policy on one domain, and only one handler per node runs the set sequence at
 * a time, guarded by the node's setPolicyInProcessing flag. The start method waits while another
 * set is in progress, returns success at once when the cached policy already equals the requested
 * one, and otherwise claims the flag and asks for the node's capabilities. handleEvent then steps
 * through phaseIndex: phase 0 checks the limit against the reported range; phases 1 and 2 send the
 * policy enable/disable command twice, the first time a global policy is set; phase 3 (domain 0)
 * or phase 4 (any other domain) handles the set-policy reply and caches the policy. Every path
 * that ends the sequence inside handleEvent goes through scheduleUserCallback, which clears the
 * flag and wakes waiting handlers before it reports.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Timer;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

import nm20plugin.Nm20Config;

public class Nm30SetNodePowerControlPolicyHandler extends Nm15HandlerBase {

	/**
	 * Only the caller's limit is copied into this new instance, and this is the object compared in
	 * start and cached after success.
	 */
	private ControlPolicy controlPolicy = new ControlPolicy();;
	private Nm30Commands nmCommands;
	private int maxPowerLimit;
	private int minPowerLimit;
	private int minCorrectionMs;
	private int minAvgPeriodSecs;
	public static Timer timer = new Timer(true);
	private byte domainId;

	private PluginNm30Impl node;
	/**
	 * Longest single wait, in milliseconds, before the flag is checked again.
	 */
	private static int waitPreviousCommand = 5000;

	public Nm30SetNodePowerControlPolicyHandler(ControlPolicy cp, byte domainId, NodeCommEventHandler eventHandler,
			PluginNm30Impl pluginInstance) {
		super(eventHandler, pluginInstance.nmCommands);
		this.controlPolicy.setLimit(cp.getLimit());
		this.nmCommands = (Nm30Commands) pluginInstance.nmCommands;
		this.domainId = domainId;
		this.node = pluginInstance;
	}

	public int start() {

		// Each pass holds the monitor on setPolicyInProcessing. wait releases it, so the running
		// handler can enter scheduleUserCallback and notify. After a wake-up or a timeout the flag
		// is checked again.
		while (true) {
			synchronized (node.setPolicyInProcessing) {
				if (node.setPolicyInProcessing.get()) {
					try {
						// When interrupted, the interrupt status is restored and the error is
						// reported without touching the flag, because this handler never claimed
						// it.
						node.setPolicyInProcessing.wait(waitPreviousCommand);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						externalEventHandler.handleEvent(null, e);
						return 0;
					}
					PluginLogger.warn(
							"wait finished, try to query the status for setting policy " + controlPolicy.getLimit());
					continue;
				}
				ControlPolicy cp = nmCommands.getCurrentControlPolicy(domainId);
				// Nothing is sent when the cached policy matches. The flag stays false, other
				// waiters are woken, and success is reported as (null, null).
				if (cp != null && cp.equals(controlPolicy)) {
					node.setPolicyInProcessing.notifyAll();
					externalEventHandler.handleEvent(null, null);
					return 0;
				}
				phaseIndex = 0;
				PluginLogger.trace("Start setting policy limit:" + controlPolicy.getLimit());
				// The flag is set while the monitor is still held, so no other handler can pass
				// the check between the test and the set.
				node.setPolicyInProcessing.set(true);
				try {
					nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
				} catch (Exception e) {
					node.setPolicyInProcessing.set(false);
					node.setPolicyInProcessing.notifyAll();
					PluginLogger.trace("Get node capability failed. Cannot set policy!");
					externalEventHandler.handleEvent(null, e);
				}
				return 0;
			}
		}

	}

	@Override
	public int handleEvent(Object response, Throwable exception) {

		switch (phaseIndex) {
		case 0: {
			// response from getNodeManagerCapabilities(...)
			if (exception != null) {
				this.scheduleUserCallback(null, exception);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
			byte[] data = ipmiPayloadRes.getAddData();

			/** Ensure correct parse */
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				this.scheduleUserCallback(null, exception);
				break;
			}

			/** Extract data */
			int offset = ianaIdBytesLen + 1; // +1 for domainID
			this.maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

			offset += 2;
			this.minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

			offset += 2;
			this.minCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);

			offset += 8;
			this.minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

			// On domain 0 the lower bound becomes 0. A limit of 50 with a reported range of 100 to
			// 500 passes on domain 0 but fails on any other domain.
			if (domainId == 0)
				this.minPowerLimit = 0;

			/** Compare requested value with minimum and maximum limits */
			if (controlPolicy.getLimit() < minPowerLimit || controlPolicy.getLimit() > maxPowerLimit) {
				String msg = "Limit is not between min-max, customlimit=" + controlPolicy.getLimit() + ", minPowerLimit="
						+ minPowerLimit + ", maxPowerLimit=" + maxPowerLimit;
				debugPrint(msg);

				// The out-of-range failure goes through scheduleUserCallback, which also releases
				// the flag.
				exception = new PluginOperationFailedException(msg);
				this.scheduleUserCallback(null, exception);

				return 0;
			}

			// The ever-set state lives in nmCommands. It is marked only in phase 2 after both
			// replies pass, so a failure in between makes the next set send the pair again.
			if (!nmCommands.isGlobalPolicyEverSet()) { // The first time setting
														// the policy, disable and
														// re-enable policing first

				phaseIndex++; // continue in case 1 with the response from
								// enableDisableNodeMangerPolicy(...) below
				nmCommands.enableDisableNodeMangerPolicy(true, (byte) 0,
						(byte) -1, domainId, this);
			} else {
				// Real thing here
				setNodeManagerPolicy();
			}
			break;
		}

		case 1: {
			// response from enableDisableNodeMangerPolicy(...)
			if (exception != null) {
				this.scheduleUserCallback(null, exception);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				this.scheduleUserCallback(null, exception);
				break;
			}

			// The second call passes 1 where the first passed 0; its reply is handled in phase 2.
			phaseIndex++;
			nmCommands.enableDisableNodeMangerPolicy(true, (byte) 1,
					(byte) -1, domainId, this);
			break;
		}

		case 2: {
			// response from enableDisableNodeMangerPolicy(...) - this time with an enable
			// command
			if (exception != null) {
				this.scheduleUserCallback(null, exception);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				this.scheduleUserCallback(null, exception);
				break;
			}

			nmCommands.setGlobalPolicyEverset();

			// real thing here
			setNodeManagerPolicy();

			break;
		}

		// Reached only for domain 0. Caching the policy in nmCommands makes a later start with the
		// same limit on this domain return early.
		case 3: {

			// response from setAdvNodeManagerPolicy(...)
			PluginLogger.trace("Finish setting policy limit: " + controlPolicy.getLimit());
			if (exception != null) {
				this.scheduleUserCallback(null, exception);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				this.scheduleUserCallback(null, exception);
				break;
			}
			nmCommands.setCurrentControlPolicy(domainId, controlPolicy);
			this.scheduleUserCallback(null, null);
			break;
		}

		// The same handling as phase 3, for non-zero domains and without the trace message.
		case 4: {

			// response from setAdvNodeManagerPolicy(...)
			if (exception != null) {
				this.scheduleUserCallback(null, exception);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				// TODO: Raise a more meaningful exception
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				exception = new PluginOperationFailedException("Additional data result unexpected!");
				this.scheduleUserCallback(null, exception);
				break;
			}
			nmCommands.setCurrentControlPolicy(domainId, controlPolicy);
			this.scheduleUserCallback(null, null);
			break;
		}
		}

		return 0;
	}

	/**
	 * Sends down the set policy command with appropriate parameters.
	 */
	public void setNodeManagerPolicy() {
		/* Send the set policy request */
		int newMinCorrectionMs = minCorrectionMs;
		// phaseIndex is set before the request goes out, so the reply is routed to phase 3 for
		// domain 0 or phase 4 for other domains. With hard_capping on domain 0, a correction time
		// of 0 is sent.
		if (domainId == 0) {
			phaseIndex = 3;
			if (node.hard_capping == true)
				newMinCorrectionMs = 0;
		} else {
			phaseIndex = 4;
		}

		// The policy is sent as non-persistent when the node's manufacturer ID is listed in
		// Nm20Config.memoryPolicyList.
		boolean isPersist = !Nm20Config.memoryPolicyList.contains(nmCommands.getIpmiInstance().getManufacturerId());

		// The averaging period sent is the larger of minAvgPeriodSecs and minCorrectionMs/1000
		// (integer division). For example, 6000 ms with 1 s gives 6, and 6000 ms with 10 s gives
		// 10. The comparison uses the reported correction time even when 0 is sent.
		if (minAvgPeriodSecs > minCorrectionMs / 1000) {

			nmCommands.setAdvNodeManagerPolicy(controlPolicy.getLimit(),
					Nm15IpmiPayloadRequest.noPolicyTrigger,
					newMinCorrectionMs, minAvgPeriodSecs, 0, domainId, isPersist,this);
		} else {
			nmCommands.setAdvNodeManagerPolicy(controlPolicy.getLimit(),
					Nm15IpmiPayloadRequest.noPolicyTrigger,
					newMinCorrectionMs, minCorrectionMs / 1000, 0, domainId, isPersist,this);
		}
	}

	/**
	 * The flag is cleared and waiters are woken under the monitor first. The external handler then
	 * runs on the current thread outside the lock, so waiting handlers can go ahead even if that
	 * callback takes time.
	 */
	public void scheduleUserCallback(Object response, Throwable exception) {
		synchronized (node.setPolicyInProcessing) {
			node.setPolicyInProcessing.set(false);
			node.setPolicyInProcessing.notifyAll();
		}
		PluginLogger.trace("set policy finished!");

		externalEventHandler.handleEvent(response, exception);
	}

}
