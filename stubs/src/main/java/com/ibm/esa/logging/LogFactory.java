package com.ibm.esa.logging;

/**
 * Stand-in for the host application's log factory: a Log over the java.util.logging logger of
 * the same name.
 */
public class LogFactory {

	public static Log getLog(String name) {
		return new Log(name);
	}
}
