package com.ibm.esa.ecc.proxy.serviceproxy;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.ecc.proxy.Activator;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * This class manages the state of the Service Proxy
 * 
 */

public class ServiceProxyManager {

	/** Keys under which the service proxy state is stored in eccConnect.properties */
	private static String PROXY_ALLOWED ="LOCAL_HTTP_PROXY_SERVICES_ALLOWED";
	private static String PROXY_ENABLED ="LOCAL_HTTP_PROXY_SERVICES_ENABLED";
	private static String PROXY_PORT ="LOCAL_HTTP_PROXY_PORT";
	private static String PROXY_AUTH_REQ="LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED";
	private static String PROXY_USERID="LOCAL_HTTP_PROXY_USERID_1";
	private static String PROXY_PWD_HANDLE="LOCAL_HTTP_PROXY_PASSWORD_HANDLE_1";
	private static String PROXY_DEBUG="LOCAL_HTTP_PROXY_DEBUG";
	private static String PROXY_CONFIGURED="LOCAL_HTTP_PROXY_CONFIGURED";
	/**
	 * Prefix of numbered entries, which run from 1 up to the value stored under PROXY_IPCOUNT.
	 */
	private static String PROXY_IPADDR="LOCAL_HTTP_PROXY_IP_ADDRESS_";
	private static String PROXY_IPCOUNT="LOCAL_HTTP_PROXY_IP_COUNT";
	private static String PROXY_PWD_KEY="PROXY_PWD_KEY";
	
	/** if IP address are associated with all network interface */
	private static String ALL= "*ALL";
	/** if the service proxy is allowed to start  */
	private boolean allowed = false;
	/** if IP address are associated with all network interface */
	private boolean ivAll = true;
	/** String array of IP addresses*/
	private String[] ivIPAddresses = null;
	/** number of IP addresses */
	private int ivIPCount = 0;
	/** port number for the service proxy*/
	private int ivPort = 5026;
	/** Proxy needs authentication */
	private boolean ivAuthRequired = false;
	/** userID of the proxy */
	private String ivUserid = "";
	/** password of the proxy */
	private String ivPassword = "";
	/** debug mode for proxy */
	private boolean ivDebug = false;
	/**Service Proxy is configured */
	private boolean ivConfigured = false;
	
	
	
    private static Log logger = LogFactory.getLog(
        ServiceProxyManager.class.getName());		
    
    private static DefaultPlatformExtension pExt = null;
    
    
    /**
     * private constructor for the class
     */
    private ServiceProxyManager(){
    	pExt = new DefaultPlatformExtension();
    }

    /*
     * Initialize a single instance of ServiceProxyManager in order to restart SP process.
     */
    private static ServiceProxyManager spmInstance = null;



    /**
     * 
     * Singleton method. To get the reference of SericeProxyManager.
     * @return ServiceProxyManager
     */
    public static ServiceProxyManager getInstance(){
    	// Created on first use. Every caller then shares this one instance and its state.
    	if(spmInstance==null) {
    		spmInstance = new ServiceProxyManager();
    	}
    
    
    return spmInstance;
    }
	/**
	 * Reloads the saved state, which also starts the proxy when it was allowed.
	 */
	public void run() {
		restoreState();
		
	}
    
	public  synchronized void start(){
		logger.debug("SPManager ====> start()");
		// Polls every 5 seconds until ECC has set its root data directory. Interrupts are ignored,
		// so the wait goes on. The monitor is held throughout, so the other synchronized methods
		// wait too.
		while (!Config.isSetRootDataDirectorySuccessful()) {
			logger.debug("Waiting for ECC to be configured");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				// ignore
			}
		}
		ServiceProxy.start();
	}
	
	/** 
	 * Shut down the ServiceProxy process. If the service proxy is not running,
	 * does nothing 
	 */
	public synchronized void stop() {
		ServiceProxy.stop();
	}
	
	/** 
	 * Shut down the ServiceProxy process and restart. If the service proxy is not running,
	 * does nothing 
	 */
	public synchronized void restart() {
		// stop joins the old launcher thread first. Otherwise isRunning would still report true
		// and start would do nothing.
		ServiceProxy.stop();
		ServiceProxy.start();
	}

	
	/**
	 * The service proxy instance is active or not
	 * @return  true is active else false.
	 */
	public synchronized boolean isActive(){
			return ServiceProxy.isRunning();
	}
	
	
	/**
	 * Check for if the service proxy is allowed to start
	 */
	public synchronized boolean isAllowed(){
			return allowed;
	}
	
	/**
	 * Set if the service proxy is allowed to start
	 * @param allow
	 */
	private void setAllowed(boolean allow){
		allowed = allow;
	}
	
	/**
	 * Check for the IP addresses of the network interface
	 */
	public synchronized boolean isAllIPAddresses(){
			return ivAll;
	}
	
	
	/**
	 * Returns IP addresses associated with the network interfaces
	 */
	public synchronized String[] getIPAddress(){
		return ivIPAddresses;
	}
	
	
	/**
	 * Sets the IP addresses for the network interface
	 * @param all
	 * @param ipAddresses
	 */
	private void setIPAddress(boolean all,String[] ipAddresses ){

		// Old numbered entries are removed from the file before the new list replaces them, so a
		// shorter list leaves none of the previous addresses behind.
		clear_old_ipaddrs();

		ivAll = all;
		ivIPAddresses = ipAddresses;
		// With all set, the count is 1, matching the single *ALL entry that saveState writes under
		// index 1.
		if (ivAll){
			ivIPCount =1;
		}else{
			ivIPCount = ipAddresses.length;
		}
	}	
	
	/** 
	 * Get the port for the service proxy
	 * @return
	 */
	public synchronized int getPort(){
		return ivPort;
	}
	
	
	/** 
	 * Set the port for the service proxy
	 * @return
	 */
	private synchronized void setPort(int port){
		ivPort = port;
	}
	
	/**  Check for the authentication required
	 * 
	 */
	public synchronized boolean isAuthRequired(){
		return ivAuthRequired;
	}
	
	/** Set if the proxy needs authentication
	 * 
	 */
	private void setAuthRequired(boolean authRequired){
		ivAuthRequired = authRequired;
	}
	
	/** 
	 * Get the UserID required to connect to the proxy
	 * @return
	 */
	public synchronized String getUserid(){
		return ivUserid;
	}
	
	/** 
	 * Set the UserID required to connect to the proxy
	 * @return
	 */
	private void setUserid(String userid){
		ivUserid = userid;
	}
	
	/** 
	 * Get the password required to connect to proxy
	 * @return
	 */
	public synchronized String getPassword(){
		return ivPassword;
	}
	
	/** 
	 * Set the password required to connect to proxy
	 * @return
	 */
	private void setPassword(String password){
		ivPassword = password;
	}
	
	/**
	 * Get the debug mode for the proxy
	 * @return 
	 */
	public synchronized boolean getDebug(){
		return ivDebug;
	}
	
	/**
	 * Set the debug mode for the proxy
	 * @return
	 */
	private void setDebug(boolean b){
		ivDebug = b;
	}
	
	/** check for Service Proxy to be configured
	 * @return
	 */
	public synchronized boolean isConfigured() {
		return ivConfigured;
	}
	
	/**
	 * Set if Service Proxy has been configured
	 * @param configured
	 */
	private void setConfigure(boolean configured) {
		ivConfigured = configured;
	}



 	/**
 	 * Collects every address of every interface, so two interfaces with one IPv4 and one IPv6
 	 * address each give four entries. A SocketException is rethrown as UnknownHostException.
 	 */
 	public synchronized InetAddress[] getNetworkInterfaces() throws UnknownHostException {
 		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
 		Enumeration<NetworkInterface> interfaces = null;
 		try {
 			interfaces = NetworkInterface.getNetworkInterfaces();
 		} catch (SocketException ex) {
 			throw new UnknownHostException(
 					"Cannot detect Network Interfaces: " + ex
 			);	
 		}
 		while (interfaces.hasMoreElements()) {
 			NetworkInterface ni = interfaces.nextElement();
 			Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
 			while (inetAddresses.hasMoreElements()) {
 				addresses.add(inetAddresses.nextElement());
 			}
 		}
 		InetAddress[] iAddresses = new InetAddress[addresses.size()];
 		for (int i = 0; i < iAddresses.length; i++) {
 			iAddresses[i] = addresses.get(i);
 		}
 		return iAddresses;
 	}
	

	
	
	/**
	 * Helper function to initialize variables state
	 * @param state : "YES" | "NO"
	 * @return : true | false
	 * 
	 */
	private boolean yes_no_helper(String state) {
		// Only exactly "YES" gives true. Null, "yes" or any other value gives false.
		if (state != null) {
			if (state.equals("YES") ) {
				return true;
			}
			else
				return false;
		}
		return false;
	}
	
	
	/**
	 * 
	 * 
	 * Cleanup LOCAL_HTTP_PROXY_IP_ADDRESS_n addrs previously set.  This
	 * prevents the accumulation of obsolete IP addresses from the prior
	 * invocation of the proxy configuration.
	 *
	 */
	private void clear_old_ipaddrs() {
		String ipCount;
		Config config = new Config();
   		// Load, change and store happen under Config.SYNCOBJ, and unlock runs in finally, so it
   		// follows even a failed load or store.
   		synchronized (Config.SYNCOBJ) {
   			try {
				config.load("eccConnect.properties", true);
				ipCount = config.getProperty(PROXY_IPCOUNT);
	        	if (ipCount != null) {
	        		// For example, a count of 3 removes entries _1, _2 and _3.
	        		int cnt = Integer.parseInt(ipCount);
	        		for(int i = 1; i <= cnt; i++) {
	        			config.removeProperty(PROXY_IPADDR + i);
	        		}
	        	}
       			config.store(true);
     		}catch(ECCException e){
       			logger.fatal("Service Proxy clear_old_ipaddrs() "+e.getMessage(),e);
   
     		}finally{
	    		config.unlock();
	    	}
   		}
	}

	
	/**
	 * 
	 * 
	 * Save the state of the data to Config
	 *
	 */
	private synchronized void saveState(){
	        Config config = new Config();	          
       		synchronized (Config.SYNCOBJ) {
              	try{

       				config.load("eccConnect.properties", true);

       				// Allowed and enabled are always written together with the same value.
       				if (allowed){
       					config.setProperty(PROXY_ALLOWED, "YES");
               			config.setProperty(PROXY_ENABLED, "YES");
    				}
       				else {
       					config.setProperty(PROXY_ALLOWED, "NO");
               			config.setProperty(PROXY_ENABLED, "NO");
               		}
       				config.setProperty(PROXY_PORT, String.valueOf(ivPort));
       				if (ivAuthRequired) {
       					config.setProperty(PROXY_AUTH_REQ, "YES");
       					if (ivUserid != null )
       						config.setProperty(PROXY_USERID, ivUserid);
       					if (ivPassword != null) {
       						// store only a handle in eccConnect.properties, the password goes to secure storage
       						config.setProperty(PROXY_PWD_HANDLE, PROXY_PWD_KEY);
       						pExt.storeSecurely(ivPassword, PROXY_PWD_KEY);
       					}
       				} else {
       					config.setProperty(PROXY_AUTH_REQ, "NO");
       					// Without authentication, saved credentials are wiped only when a handle
       					// exists, a non-empty password is in secure storage and DELETE_CREDENTIALS
       					// is "true" for the pid. Otherwise they are kept.
       					if (config.getProperty(PROXY_PWD_HANDLE) != null) {
							String pwd = pExt.retrieveSecurely(PROXY_PWD_KEY);
							if(pwd!=null && pwd.length()>0){
								// try obtain delete credentials flag
								Dictionary d=null;
								if (Activator.getDefault() != null){
									d = Activator.getDefault().getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");
								}
								if(d!=null){
									if(Boolean.parseBoolean((String)d.get(Activator.DELETE_CREDENTIALS))){
										pExt.deleteSecurely(PROXY_PWD_KEY);
										// remove current credentials map
										config.removeProperty(PROXY_PWD_HANDLE);
										config.removeProperty(PROXY_USERID);
										config.setProperty(PROXY_AUTH_REQ, "NO");
									}
								}
							}
       					}
       				}
       				if (ivDebug){
       					config.setProperty(PROXY_DEBUG, "YES");
       				}	
       				else{
       					config.setProperty(PROXY_DEBUG, "NO");
       				}	
       				if (ivConfigured){
       					config.setProperty(PROXY_CONFIGURED, "YES");
       				}
       				else {
       					config.setProperty(PROXY_CONFIGURED, "NO");
       				}	
       					
       				// Writes entries _1.._n and the count n, so two addresses give _1, _2 and
       				// count 2. With all set, _1 holds *ALL and the count is 1.
       				if (!ivAll){
       					for(int i=0; i< ivIPCount; i++){
       						config.setProperty(PROXY_IPADDR +(i+1), ivIPAddresses[i]);       					
       					}
       					config.setProperty(PROXY_IPCOUNT, String.valueOf(ivIPCount));
       				}else {
       					config.setProperty(PROXY_IPADDR +"1", ALL);
       					config.setProperty(PROXY_IPCOUNT, String.valueOf(ivIPCount));
       				}	
       				
       				config.store(true);
       			}catch(ECCException e){
       				logger.fatal("Service Proxy saveState() "+e.getMessage(),e);

         		}finally{
	    			config.unlock();
	    		}
       		} 	                 
	} 	
	
	
	/**
	 * Restore the state after a restart of the engine
	 */
	public void restoreState(){
		
    Config config = new Config();
		try{			
			// Nothing is stored back here; the file is only read.
			config.load("eccConnect.properties",false);
			allowed   = yes_no_helper(config.getProperty(PROXY_ALLOWED));
			ivDebug   = yes_no_helper(config.getProperty(PROXY_DEBUG));
			ivConfigured = yes_no_helper(config.getProperty(PROXY_CONFIGURED));
			if (config.getProperty(PROXY_PORT) != null){
				ivPort = Integer.parseInt(config.getProperty(PROXY_PORT));
			}
			ivAuthRequired = yes_no_helper(config.getProperty(PROXY_AUTH_REQ));
			if (ivAuthRequired){
				ivUserid = config.getProperty(PROXY_USERID);
				// The password comes from secure storage under its fixed key, not from the file.
				ivPassword = pExt.retrieveSecurely(PROXY_PWD_KEY);
			}
			
			if (config.getProperty(PROXY_IPCOUNT)!= null){
				ivIPCount = Integer.parseInt(config.getProperty(PROXY_IPCOUNT));
			}
			// Any first entry other than *ALL (case-insensitive), or no first entry, is read as an
			// explicit list of ivIPCount addresses.
			if((config.getProperty(PROXY_IPADDR +"1")== null) || 
					(!config.getProperty(PROXY_IPADDR +"1").equalsIgnoreCase(ALL))) {
				ivAll = false;
				ivIPAddresses = new String[ivIPCount];
				
				for(int i=0; i< ivIPCount; i++){
					ivIPAddresses[i] = config.getProperty(PROXY_IPADDR + (i+1));					
				}
			}else {
				ivAll = true;
			}
			
			// On AIX the proxy is never started at restore, even when allowed.
			String ops= System.getProperty("os.name");
			if (!ops.equals("AIX")){
				if (allowed){
					start();
				}  		   
	        }
			
       		} catch(ECCException e){
      			logger.fatal("Service Proxy restoreState() "+e.getMessage(),e);
      		}
		
	}
	
	/**
	 * delete the state of the Service Proxy. Kill the Service Proxy JVM
	 */
	public void deleteState(){
	        Config config = new Config();	          
       		synchronized (Config.SYNCOBJ) {
	       		try{
	       			
	       		
		        // try obtain delete credentials flag
		       	Dictionary d=null;
				// The flag is read before the file is loaded. Credentials in secure storage are
				// deleted only when DELETE_CREDENTIALS is "true".
				if (Activator.getDefault() != null){
					d = Activator.getDefault().getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");
				}
       			config.load("eccConnect.properties",true);
       			config.removeProperty(PROXY_ALLOWED);
       			config.removeProperty(PROXY_ENABLED);
       			config.removeProperty(PROXY_PORT);
       			config.removeProperty(PROXY_AUTH_REQ);
       			 // Which keys are removed depends on the in-memory flags, so they must match what
       			 // saveState last wrote.
       			 if (ivAuthRequired){
       				if (ivUserid != null )
       					config.removeProperty(PROXY_USERID);
       				if (ivPassword != null) {
       					if(d!=null){
       						if(Boolean.parseBoolean((String)d.get(Activator.DELETE_CREDENTIALS))){
       							pExt.deleteSecurely(PROXY_PWD_KEY);
       							config.removeProperty(PROXY_PWD_HANDLE);
       						}
       					}
       				}
       			} else {
       				if (config.getProperty(PROXY_USERID) != null) {
       					config.removeProperty(PROXY_USERID);
       				}
       				if (config.getProperty(PROXY_PWD_HANDLE) != null) {
       					if(d!=null){
	       					if(Boolean.parseBoolean((String)d.get(Activator.DELETE_CREDENTIALS))){
	       						pExt.deleteSecurely(PROXY_PWD_KEY);
								config.removeProperty(PROXY_PWD_HANDLE);
	       					}
       					}
       				}
       			}
       			config.removeProperty(PROXY_DEBUG);
				config.removeProperty(PROXY_CONFIGURED);
       			
       			if (!ivAll){
       				for(int i=0; i< ivIPCount; i++){
       					config.removeProperty(PROXY_IPADDR +(i+1));
       				}
       				config.removeProperty(PROXY_IPCOUNT);
       			}else {
       				config.removeProperty(PROXY_IPADDR +"1");
       				config.removeProperty(PROXY_IPCOUNT);
       			}	
       			
       			config.store(true);
       		} catch(ECCException e){
     			logger.fatal("Service Proxy deleteState() "+e.getMessage(),e);
     		} 	finally{
	    		config.unlock();
	    	}               		
       	}
        // Called after SYNCOBJ is released, so stopping the proxy does not hold the config lock.
        stop();
	} 	
	
	
	/**
	 * Set up the properties for service proxy
	 * @param properties
	 * 
	 */
	public void setProperties(Dictionary properties){
		boolean booleanValue;
		String text;
		Object value;
		
		// Only "true", in any case, gives true. Null or any other text gives false.
		text = (String) properties.get("com.ibm.esa.ea.ecc.path.allowed");
		setAllowed( Boolean.parseBoolean( text ) );
		
		text = (String) properties.get("com.ibm.esa.ea.ecc.proxy.all.ips");
		booleanValue = Boolean.parseBoolean(text);
		
		text = (String) properties.get("com.ibm.esa.ea.ecc.proxy.network.interface");
		if (text != null){
			String[] ipsAddresses = text.split(";");
			setIPAddress(booleanValue, ipsAddresses);
		}
		
		value = properties.get("com.ibm.esa.ea.ecc.port");
		// The port may arrive as a String or an Integer. Any other type, or none, keeps the
		// current port, and a non-numeric string throws NumberFormatException.
		if ( value instanceof String ) {
			text = (String)value;
			int port = Integer.parseInt(text);
			setPort (port);
		}
		else if (value instanceof Integer) {
			int port =((Integer)value).intValue();
			setPort (port);
		}
		
		value = properties.get("com.ibm.esa.ea.ecc.auth.req");
		// Without an auth.req entry no authentication is required.
		booleanValue = false;
		if ( value instanceof String ){
			text = (String)value;
			booleanValue = Boolean.parseBoolean(text);
		}
		else if (value instanceof Boolean) {
			booleanValue = ((Boolean)value).booleanValue();
		}
		setAuthRequired(booleanValue);
		
		// User id and password are updated only when authentication is required. Otherwise the
		// previous values stay in memory.
		if (booleanValue){
			text = (String) properties.get("com.ibm.esa.ea.ecc.user.id");
			setUserid(text);
			
		    text = (String) properties.get("com.ibm.esa.ea.ecc.password");
		    setPassword(text);
		    
		}
		
		text = (String) properties.get("com.ibm.esa.ea.ecc.proxy.debug");
		setDebug( Boolean.parseBoolean( text ) );
		
		value = properties.get("com.ibm.esa.ea.ecc.proxy.configured");
		if (value instanceof String) {
			text = (String) value;
			booleanValue = Boolean.parseBoolean(text);
			setConfigure(booleanValue);
		}
		else if (value instanceof Boolean) {
			booleanValue = ((Boolean)value).booleanValue();
			setConfigure(booleanValue);
		}
		
		// State is persisted before the proxy is restarted or stopped.
		saveState(); 
		if (isAllowed()){
			System.out.println( "Proxy service enabled. Starting Proxy");
			// restart blocks until ECC's root data directory is set.
			restart();
		}
		else {
			System.out.println( "Proxy service disabled. Stopping proxy now.");
			stop();
		}	
	}

}
