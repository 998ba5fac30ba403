package com.ibm.esa.ecc.proxy.serviceproxy;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * Initial point for configuring and start, stop and restart the service proxy.
 * Allows updating properties for Service proxy which listens for configuration
 * changes.
 * 
 */
public class ServiceProxyConfiguration implements IManagedService {

	/**
	 * Register the service. 
	 * @param context
	 */
	public ServiceProxyConfiguration(BundleContext context) {
		bc = context;
		Dictionary properties = new Hashtable();
		// The pid under which this service's properties are delivered to updated().
		properties.put( "service.pid", "com.ibm.esa.ea.ServiceProxy" );
		reg = bc.registerService( IManagedService.class.getName(), this, properties );
		
		spm = ServiceProxyManager.getInstance();
		
	}
	
	/**
	 * close the service
	 */
	public void stop() {
		logger.debug("stop() Begin");
		reg.unregister();
		reg = null;
		logger.debug("stop() End.");
	}
	
	
	/**
	 * Called when properties are updated 
	 * @param properties
	 * @throws ConfigurationException 
	 */	
	public void updated( final Dictionary properties ) throws ConfigurationException{
		logger.debug("SPC ->  updated invoked by config admin");
		
		Dictionary px = properties;
		if(px == null) {
			px = new Hashtable(1);
		}

		// A dictionary with more than four entries counts as a real configuration. The three path
		// keys are forced, so the proxy is always marked allowed in that case.
		if (px.size() > 4) {
			px.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.ServiceProxy");
		    px.put("com.ibm.esa.ea.ecc.path.allowed", "true");
			px.put("com.ibm.esa.ea.ecc.path.enabled", "true");
		}

		// Four or fewer entries, including a null dictionary, delete the stored proxy state and
		// stop the proxy instead of applying anything.
		if(px.size() < 5){
			spm.deleteState();
			return;
		}
		
		spm.setProperties(px);
		
		logger.debug( "updated() End." );
	}
	
	/**
	 * Service Proxy Manager reference
	 */
	private ServiceProxyManager spm;
	/**
	 * service registration
	 */
	private ServiceRegistration reg;
	/**
	 * BundleContext
	 */
	static BundleContext bc;
	/**
	 * ManagedService logger.
	 */
	private static Log logger = LogFactory.getLog(
			ServiceProxyConfiguration.class.getName());		
} //end configuration
