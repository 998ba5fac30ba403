/*
 * Registers itself as an OSGi IManagedService for the secondary path and republishes its service
 * properties whenever configuration arrives. Its defaults carry only the pid and abstract path,
 * with no path type. On update a null dictionary resets to those defaults; otherwise missing
 * allowed and enabled flags are filled in and auth.req is set for a proxy with a user. A missing
 * type is left unset. The result goes through postProcess and then to the registration, which the
 * constructor creates and stop removes.
 */
package com.ibm.esa.ecc.proxy.client;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

public abstract class SecondaryConnection extends AbstractConfiguration implements IManagedService 
{
    private static final String COPYRIGHT = "Licensed Materials - Property of Example, 5722-SSI, 5765-E73, 5639-N89 " +
    		                                    "(C) COPYRIGHT 2010, 2011.  All Rights Reserved. US Government Users restricted Rights - " +
    		                                    "Use, Duplication or Disclosure restricted by GSA ADP Schedule " +
    		                                    "Contract with Example Corp.";
    
	private static Log logger = LogFactory.getLog(SecondaryConnection.class.getName());
	private BundleContext bc;
	private ServiceRegistration reg;
	private ServiceTracker tracker;
	
	public SecondaryConnection(BundleContext context)
	{
		logger.debug("start() Begin");
		bc = context;
		Dictionary properties = getDefaultProperties();
		// Registration happens during construction, so reg is set before updated or stop can use
		// it.
		reg = bc.registerService(IManagedService.class.getName(), this, properties);
		logger.debug("start() Registered Properties: " + properties);
		logger.debug("start() End.");
	}
	
	public void stop() 
	{
		logger.debug("stop() Begin");
		reg.unregister();
		reg = null;
		// The tracker is closed only when one is set; stop otherwise just unregisters.
		if (tracker != null) {
			tracker.close();
		}
		logger.debug("stop() End.");
	}

	public void updated(Dictionary properties) throws ConfigurationException 
	{
		logger.debug("updated() Begin");
		if ( properties == null) {
			// reset to default
			properties = getDefaultProperties();
		}
		else {

			// The abstract path mirrors the pid supplied in the update.
			properties.put("com.ibm.esa.ea.abstract.path", properties.get("service.pid"));
			// Missing allowed and enabled flags default to the string "true".
			if (properties.get("com.ibm.esa.ea.ecc.path.allowed") == null) {
				properties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
			}
			if (properties.get("com.ibm.esa.ea.ecc.path.enabled") == null) {
				properties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
			}
			String typeOfPath = (String)properties.get("com.ibm.esa.ea.ecc.type.of.path");
			// auth.req becomes Boolean.TRUE only for an explicit proxy type with a user id and no
			// auth.req already given; with no type nothing is added here.
			if ( typeOfPath != null ) {
				if ( properties != null && typeOfPath.equals("com.ibm.esa.ea.proxy") && 
						properties.get("com.ibm.esa.ea.ecc.user.id") != null && properties.get("com.ibm.esa.ea.ecc.auth.req") == null) {
					properties.put("com.ibm.esa.ea.ecc.auth.req", Boolean.TRUE);	
				}
			} 
		}
		logger.debug("updated() Properties to update: " + properties);
		// postProcess gets the normalized dictionary before it is published through setProperties.
		postProcess(properties);

		reg.setProperties(properties);
		logger.debug("updated() End.");
	}
	
	/**
	 * Defaults hold just the pid and abstract path, both set to the secondary name.
	 */
	private Dictionary getDefaultProperties()
	{
		Dictionary properties = new Hashtable();
		properties.put("service.pid", "com.ibm.esa.ea.SecondaryConnection");
		properties.put("com.ibm.esa.ea.abstract.path","com.ibm.esa.ea.SecondaryConnection");
		
		return properties;
	}

}
