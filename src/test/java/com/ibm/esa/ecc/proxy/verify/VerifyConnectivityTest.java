/*
 * Runs VerifyConnectivity.testDirectly against a local HTTP server whose URL is put into the
 * system property ecc.connectivity.url before each test and cleared after it. The server answers
 * 404 for /missing and 200 for every other path, so the tests can check that the direct path
 * succeeds, that a proxy on a closed port or a non-numeric port fails, and that an error status or
 * a missing URL gives false.
 */
package com.ibm.esa.ecc.proxy.verify;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VerifyConnectivityTest {

	HttpServer server;

	final VerifyConnectivity tester = new VerifyConnectivity();

	@BeforeEach
	void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, -1);
			exchange.close();
		});
		server.start();
		// The URL ends in "/", which lets errorStatusOrNoTestUrlFails append "missing" to reach
		// the 404 path.
		System.setProperty("ecc.connectivity.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
		System.clearProperty("ecc.connectivity.url");
	}

	static int closedPort() throws Exception {
		// The socket is closed on return, so nothing listens on the returned port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void emptySettingsTestTheDirectPath() {
		assertTrue(tester.testDirectly(new Hashtable<>()));
	}

	@Test
	void proxyOnAClosedPortFails() throws Exception {
		Hashtable<String, String> props = new Hashtable<>();
		props.put("com.ibm.esa.ea.ecc.path.hostname", "127.0.0.1");
		props.put("com.ibm.esa.ea.ecc.port", " " + closedPort() + " ");
		props.put("com.ibm.esa.ea.ecc.user.id", "alice");
		props.put("com.ibm.esa.ea.ecc.password", "s3cret");
		assertFalse(tester.testDirectly(props));
	}

	@Test
	void proxyWithANonNumericPortFails() {
		Hashtable<String, String> props = new Hashtable<>();
		props.put("com.ibm.esa.ea.ecc.path.hostname", "127.0.0.1");
		props.put("com.ibm.esa.ea.ecc.port", "abc");
		assertFalse(tester.testDirectly(props));
	}

	@Test
	void settingsWithoutAPortFallBackToTheDirectTest() {
		Hashtable<String, String> props = new Hashtable<>();
		props.put("com.ibm.esa.ea.ecc.path.hostname", "127.0.0.1");
		// With a hostname but no port, the test expects testDirectly to test the direct path, and
		// the local server answers 200.
		assertTrue(tester.testDirectly(props));
	}

	@Test
	void errorStatusOrNoTestUrlFails() {
		// The URL becomes .../missing, so the server answers 404; after the property is cleared
		// there is no URL at all, and both calls with null settings must give false.
		System.setProperty("ecc.connectivity.url", System.getProperty("ecc.connectivity.url") + "missing");
		assertFalse(tester.testDirectly(null));
		System.clearProperty("ecc.connectivity.url");
		assertFalse(tester.testDirectly(null));
	}
}
