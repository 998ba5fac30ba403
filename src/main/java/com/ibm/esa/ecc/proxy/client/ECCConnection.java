/*
 * Holds the settings for one ECC route, either direct or through a proxy, built from a
 * configuration dictionary, from explicit proxy values, or as a bare direct entry with a priority.
 * The "type.of.path" property chooses which kind a dictionary builds, and an unrecognised type
 * leaves the object inactive. isDirect, isProxy and isActive report on the result, and isActive
 * also needs a non-blank server for a proxy. createCredentials and removeCredntials store or
 * delete the proxy password in secure storage under a key made from PROXY_PWD_KEY and the
 * priority.
 */
package com.ibm.esa.ecc.proxy.client;

import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Dictionary;

/**
 * <p>
 * This class represents the basic data and behavior for ECC connection. It can
 * be a proxy connection or direct connection.
 * </p>
 * <ul>
 * <li>Proxy Connection - The informtion in the proxy connection can either be
 * set through the constructor or through configuration properties.</li>
 * <li>Direct Connection - The direct connection is a special case of ECC
 * connection. It does not contain any of the information in a proxy connection.</li>
 * </ul>
 * 
 */
public class ECCConnection {
	/**
	 * Values for connectionType; an object built with no arguments keeps the field default 0 but
	 * stays inactive, so isDirect still returns false.
	 */
	public static final int DIRECT_CONNECTION = 0;
	public static final int PROXY_CONNECTION = 1;
	/**
	 * Prefix of the secure-storage key for the password; the priority is appended, so priority 2
	 * gives "PROXY_PWD_KEY_2".
	 */
	public static final String PROXY_PWD_KEY = "PROXY_PWD_KEY_";

	private int connectionType;
	
	/**
	 * While false, isDirect, isProxy and isActive all return false whatever connectionType holds.
	 */
	private boolean active=false;
    
	private static Log logger = LogFactory.getLog(ECCConnection.class.getName());
	
	// Members needed for proxy servers.
	private String proxyServer;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;
    
    // Fields needed to remove the Proxy or Direct.
    private boolean removeProxyPath;    
    /**
     * These remove flags are only set and read through their accessors; nothing in this class acts
     * on them.
     */
    private boolean removeDirectPath;
    private boolean removeAuth;

	//
	// Connection priority number for stored credentials.
    private int priority;

	// Constructors
    public ECCConnection() {
		// Inactive placeholder; readOnly keeps its default false, so createCredentials on this
		// object would store.
		active = false;
    }
    /**
     * Direct connection for stored credentials at this priority; readOnly makes createCredentials
     * do nothing.
     */
    public ECCConnection(int priority) {
    	active = true;
    	this.priority = priority;
    	connectionType = DIRECT_CONNECTION;
    	readOnly = true;
    }

    //
    // Read-only connections do not store credentials
    //
    private boolean readOnly;
    public boolean isReadOnly(){
    	return readOnly;
    }
    
    //
    // Create a new connection object from configuration properties.
    //
    public ECCConnection(Dictionary props) {
		// A null dictionary leaves the object inactive with no fields set.
		if (props != null) {
			active = true;
	    	// Direct is tested first; a type value matching neither constant also leaves the
	    	// object inactive.
	    	if (isDirect(props)) {
	    		connectionType = DIRECT_CONNECTION;
	    	} else if (isProxy(props)){
    			connectionType = PROXY_CONNECTION;
	    		proxyServer = (String)props.get("com.ibm.esa.ea.ecc.path.hostname");
	    		// The port may arrive as Integer, String or another object; anything but an
	    		// Integer is parsed from its trimmed text, so " 8080 " gives 8080, while
	    		// non-numeric text throws NumberFormatException out of the constructor.
	    		Object tmpPort = props.get("com.ibm.esa.ea.ecc.port");
	    		if (tmpPort != null) {
	    			if (tmpPort instanceof Integer) {
	    				proxyPort = (Integer)tmpPort;
	    			} else if (tmpPort instanceof String) {
	    				proxyPort=Integer.parseInt(((String) tmpPort).trim());
	    			} else {
	    				proxyPort = Integer.parseInt(tmpPort.toString().trim());
	    			}
	    		}
	    		// User and password are cast to String, so a value of another type throws
	    		// ClassCastException here.
	    		proxyUser = (String)props.get("com.ibm.esa.ea.ecc.user.id");
	    		proxyPassword = (String)props.get("com.ibm.esa.ea.ecc.password");
	    	}  else {
	    		active=false;
	    	}
		} else {
			active = false;
		}
    }

    /**
     * Explicit proxy settings; the object is active and read-only, and passhandle is kept as given
     * in proxyPassword.
     */
    public ECCConnection(String server, Integer port, String user, String  passhandle) {
    	readOnly=true;
    	active = true;
        proxyServer = server;
        proxyPort   = port;
        proxyUser   = user;
        proxyPassword  = passhandle;
        connectionType = PROXY_CONNECTION;         
     }

	public boolean isDirect(Dictionary properties) {
		boolean ret = false;
		
    	String directOrProxy=(String)properties.get("com.ibm.esa.ea.ecc.type.of.path");
    	// Exact, case-sensitive match against the direct-path constant; a missing key returns
    	// false.
    	if (directOrProxy != null && directOrProxy.equals("com.ibm.esa.ea.direct.path")) {
    		ret = true;
    	}
    	
    	return ret;
	}

	public boolean isProxy(Dictionary properties) {
		boolean ret = false;
		
    	String directOrProxy=(String)properties.get("com.ibm.esa.ea.ecc.type.of.path");
    	if (directOrProxy != null && directOrProxy.equals("com.ibm.esa.ea.proxy")) {
    		ret = true;
    	}
    	
    	return ret;
	}

	/**
	 * True only when user and password are both non-blank after trimming; connection type is not
	 * checked.
	 */
	public boolean isAuthRequired() {
		boolean ret = false;
		if (proxyUser != null && proxyPassword != null) {
			if (!proxyUser.trim().equals("") && !proxyPassword.trim().equals("")) {
				ret = true;
			}
		}
		return ret;
	}
	
	public boolean isDirect()
	{
		if (!active) {
			return false;
		}
		if ( connectionType == DIRECT_CONNECTION) {
			return true;
		}
		return false;
	}
	
	public boolean isProxy()
	{
		if (!active){
			return false;
		}
		if ( connectionType == PROXY_CONNECTION) {
			return true;
		}
		return false;
	}

	/**
	 * A proxy also needs a non-blank server; a direct connection is active on the flag alone.
	 */
	public boolean isActive() {
		boolean ret = active;
		if (active) {
			if (isProxy()) {
				if (getProxyServer() == null || getProxyServer().trim().equals("")) {
					ret = false;
				}
			} // not too worried about checking requirements for direct connection
		}
		return ret;
	}
	
	public boolean removeProxyPath() {
		return removeProxyPath;
	}
	
	public void setRemoveProxyPath(boolean val) {
		removeProxyPath = val;
	}

	public boolean removeDirectPath() {
		return removeDirectPath;
	}
	
	public void setRemoveDirectPath(boolean val) {
		removeDirectPath = val;
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}
	
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public void setRemoveAuth(boolean val) {
		removeAuth = val;
	}
	
	public boolean removeAuth() {
		return removeAuth;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

    /**
     * Stores only when not read-only, under the key for the current priority, so changing priority
     * later moves where the password is looked up.
     */
    public void createCredentials() throws ECCException{
    	if (!readOnly) {
    		DefaultPlatformExtension dpe = new DefaultPlatformExtension();
    		dpe.storeSecurely(proxyPassword,PROXY_PWD_KEY+getPriority());
    	}
    }
    
    public void removeCredntials(){
    	DefaultPlatformExtension dpe = new DefaultPlatformExtension();
    	// Deletion needs the handle property for this priority in the config file and a non-empty
    	// stored value; readOnly is not consulted, and failures are logged, not thrown.
    	if(ProxyConfigUtil.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_"+getPriority())!=null){	
    		try {
				String pwd = dpe.retrieveSecurely(PROXY_PWD_KEY+getPriority());
				if(pwd!=null && pwd.length()>0)
					dpe.deleteSecurely(PROXY_PWD_KEY+getPriority());
			} catch (ECCException e) {
				logger.error("failed to remove credentials", e);
			}    		
    	}
    }
}
