package com.ibm.esa.ecc.proxy.serviceproxy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class starts a process and wait for the process to complete. 
 * This thread gets started when the Proxy service turns on.
 * 
 */

public class ProcessThread extends Thread {

	/**
	 * @param cmds : String array of arguments for the process
	 */
	public ProcessThread(String[] cmds) {
		this.cmds = cmds;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		started = true;
		stopped = false;
		StringBuffer error = new StringBuffer();
		StringBuffer sb = new StringBuffer();

		// The arguments are joined with single spaces for the log messages only; each is handed to
		// the process as one argument, spaces and all.
		for (String cmd : cmds) {
			sb.append(cmd);
			sb.append(' ');
		}
		try {
			try {
				// The child's output is discarded, so it can never fill a pipe and block the child.
				proc = new ProcessBuilder(cmds).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			}
			catch (Throwable t) {
				logger.log(Level.SEVERE, "Failed to start the process. " + sb.toString(),t);
			}
			final Process process = proc;
			try {
				// The hook is added before waiting, so the child is destroyed even if this JVM
				// exits while waitFor is still blocked.
				cleaner = new ProcessCleaner(proc);
				Runtime.getRuntime().addShutdownHook(cleaner);
				// Blocks until the child exits. An interrupt from ServiceProxy.stop ends the wait
				// early, and the finally block destroys the child on both paths.
				proc.waitFor();
				logger.log(Level.FINEST, "Process  ended" + proc.exitValue());
			} catch (InterruptedException e) {
				logger.log(Level.FINE, "Interrupted, the process is destroyed");
			} finally {
				logger.log(Level.FINEST, "Destroying process..");				
				stopProcess();
			}
			
			logger.log(Level.FINEST, "Exit Value for the process= " + process.exitValue());
			
		} catch (Throwable ioe) {
			error.append(ioe.getMessage());
		}
		finally {
			stopped = true;
			started    = false;
		}
		if (stopped) {
			logger.log(Level.FINEST, "The process has been stopped.");
		}
		else {
			logger.log(Level.FINEST, "The process died." + error.toString());
		}
	}

	/**
	 * Stops the process 
	 */
	public void stopProcess() {
		stopped = true;
		// Waits until the process has ended, so a restart can bind its port again. The interrupt that
		// ServiceProxy.stop sends to this thread does not end the wait.
		while (proc != null && proc.isAlive()) {
			try {
				proc.destroy();
				proc.waitFor();
			} catch (Throwable t) {
				// keep waiting
			}
		}
		// The ended process needs no clean-up at exit. During shutdown the hook cannot be removed.
		if (cleaner != null) try { Runtime.getRuntime().removeShutdownHook(cleaner); } catch (IllegalStateException e) {};
		// proc is static, so this clears the process shared by all instances, and a second call
		// destroys nothing.
		proc = null;
	}

	/** boolean to tell the state of the process */
	boolean stopped = false;
	/** boolean to tell the state of the process */
	boolean started = false;
	/** String array of arguments for the process */
	private String[] cmds = null;
	/** the process that will be started */
	private static Process proc = null;
	/** the shutdown hook that destroys the process */
	private ProcessCleaner cleaner = null;
	private static Logger logger = Logger.getLogger(ProcessThread.class.getName());	
}
