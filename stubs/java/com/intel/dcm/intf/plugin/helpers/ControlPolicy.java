/* Stand-in for the DCM console's plug-in API (the console is not available here): called members only. */
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
	private int limit;

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ControlPolicy && ((ControlPolicy) o).limit == limit;
	}

	@Override
	public int hashCode() {
		return limit;
	}
}
