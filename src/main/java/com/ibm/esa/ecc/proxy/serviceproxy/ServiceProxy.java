package com.ibm.esa.ecc.proxy.serviceproxy;

import com.ibm.ecc.common.Config;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the class that is used as the service Proxy. Proxy is launched as separate JVM
 * 
 */

public class ServiceProxy {

	/**
	 * Constructor.
	 */
	private ServiceProxy() {
		setup();
	}

	/**
	 * Setting up variables used to launch the separate JVM 
	 */
	private void setup() {
		setupJava();
		setupClasspath();

		File tmpDir = Config.getRootDataDirectory();
		if (tmpDir != null){
			// On Windows the root data directory is wrapped in double quotes.
			if (ServiceProxyUtil.isMSWindows()) {
				rootDir = '"'+tmpDir.getAbsolutePath()+'"';
			}
			else {
				rootDir = tmpDir.getAbsolutePath();
			}
		}

		logger.log(Level.FINEST, "Java CMD =" + java_cmd);
		logger.log(Level.FINEST, "Classpath =" + classpath);
	}

	/**
	 * sets up the classpath
	 */
	private void setupClasspath() {
		classpath = ServiceProxyUtil.findClasspath();
	}

	/**
	 * Start server in a separate JVM
	 */
	public static void start() {
		// The instance is created on the first start only. Its constructor fills the static
		// java_cmd, classpath and rootDir used to build the command below.
		if (serviceProxy == null)
			serviceProxy = new ServiceProxy();
		
		if (isRunning()) {
			logger.info("Service proxy is already Running...");
		} else { // not running
			// Each start builds a new ProcessThread, which happens only when the previous one is
			// no longer alive.
			String[] cmds = new String[] { java_cmd, "-cp", classpath, SERVICE_PROXY_CLASS, "-rootdir", rootDir };
			proxyThread = new ProcessThread(cmds);
			proxyThread.start();
			
		}
	}
	
	/**
	 * Stop server running in a separate JVM
	 */
	public static void stop() {
		// If the Proxy Thread is null, then It doesn't make sense to block 
		if(proxyThread != null){
			// The interrupt ends ProcessThread's waitFor so its finally block runs. join then
			// blocks until that thread has finished, so isRunning reports false afterwards.
			proxyThread.interrupt();
			try {
				proxyThread.join();
			} catch (InterruptedException e) {
				logger.log(Level.INFO, e.toString());
			}
		}
	}

	/**
	 * checks if the service is running
	 * @return  true is running else false.
	 */
	public static boolean isRunning() {
		boolean ret = false;
		// Running means the launcher thread is alive, and it stays alive while it waits on the
		// child JVM.
		if (proxyThread != null && proxyThread.isAlive())
			ret = true;
			
		return ret;	
	}

	/**
	 * sets up the command to start JVM
	 */
	private void setupJava() {
		java_cmd = ServiceProxyUtil.findJavaPath();
	}

	/** Service Proxy Class */
	private static final String SERVICE_PROXY_CLASS = "com.ibm.ecc.connectivity.proxy.Proxy";
	/** Java command, classpath and root directory used to launch the proxy */
	static String java_cmd, classpath, rootDir;
	/** to check for the state of thread for the proxy */
	static Thread  proxyThread = null;
	/** Instance of the class */
	private static ServiceProxy serviceProxy = null;
	private static Logger logger = Logger.getLogger(ServiceProxy.class.getName());
}
