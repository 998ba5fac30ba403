package com.ibm.esa.ecc.proxy.serviceproxy;

/**
 * This is the class that is used to clean up the process when the JVM terminates
 * 
 */
public class ProcessCleaner extends Thread {

	/**
	 * Constructor.
	 * @param proc
	 */
	public ProcessCleaner(Process proc){
		this.proc = proc;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// Registered as a shutdown hook, so the child process is destroyed when this JVM exits.
		destroyProcess();
	}
	
	private void destroyProcess() {
		if (proc != null)
			proc.destroy();
	}

	private Process proc;
}
