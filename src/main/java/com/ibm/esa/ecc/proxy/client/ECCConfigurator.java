/*
 * Keeps three ranked connection paths (primary, secondary, tertiary) for reaching the ECC service
 * and writes their settings out through ProxyConfigUtil. The constructor stores the bundle context
 * and runs init, which creates the three connection subclasses and a ConfigCache that preloads
 * saved paths from eccConnect.properties under the root data directory. When a connection passes
 * new properties to postProcess, updated builds an ECCConnection and stores it through the
 * matching cache setter. That setter decides whether the direct and proxy paths must be switched
 * off, looking at all three slots. save then rewrites the property keys for that priority, and
 * getConnection serves cached settings back by connection type name.
 */
package com.ibm.esa.ecc.proxy.client;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Receives and saves changes to the proxy configuration. There is one connection
 * for each of the three paths that can be set.
 * 
 * The properties are as follows:<br>
 * <ul>
 *      <li>PROP_PRIMARY
 *      <li>PROP_SECONDARY
 *      <li>PROP_TERTIARY
 * </ul>
 */

public class ECCConfigurator  {

    
    /**
     * Static, so it is shared by all instances, and each new ECCConfigurator overwrites it before
     * init runs.
     */
    static BundleContext bc = null;
    
    /**
     * Field initializers for the PROP_* names and priorities run before this body, so init and the
     * cache setters already see them set.
     */
    public ECCConfigurator(BundleContext context) {
        bc = context;
        init();
    }
    
    /**
     * Stores the connection built from the supplied props in the cache under the
     * given type and then saves the props so that the changes can be picked up by
     * the proxy.
     * 
     * @param props the property dictionary
     * @param type the connection type
     */
    private synchronized void updated(Dictionary props, String type)
    {
    	// Null or empty dictionaries are ignored, so no cache slot changes and nothing is saved.
    	if (props != null && props.size() > 0) {
    		ECCConnection connection = new ECCConnection(props);
    		// Any type other than primary or secondary falls into the tertiary slot.
    		if (PROP_PRIMARY.equals(type)) {
    			configCache.setPrimary(connection);
    		}
    		else if (PROP_SECONDARY.equals(type)) {
    			configCache.setSecondary(connection);
    		}
    		else { // tertiary
    			configCache.setTertiary(connection);
    		}
    		// save runs after the setter because it reads the remove-path and remove-auth
    		// decisions the setter just stored on the connection.
    		save(props, connection);
    	}
    }

    
    /**
     * Flattens one connection into keys suffixed with its priority, for example priority 20 gives
     * CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_20. Keys to add are put into the caller's props
     * dictionary, which is changed in place. Keys to drop are gathered in toRemove, and both go to
     * ProxyConfigUtil.updateConfig. Read-only connections, and null or empty input, write nothing.
     */
    private void save(Dictionary props, ECCConnection connection)
    {
    	if (props != null && props.size() > 0 && connection != null) {
    		if (!connection.isReadOnly()) {
    			// Holds only key names to drop; each value is an empty string.
    			Dictionary toRemove = new Hashtable();
    			// these are the generic properties written
    			if (connection.isDirect()) {
    				// A direct path clears any proxy keys left at its own priority and records
    				// that priority as the direct-LAN priority.
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_" + connection.getPriority(), "");
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_" + connection.getPriority(), "");
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_" + connection.getPriority(), "");
    				// and for direct
    				props.put("DIRECT_LAN_CONNECT_PRIORITY", connection.getPriority());
    			}
    			else if (connection.isProxy()) {
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_" + connection.getPriority(), connection.getProxyServer());
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_" + connection.getPriority(), connection.getProxyPort());
    				// and this is for PROXY only
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_" + connection.getPriority(), connection.getPriority());
    			}
    			else { // none
    				// Neither direct nor proxy: proxy keys at this priority are dropped and no
    				// direct-LAN priority is written.
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_" + connection.getPriority(), "");
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_" + connection.getPriority(), "");
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_" + connection.getPriority(), "");
    			}
    			// and for auth only
    			if (connection.isAuthRequired()) {
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_" + connection.getPriority(), connection.getProxyUser());
    				try {
    					// The password handle key is ECCConnection.PROXY_PWD_KEY followed by the
    					// priority. If createCredentials throws, the handle key is not written,
    					// but the user id stays and the save still goes ahead.
    					connection.createCredentials();
    					props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_" + connection.getPriority(), ECCConnection.PROXY_PWD_KEY+connection.getPriority());
    				}
    				catch (ECCException eccE) {
    					eccE.printStackTrace();
    					logger.fatal("Failed to create credentials", eccE);
    				}
    			}

    			else {
    				// Without auth, the user id and password-handle keys are queued for removal
    				// and the stored credentials are dropped.
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_" + connection.getPriority(), "");
    				connection.removeCredntials();
    				toRemove.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_" + connection.getPriority(), "");

    			}
    			// disable a path by setting its enabled and allowed flags to NO
    			if (connection.removeDirectPath()) {
    				// These enable and allow flags carry no priority suffix, so they are global.
    				// The connection saved last sets them for every path, using the flags its
    				// cache setter computed.
    				props.put("DIRECT_LAN_CONNECT_ALLOWED", "NO");
    				props.put("DIRECT_LAN_CONNECT_ENABLED", "NO");
    				toRemove.put("DIRECT_LAN_CONNECT_PRIORITY", "");
    			}
    			else {
    				props.put("DIRECT_LAN_CONNECT_ALLOWED", "YES");
    				props.put("DIRECT_LAN_CONNECT_ENABLED", "YES");
    			}
    			if (connection.removeProxyPath()) {
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED", "NO");
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED", "NO");
    			}
    			else {
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED", "YES");
    				props.put("CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED", "YES");
    			}
    			// properties that are not written to the saved config
    			toRemove.put("com.ibm.esa.ea.ecc.password", "");
    			toRemove.put("com.ibm.esa.ea.ecc.port", "");
    			toRemove.put("com.ibm.esa.ea.abstract.path", "");
    			toRemove.put("com.ibm.esa.ea.ecc.path.allowed", "");
    			toRemove.put("com.ibm.esa.ea.ecc.type.of.path", "");
    			toRemove.put("com.ibm.esa.ea.ecc.path.enabled", "");
    			toRemove.put("service.pid", "");
    			toRemove.put("com.ibm.esa.ea.ecc.path.hostname", "");
    			toRemove.put("com.ibm.esa.ea.ecc.user.id", "");
    			toRemove.put("com.ibm.esa.ea.ecc.auth.req", "");
    			// props now holds both the incoming keys and the rewritten ones, minus nothing
    			// yet. Removal of the toRemove keys is left to updateConfig.
    			ProxyConfigUtil.updateConfig(props, toRemove);
    		}
        }
    }
    
    private synchronized void init() {
    	// updated() waits for this lock, so a configuration that Config Admin delivers while the
    	// connections register finds their registrations and the cache in place.
    	primary = new Primary(bc);
    	secondary = new Secondary(bc);
    	tertiary = new Tertiary(bc);
    	configCache = new ConfigCache(Config.getRootDataDirectory(), "eccConnect.properties");    	
    }
    
    /**
     * Routes new properties for the first path into updated under the primary type. updated holds
     * the ECCConfigurator lock, so it waits for init to finish.
     */
    class Primary extends PrimaryConnection {
    	public Primary(BundleContext context) {
    		super(context);
    	}
    	
    	@Override
    	public void postProcess(Dictionary props) {
    		ECCConfigurator.this.updated(props, ECCConfigurator.this.PROP_PRIMARY);
    	}
    }
    
    class Secondary extends SecondaryConnection {
    	public Secondary(BundleContext context) {
    		super(context);
    	}
    	
    	@Override
    	public void postProcess(Dictionary props) {
    		// Same routing as Primary, under the secondary type.
    		ECCConfigurator.this.updated(props, ECCConfigurator.this.PROP_SECONDARY);
    	}
    }
    
    class Tertiary extends TertiaryConnection {
    	public Tertiary(BundleContext context) {
    		super(context);
    	}
    	
    	@Override
    	public void postProcess(Dictionary props) {
    		// Same routing as Primary, under the tertiary type.
    		ECCConfigurator.this.updated(props, ECCConfigurator.this.PROP_TERTIARY);
    	}
    	
    }
    
    /**
     * Hashtable keyed by the PROP_* names. Each value is the connection for that slot, with path
     * and auth flags set by the setters below.
     */
    class ConfigCache extends Hashtable<String,ECCConnection> {
    	
    	File configFile;
    	public ConfigCache(File eccRoot, String filename) {
    		configFile = new File(eccRoot, filename);
    		// With no saved file the table stays empty, and the getters then hand out fresh
    		// connections that carry only their priority.
    		if (configFile.exists()) {
    			readValues(configFile);
    		}
    	}
    	
        /**
         * Loads the saved connection settings from the given file into the cache.
         */
    	private void readValues(File file)
    	{
    		Properties properties = new Properties();
    		// Slots are filled in order: primary, then secondary, then tertiary. Each setter
    		// consults the slots already stored, so when primary is set its neighbours are still
    		// defaults. A parse failure stops the sequence and leaves later slots unset.
    		try (FileInputStream in = new FileInputStream(file)) {
    			properties.load(in);

    			// Each create method starts from an empty ECCConnection and returns it even when
    			// the file holds nothing for that priority. As a result, each slot still gets an
    			// entry.
    			ECCConnection primary = createPrimary(properties);
    			if (primary != null) {
    				setPrimary(primary);
    			}
    			ECCConnection secondary = createSecondary(properties);
    			if (secondary != null) {
    				setSecondary(secondary);
    			}
    			ECCConnection tertiary = createTertiary(properties);
    			if (tertiary != null) {
    				setTertiary(tertiary);
    			}

    		}
    		catch (FileNotFoundException e) {
                logger.error("missing config file", e);
    		}
    		catch (IOException | NumberFormatException e) {
                logger.error("failed to read ecc config info", e);
    		}
    	}
    	
    	/**
    	 * A proxy location at priority 30 takes precedence. Otherwise a direct path is made only
    	 * if DIRECT_LAN_CONNECT_PRIORITY equals 30; a stored value of 20, for example, leaves the
    	 * tertiary connection empty.
    	 */
    	private ECCConnection createTertiary(Properties properties) {
    		ECCConnection ret = new ECCConnection();
            if (properties.get("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+TERTIARY_PRIORITY)!= null) {
            	String server = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+TERTIARY_PRIORITY);
            	// A location with a missing or non-numeric port makes parseInt throw
            	// NumberFormatException, which readValues() logs; paths not yet read stay unset.
            	Integer port = Integer.parseInt(properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_"+TERTIARY_PRIORITY));
            	String user = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_"+TERTIARY_PRIORITY);
            	String passhandle = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_"+TERTIARY_PRIORITY);
            	ret = new ECCConnection(server, port, user, passhandle);
            }
            else if (properties.get("DIRECT_LAN_CONNECT_PRIORITY") != null) {
                // A non-numeric direct priority throws NumberFormatException, which readValues
                // catches and logs.
                Integer dlPriority = Integer.parseInt(properties.getProperty("DIRECT_LAN_CONNECT_PRIORITY"));
                if (dlPriority.intValue() == TERTIARY_PRIORITY) {
                    ret = new ECCConnection(dlPriority.intValue());
                }
            }

    		return ret;
    	}
    	
    	/**
    	 * Same rules as createTertiary, matched against priority 20.
    	 */
    	private ECCConnection createSecondary(Properties properties) {
    		ECCConnection ret = new ECCConnection();
            if (properties.get("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+SECONDARY_PRIORITY)!= null) {
            	String server = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+SECONDARY_PRIORITY);
            	Integer port = Integer.parseInt(properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_"+SECONDARY_PRIORITY));
            	String user = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_"+SECONDARY_PRIORITY);
            	String passhandle = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_"+SECONDARY_PRIORITY);
            	ret = new ECCConnection(server, port, user, passhandle);
            }
            else if (properties.get("DIRECT_LAN_CONNECT_PRIORITY") != null) {
                Integer dlPriority = Integer.parseInt(properties.getProperty("DIRECT_LAN_CONNECT_PRIORITY"));
                if (dlPriority.intValue() == SECONDARY_PRIORITY) {
                    ret = new ECCConnection(dlPriority.intValue());
                }
            }

    		return ret;
    	}
    	
    	/**
    	 * Same rules as createTertiary, matched against priority 10.
    	 */
    	private ECCConnection createPrimary(Properties properties) {
    		ECCConnection ret = new ECCConnection();
            if (properties.get("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+PRIMARY_PRIORITY)!= null) {
            	String server = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"+PRIMARY_PRIORITY);
            	Integer port = Integer.parseInt(properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_"+PRIMARY_PRIORITY));
            	String user = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_"+PRIMARY_PRIORITY);
            	String passhandle = properties.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_"+PRIMARY_PRIORITY);
            	ret = new ECCConnection(server, port, user, passhandle);
            }
            else if (properties.get("DIRECT_LAN_CONNECT_PRIORITY") != null) {
                Integer dlPriority = Integer.parseInt(properties.getProperty("DIRECT_LAN_CONNECT_PRIORITY"));
                if (dlPriority.intValue() == PRIMARY_PRIORITY) {
                    ret = new ECCConnection(dlPriority.intValue());
                }
            }
    		
    		return ret;
    	}

    	/**
    	 * If the slot was never stored, this returns a new connection with priority 10 that is not
    	 * put into the table. Callers therefore never get null, and setters can query a neighbour
    	 * before it is set.
    	 */
    	public ECCConnection getPrimary() {
    		ECCConnection ret = get(PROP_PRIMARY);
    		if (ret == null) {
    			ret = new ECCConnection();
    			ret.setPriority(PRIMARY_PRIORITY);
    		}
    			
    		return ret;
    	}
    	
    	public ECCConnection getSecondary() {
    		ECCConnection ret = get(PROP_SECONDARY);
    		if (ret == null) {
    			ret = new ECCConnection();
    			ret.setPriority(SECONDARY_PRIORITY);
    		}
    		return ret;
    	}

    	public ECCConnection getTertiary() {
    		ECCConnection ret = get(PROP_TERTIARY);
    		if (ret == null) {
    			ret = new ECCConnection();
    			ret.setPriority(TERTIARY_PRIORITY);
    		}
    		return ret;
    	}
    	
    	// ################ setters ########################
    	
    	public void setPrimary(ECCConnection connection) {
    		// Compares the incoming connection with what the secondary and tertiary slots
    		// currently hold, mirroring the decisions below.
    		if (logger.isDebugEnabled()) {
    			logger.debug(">>>>>"+connection+
    					"D->"+connection.isDirect()+
    					" S?P->"+getSecondary().isProxy()+
    					"T?P->"+getTertiary().isProxy()+
    					"S?D->"+getSecondary().isDirect()+
    					"T?D->"+getTertiary().isDirect());
    		}
    		// A path type is kept if this connection uses it or either other slot does. Example:
    		// primary direct, secondary proxy, tertiary empty gives removeDirectPath false and
    		// removeProxyPath false. If all three slots use neither type, both are marked for
    		// removal and save writes NO to all four flags.
    		if (connection != null) {
    			if (connection.isDirect()) {
    				// direct connection
    				connection.setRemoveDirectPath(false);
    				if (getSecondary().isProxy() || getTertiary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);    					
    				}
    			}
    			else if (connection.isProxy()) {
    				// proxy connection
    				connection.setRemoveProxyPath(false);
    				if (getSecondary().isDirect() || getTertiary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    			}
    			else {
    				// no connection
    				if (getSecondary().isDirect() || getTertiary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    				if (getSecondary().isProxy() || getTertiary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);
    				}
    			}
    			
    			// getPrimary here still returns the connection being replaced. Auth is marked for
    			// removal only when the old primary required it and the new one does not.
    			if (getPrimary().isAuthRequired()) {
    				if (!connection.isAuthRequired()) {
    					connection.setRemoveAuth(true);
    				}
    			}
    			
    			// The slot's priority overrides whatever the connection carried, so save writes
    			// keys ending in 10.
    			connection.setPriority(PRIMARY_PRIORITY);
    			put(PROP_PRIMARY, connection);
    		}
    	}

    	/**
    	 * Same rules as setPrimary, with primary and tertiary as the neighbouring slots.
    	 */
    	public void setSecondary(ECCConnection connection) {
    		if (logger.isDebugEnabled()) {
    			logger.debug(">>>>>SEC>>"+connection+
    					"D->"+connection.isDirect()+
    					" Pr?P->"+getPrimary().isProxy()+
    					"T?P->"+getTertiary().isProxy()+
    					"Pr?D->"+getPrimary().isDirect()+
    					"T?D->"+getTertiary().isDirect());
    		}

    		if (connection != null) {
    			if (connection.isDirect()) {
    				// direct connection
    				connection.setRemoveDirectPath(false);
    				if (getPrimary().isProxy() || getTertiary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);
    				}
    			}
    			else if (connection.isProxy()) {
    				// proxy connection
    				connection.setRemoveProxyPath(false);
    				if (getPrimary().isDirect() || getTertiary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    			}
    			else {
    				// not set
    				if (getPrimary().isDirect() || getTertiary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    				if (getPrimary().isProxy() || getTertiary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);
    				}
    			}
    			
    			// Checked against the secondary connection being replaced, before put overwrites
    			// it.
    			if (getSecondary().isAuthRequired()) {
    				if (!connection.isAuthRequired()) {
    					connection.setRemoveAuth(true);
    				}
    			}

    			
    			// Forces priority 20 so saved keys end in _20.
    			connection.setPriority(SECONDARY_PRIORITY);
    			put(PROP_SECONDARY, connection);
    		}
    	}
    	
    	/**
    	 * Same rules as setPrimary, with primary and secondary as the neighbouring slots.
    	 */
    	public void setTertiary(ECCConnection connection) {
    		if (logger.isDebugEnabled()) {
    			logger.debug(">>>>>TER>>>"+connection+
    					"D->"+connection.isDirect()+
    					" S?P->"+getSecondary().isProxy()+
    					"Pr?P->"+getPrimary().isProxy()+
    					"S?D->"+getSecondary().isDirect()+
    					"Pr?D->"+getPrimary().isDirect());
    		}

    		if (connection != null) {
    			if (connection.isDirect()) {
    				// direct connection
    				connection.setRemoveDirectPath(false);
    				if (getPrimary().isProxy() || getSecondary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);    					
    				}
    			}
    			else if (connection.isProxy()) {
    				// proxy connection
    				connection.setRemoveProxyPath(false);
    				if (getPrimary().isDirect() || getSecondary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    			}
    			else {
    				// no connection
    				if (getPrimary().isDirect() || getSecondary().isDirect()) {
    					connection.setRemoveDirectPath(false);
    				}
    				else {
        				connection.setRemoveDirectPath(true);
    				}
    				if (getPrimary().isProxy() || getSecondary().isProxy()) {
    					connection.setRemoveProxyPath(false);
    				}
    				else {
        				connection.setRemoveProxyPath(true);
    				}
    			}
    			
    			// Checked against the tertiary connection being replaced, before put overwrites
    			// it.
    			if (getTertiary().isAuthRequired()) {
    				if (!connection.isAuthRequired()) {
    					connection.setRemoveAuth(true);
    				}
    			}

    			
    			// Forces priority 30 so saved keys end in _30.
    			connection.setPriority(TERTIARY_PRIORITY);
    			put(PROP_TERTIARY, connection);
    		}
    	}
    }

    
    /**
     * Returns the cached connection settings for the given connection type, e.g.
     * <pre>
     * getConnection("com.ibm.esa.ea.PrimaryConnection");
     * // will return the configured primary settings
     * </pre>
     * 
     * @param type the connection type
     * @return the ECCConnection object retrieved from the cache, or null if the type
     *         is null or unknown.
     * @see com.ibm.esa.ecc.proxy.client.ECCConnection
     */
    
    public ECCConnection getConnection(String type) {
    	// The type names here differ from the PROP_* cache keys. Because the cache getters never
    	// return null, null comes back only for a null or unrecognised type.
    	ECCConnection ret = null;
    	if (type != null) {
			if ("com.ibm.esa.ea.PrimaryConnection".equals(type)) {
				ret = configCache.getPrimary();
			}
			else if ("com.ibm.esa.ea.SecondaryConnection".equals(type)) {
				ret = configCache.getSecondary();
			}
			else if ("com.ibm.esa.ea.TertiaryConnection".equals(type)) {
				ret = configCache.getTertiary();
			}
			else {
				logger.debug("===========> Cannot find what you are looking for. "+type);
			}
    	}
    	return ret;
    }
    
    /**
     * Connection objects created in init, one per path.
     */
    Primary primary = null;
    Secondary secondary = null;
    Tertiary tertiary = null;
    
    /**
     * Used as cache keys and as the type passed to updated to choose a slot.
     */
    public String PROP_PRIMARY = "connection.primary";
    private String PROP_SECONDARY = "connection.secondary";
    private String PROP_TERTIARY = "connection.tertiary";

    /**
     * Static, so building another ECCConfigurator replaces the cache for all instances. A
     * connection read from the file is also replaced on the next updated for that slot.
     */
    private static ConfigCache configCache;
    
    /**
     * Suffixes for the per-path property keys, and the values compared against
     * DIRECT_LAN_CONNECT_PRIORITY when reading the saved file.
     */
    private int PRIMARY_PRIORITY = 10;
    private int SECONDARY_PRIORITY = 20;
    private int TERTIARY_PRIORITY = 30;
    
    private static Log logger = LogFactory.getLog(ECCConfigurator.class.getName());
}
