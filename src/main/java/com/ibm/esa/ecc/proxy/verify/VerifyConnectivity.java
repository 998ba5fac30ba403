/*
 * Checks whether this machine can reach the remote service, either directly over the LAN or
 * through a proxy. start registers the object as an OSGi IConnectivityTester service. testPath
 * chooses the kind of test from a stored connection looked up by path name, and testDirectly
 * chooses it from a property dictionary. Both delegate to testDirect or the testProxy overloads,
 * which call ConnectivityService. A test passes when no ECCException escapes; failures are logged
 * at INFO and returned as false instead of thrown.
 */
package com.ibm.esa.ecc.proxy.verify;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.esa.connectivity.IConnectivityTester;
import com.ibm.esa.ecc.proxy.Activator;
import com.ibm.esa.ecc.proxy.client.ECCConfigurator;
import com.ibm.esa.ecc.proxy.client.ECCConnection;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class VerifyConnectivity implements IConnectivityTester {


	/* (non-Javadoc)
	 * @see com.ibm.esa.connectivity.IConnectivityTester#testPath(java.lang.String)
	 */
	public boolean testPath(String path)
	{

		boolean ret = false;
		final ECCConfigurator config = Activator.getConfig();
		// for given path
		final ECCConnection connection = config.getConnection(path);
		// A path with no stored connection, or with a connection that is neither direct nor proxy,
		// returns false without running any test.
		if(connection!=null) {
			// isDirect is checked first, so a connection reporting both types is tested as direct.
			if (connection.isDirect()) {
				try{
					testDirect();
					ret = true;
				}catch (final ECCException e) {
					logger.log(Level.INFO,"Testing direct connection Failed ",e);
				}
			} else if (connection.isProxy()) {
				try{
					testProxy(connection);
					ret = true;
				}catch (final ECCException e) {
					logger.log(Level.INFO,"---> Failed ",e);
				}
			} else{
				logger.info("---->  Invalid Type ... path->"+path+" & connection "+connection);
			}

		}else{
			logger.info("----> NO ECC COnnection object... Skipping tests now..");
		}

		return ret;
	}

	private void testProxy(final ECCConnection connection) throws ECCException {
		// The guard avoids building the message unless FINEST is enabled. The password is always
		// printed as ****.
		if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST,"----> TEST PROXY METHOD()-> ps->"+connection.getProxyServer() +"->"
				+connection.getProxyPort()+"=>"
				+connection.getProxyUser()+"=>****"
				);
		testProxy(connection.getProxyServer(), connection.getProxyPort(), connection.getProxyUser(), connection.getProxyPassword());
	}

	private void testProxy(final String proxyServer, final Integer proxyPort,
			final String proxyUser, final String proxyPassword) throws ECCException {
		if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST,"----> TEST PROXY METHOD()-> ps->"+proxyServer +"->"
				+proxyPort+"=>"
				+proxyUser+"=>****"
				);
		// This call returns normally on success. Any failure arrives as an ECCException, which the
		// public methods turn into false.
		ConnectivityService.testProxyConnection(proxyServer, proxyPort, proxyUser, proxyPassword);
	}

	private void testDirect() throws ECCException {
		ConnectivityService.testLANConnection();
	}

	private File getEccRoot() {
		return Config.getRootDataDirectory();
	}

	private static Logger logger = Logger.getLogger(VerifyConnectivity.class.getName());
	public void start(BundleContext context) {
		// The PID and description let consumers find this tester in the service registry. start
		// must have run before anyone can look it up.
		Dictionary<String, String> props = new Hashtable<String, String>();
		props.put(Constants.SERVICE_PID, "com.ibm.esa.connectivity.IConnectivityTester");
		props.put(Constants.SERVICE_DESCRIPTION, "IBM ESA ECC Connectivity Tester");
		context.registerService(IConnectivityTester.class.getName(), this, props);

	}

	/* (non-Javadoc)
	 * @see com.ibm.esa.connectivity.IConnectivityTester#testDirectly(java.util.Dictionary)
	 */
	@SuppressWarnings("unchecked")
	public boolean testDirectly(Dictionary props)
	{

		boolean ret = false;
		// A null or empty dictionary means there are no proxy settings, so the direct LAN test
		// runs.
		if (props == null  || props.size()==0) {
			try {
				testDirect();
				ret = true;
			}
			catch (ECCException e) {
				logger.log(Level.INFO,"-Direct Connection Verification Failed ", e);
			}
		} else {
			final String proxyServer = (String) props
					.get("com.ibm.esa.ea.ecc.path.hostname");
			final String port = (String) props.get("com.ibm.esa.ea.ecc.port");
			final String proxyUser = (String) props
					.get("com.ibm.esa.ea.ecc.user.id");
			final String proxyPassword = (String) props
					.get("com.ibm.esa.ea.ecc.password");

			// A proxy test needs both host and port to be present and non-blank, or it falls back
			// to the direct test. User and password may be null and are passed through unchanged.
			if (proxyServer == null || port == null || proxyServer.trim().equals("") || port.trim().equals("")) {
				try {
					testDirect();
					ret = true;
				}
				catch (ECCException e) {
					logger.log(Level.INFO,"*Direct Connection Verification Failed", e);
				}
			} else {
				try {
					// The port is trimmed before parsing, so " 8080 " becomes 8080. A value like
					// "80a" throws NumberFormatException, which is caught together with
					// ECCException and yields false.
					final Integer proxyPort = Integer.parseInt(port.trim());
					testProxy(proxyServer, proxyPort, proxyUser, proxyPassword);
					ret = true;
				}
				catch (ECCException | NumberFormatException e) {
					logger.log(Level.INFO,"Proxy Connection Verification Failed ", e);
				}
			}
		}
		return ret;
	}
}
