/* Stand-in for the DCM console's plug-in logger (the console is not available here): writes to standard error. */
package com.intel.dcm.core;

public class PluginLogger {
	public static void trace(String msg) {
	}

	public static void debug(String msg) {
	}

	public static void info(String msg) {
		System.err.println("INFO  " + msg);
	}

	public static void warn(String msg) {
		System.err.println("WARN  " + msg);
	}

	public static void error(String msg) {
		System.err.println("ERROR " + msg);
	}

	public static void dumpException(Throwable e) {
		e.printStackTrace();
	}
}
