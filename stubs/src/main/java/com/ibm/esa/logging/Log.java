/*
 * Debug maps to FINE; error and fatal both log at SEVERE.
 */
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host application's logging API: hands every call on to java.util.logging.
 */
public class Log {

	private final Logger logger;

	Log(String name) {
		logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void info(Object message) {
		logger.log(Level.INFO, String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}

	public void fatal(Object message, Throwable t) {
		logger.log(Level.SEVERE, "FATAL " + message, t);
	}
}
