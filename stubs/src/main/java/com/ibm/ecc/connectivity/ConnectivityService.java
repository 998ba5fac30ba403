package com.ibm.ecc.connectivity;

import com.ibm.ecc.common.ECCException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the connectivity library's connectivity test: a real HTTP GET of the URL that the
 * Java system property ecc.connectivity.url names, directly or through an HTTP proxy.
 */
public class ConnectivityService {

	public static final String URL_PROPERTY = "ecc.connectivity.url";

	private static final int TIMEOUT = 10000;

	public static void testLANConnection() throws ECCException {
		test(Proxy.NO_PROXY, null, null);
	}

	public static void testProxyConnection(String host, Integer port, String user, String password) throws ECCException {
		test(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)), user, password);
	}

	private static void test(Proxy proxy, String user, String password) throws ECCException {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null) {
			throw new ECCException("No test URL: the system property " + URL_PROPERTY + " is not set");
		}
		int status;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (user != null) {
				String credentials = user + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			status = conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			throw new ECCException("Cannot reach " + url, e);
		}
		if (status >= 400) {
			throw new ECCException("HTTP status " + status + " from " + url);
		}
	}
}
