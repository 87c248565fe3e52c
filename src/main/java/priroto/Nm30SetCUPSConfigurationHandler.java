/*
 * Sets the node's CUPS monitoring period, reads the configuration back to confirm it, and then has
 * the plugin schedule its CUPS task. The start method picks a period, sends the set command and
 * records the period in nm30Impl. handleEvent runs two phases keyed on phaseIndex: phase 0 takes
 * the set reply and issues the get, and phase 1 checks the get reply. An error in either phase
 * goes to the external event handler and ends the sequence.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30SetCUPSConfigurationHandler extends Nm15HandlerBase {
	private Nm30Commands nm30Commands;
	private PluginNm30Impl nm30Impl;
	private int samplingPeriod;
	/**
	 * Candidates are tried largest first; if none divides samplingPeriod, selfPeriod keeps its
	 * default of 30.
	 */
	private int choicePeriod[] = { 120, 60, 30 };
	IpmiPayloadResponse ipmiPayloadRes;
	private int selfPeriod = 30;

	public Nm30SetCUPSConfigurationHandler(NodeCommEventHandler eventHandler, Nm30Commands commands,
			PluginNm30Impl nm30Impl,int samplingPeriod) {
		super(eventHandler, commands);
		nm30Commands = commands;
		this.nm30Impl = nm30Impl;
		this.samplingPeriod = samplingPeriod;
	}

	public int start() {
		phaseIndex = 0;
		int nCount = choicePeriod.length;	
		// pick the largest supported period that divides the sampling period
		for (int i = 0; i < nCount; i++) {
			// Examples: 180 gives 60 (180%120=60, 180%60=0); 90 gives 30; 45 matches nothing and
			// keeps 30; 0 matches 120 at once.
			if (samplingPeriod % choicePeriod[i] == 0) {
				selfPeriod = choicePeriod[i];
				break;
			}
		}
		nm30Commands.setNodeManagerCupsConfiguration((byte) selfPeriod, true, this);

		// The field is written as soon as the request is sent, so it holds the chosen period even
		// if the set or the check later fails.
		nm30Impl.CUPS_MONITORING_FRQUENCY=selfPeriod;
		
		return 0;
	}

	@Override
	public int handleEvent(Object response, Throwable exception) {
		switch (phaseIndex) {
		case 0:
			if (exception != null) {
				PluginLogger.error("Set cups configuration failed with " + exception.toString());
				externalEventHandler.handleEvent(null, exception);
				break;
			}
			phaseIndex = 1;
			nm30Commands.getNodeManagerCupsConfiguration(this);
			break;
		case 1:
			// response from getNodeManagerCupsConfiguration(...)
			if (exception != null) {
				PluginLogger.error("Query cups configuration failed with " + exception.toString());
				externalEventHandler.handleEvent(null, exception);
				break;
			}
			ipmiPayloadRes = (IpmiPayloadResponse) response;

			// The get reply must hold the IANA ID bytes plus 9 more.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 9) {
				exception = new PluginOperationFailedException(
						"Nm30SetCUPSConfigurationHandler: Additional data result unexpected!");
				externalEventHandler.handleEvent(null, exception);
				break;
			}

			// Success needs byte 3 equal to 1 and byte 11 equal to selfPeriod/6, for example 20
			// for 120, 10 for 60 and 5 for 30.
			if (ipmiPayloadRes.getAddData()[3] == 1 && ipmiPayloadRes.getAddData()[11] == selfPeriod / 6) {

				// Scheduling uses the caller's samplingPeriod, not the chosen selfPeriod.
				nm30Impl.scheduleCUPSTask(samplingPeriod);
				externalEventHandler.handleEvent(null, null);
			} else {
				exception = new PluginOperationFailedException(
						"Nm30SetCUPSConfigurationHandler: Unexpected configuration!");
				externalEventHandler.handleEvent(null, exception);
			}

			break;

		}

		return 0;
	}
}
