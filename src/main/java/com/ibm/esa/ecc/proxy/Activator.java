/*
 * Sets up the eCC proxy bundle when OSGi starts it. start keeps the bundle context in a static
 * field and derives the eCC data directory from this plugin's state location if it is not already
 * set. It then tracks a configuration admin service, builds the client and service proxy
 * configuration objects, and starts the connectivity check. The static getters return null until
 * the constructor and start have run.
 */
package com.ibm.esa.ecc.proxy;

import com.ibm.ecc.common.Config;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.ecc.proxy.client.ECCConfigurator;
import com.ibm.esa.ecc.proxy.serviceproxy.ServiceProxyConfiguration;
import com.ibm.esa.ecc.proxy.verify.VerifyConnectivity;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.util.Dictionary;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends Plugin implements ServiceTrackerCustomizer {

private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
																				"(C) COPYRIGHT 2010, 2011.  All Rights Reserved. US Government Users restricted Rights " +
																				"- Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Keeps this instance in a static field so getDefault can return it without a reference to the
	 * bundle.
	 */
	public Activator() {
		super();
		plugin=this;
	}

	public void start(BundleContext context) throws Exception {
		logger.debug("ENTRY start() com.ibm.esa.ecc.proxy.Activator");

		super.start(context);
		bc=context;
		// Only sets the directory when an earlier attempt has not already succeeded, and does so
		// before the configuration objects below are built.
		checkEccRootDir();
		// Opening the tracker may call addingService straight away for a matching service that is
		// already registered.
		configTracker=new ServiceTracker(context, IConfigurationAdmin.class.getName(), this);
        configTracker.open();
		clientProxyConfigurator=new ECCConfigurator(context);
		serviceProxyConfig=new ServiceProxyConfiguration(context);
		connectivityTester=new VerifyConnectivity();
		connectivityTester.start(context);
	}

	public static BundleContext getContext(){
	    return bc;
	}

	
	public void stop(BundleContext context) throws Exception {
		
		super.stop(context);

	}

	public static Activator getDefault(){
		return plugin;
	}

	private void checkEccRootDir() {
		// Set the ecc data directory ourselves if it has not been set successfully yet
		if (!Config.isSetRootDataDirectorySuccessful()) setEccRootDir();
	}

	
	// Derives the eCC root data directory from the eclipse state location of this plugin.
	public void setEccRootDir() {
		// Move up 4 levels from the eclipse state location to locate <esa>
	    File stateDir=getStateLocation().toFile();
	    // For example, a state location of /opt/esa/w/.metadata/.plugins/p gives /opt/esa, so the
	    // data directory becomes /opt/esa/ecc/data. If the state location is not a directory,
	    // getParentFile throws, and that exception is outside the try below, so it reaches the
	    // caller.
	    File esaRootDir = getParentFile(stateDir, 4);		
	
		File eccRootData = new File(esaRootDir,"ecc/data");
		if(logger.isDebugEnabled())
		    logger.debug("setting eccRootData to " + eccRootData);
			try {
			// setRootDataDirectory() accepts either a root directory or an exact location
			Config.setRootDataDirectory(eccRootData);
		} catch (Exception e) {
			logger.error("Cannot set ecc root directory",e);
		}
}	
	
	/**
	 * Walks up at most levelsUp parents and stops at the file system root. For /x with levelsUp 4,
	 * the parent of / is null, so it returns /. Throws IllegalArgumentException for null or for a
	 * path that is not a directory.
	 */
	public File getParentFile(File rootDir, int levelsUp ){
		if ( rootDir != null  && rootDir.isDirectory() ){
			File lastValidParent = rootDir;
			File parent = rootDir; 
		    for (int i=0; i<levelsUp; i++){
		    	parent=parent.getParentFile();
		    	if ( parent == null ){
		    		break; // don't stray from root of system
		    	}
		    	lastValidParent=parent;
		    }
		    return (parent!=null)?parent:lastValidParent;
		    
		}else{
			throw new IllegalArgumentException("Invalid directory");
		}
				
	}

	
	private static BundleContext bc=null;

	private static Activator plugin;
	private ServiceProxyConfiguration serviceProxyConfig;
	private static Log logger = LogFactory.getLog(Activator.class.getName());
    public static final String DELETE_CREDENTIALS = "DELETE_CREDENTIALS";
	/**
	 * Closes the tracker on the first matching service, so only that service is kept in
	 * configAdmin.
	 */
	public Object addingService(ServiceReference reference) {
		// Stop the tracker, it is no longer needed
		configTracker.close();
		
		configAdmin=(ConfigurationAdmin)bc.getService(reference);
		logger.debug("Is ui.Activator.configAdmin available: "+(configAdmin!=null));
		return configAdmin;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		// nothing special to do here
	}

	/**
	 * Releases the service reference obtained with getService in addingService.
	 */
	public void removedService(ServiceReference reference, Object service) {
		bc.ungetService(reference);
	}

    /**
     * Returns null if no configuration admin has been obtained yet or if the lookup throws, so
     * callers must check for null.
     */
    public Dictionary getPropertiesByPid(String pid){
        if(configAdmin==null)
            return null;
            
        Configuration config=null;
        try {
            config=configAdmin.getConfiguration(pid,null);
        } catch (Exception e) {
            logger.error("Failed to get a dictionary from the config admin: ",e);
            return null;
        }
        // The OSGi ConfigurationAdmin returns null properties for a configuration that has never
        // been updated.
        return config.getProperties();
    }
	
	public static ECCConfigurator getConfig(){
	    return clientProxyConfigurator;
	}
	private ConfigurationAdmin configAdmin=null;
	private ServiceTracker configTracker;
	private static ECCConfigurator clientProxyConfigurator;
	VerifyConnectivity connectivityTester;
	
}
