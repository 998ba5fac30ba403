/*
 * Reads and writes keys in the eccConnect.properties file through Config. updateConfig first waits
 * until the root data directory is set, then, holding both this class's lock and Config.SYNCOBJ,
 * loads the file, applies the given values and removals, and stores it. getProperty loads the file
 * and reads one key without taking either lock.
 */
package com.ibm.esa.ecc.proxy.client;

import com.ibm.ecc.common.Config;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Dictionary;
import java.util.Enumeration;

public class ProxyConfigUtil {

	private static Log logger = LogFactory.getLog(ProxyConfigUtil.class.getName());

	public  static synchronized void updateConfig(Dictionary props, Dictionary toRemove) {

		// Polls every five seconds with no timeout; an interrupt is swallowed and the wait goes
		// on.
		while(!Config.isSetRootDataDirectorySuccessful()) {
			logger.debug("Waiting for ECC to be configured");
			try {
				// wait for Config.SetRootDataDirectory to finish.
				Thread.sleep(5*1000);
			} catch (InterruptedException e) {
				// keep waiting
			}
		}
		synchronized(Config.SYNCOBJ) {
			Config config = new Config();
			try {
				config.load("eccConnect.properties",true);
				Enumeration keys = props.keys();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					Object val = props.get(key);
					// Null keys and values are skipped, and values are written as text, so Integer
					// 8080 is stored as "8080".
					if (key != null && val != null) {
						config.setProperty(key, val.toString());
					}
				}
				
				// Removals run after the sets, so a key present in both dictionaries ends up
				// removed.
				if (toRemove != null) {
					keys = toRemove.keys();
					if (keys != null) {
						while(keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							if (key != null) {
								config.removeProperty(key);
							}
						}
					}
				}
				config.store(true);
			} catch (Throwable e) {
				logger.error("failed to update ecc config file", e);
			} finally {
				config.unlock();
			}
		}
	}
	
	public static String getProperty(String key) {
		String ret = null;
		Config config = new Config();
		try {
			// A load or read error is logged and yields null, the same result as a missing key.
			config.load("eccConnect.properties",false);
			ret = config.getProperty(key);
		} catch (Exception e) {
			logger.error("failed to read ecc config", e);
		}
		return ret;
	}
}
