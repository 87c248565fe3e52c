/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

/* Receives the answer of an operation, on another thread: a result or an error. */
public interface NodeCommEventHandler {
	int handleEvent(Object result, Throwable e);
}
