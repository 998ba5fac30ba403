/*
 * Tests how the service proxy's settings are saved to eccConnect.properties under a temporary
 * Config root, through ServiceProxyManager's shared instance and a ServiceProxyConfiguration built
 * on a mocked BundleContext. write() replaces the whole file with the given entries, and saved()
 * reads it back. The manager instance keeps its settings between calls, so later calls within a
 * test build on earlier ones. The last two tests run child processes through ProcessThread.
 */
package com.ibm.esa.ecc.proxy.serviceproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ibm.ecc.common.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class ServiceProxyConfigurationTest {

	@TempDir
	File root;

	File file;

	@BeforeEach
	void setUp() throws Exception {
		Config.setRootDataDirectory(root);
		file = new File(root, "eccConnect.properties");
	}

	/**
	 * Entries alternate key and value, and the file is overwritten rather than merged.
	 */
	void write(String... entries) throws Exception {
		Properties saved = new Properties();
		for (int i = 0; i < entries.length; i += 2) {
			saved.put(entries[i], entries[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			saved.store(out, null);
		}
	}

	Properties saved() throws Exception {
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			saved.load(in);
		}
		return saved;
	}

	/** Saves the entries as the service proxy's settings; without path.allowed it stays stopped. */
	static void setProperties(String... entries) {
		Hashtable<String, String> props = new Hashtable<>();
		for (int i = 0; i < entries.length; i += 2) {
			props.put(entries[i], entries[i + 1]);
		}
		ServiceProxyManager.getInstance().setProperties(props);
	}

	@Test
	void fourEntriesOrFewerRemoveTheServiceProxyState() throws Exception {
		// Nine entries are seeded; only DIRECT_LAN_CONNECT_PRIORITY has no LOCAL_HTTP_PROXY
		// prefix, and only it may survive DELETE_CREDENTIALS.
		write("DIRECT_LAN_CONNECT_PRIORITY", "10",
				"LOCAL_HTTP_PROXY_SERVICES_ALLOWED", "NO",
				"LOCAL_HTTP_PROXY_SERVICES_ENABLED", "NO",
				"LOCAL_HTTP_PROXY_PORT", "5026",
				"LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED", "NO",
				"LOCAL_HTTP_PROXY_DEBUG", "NO",
				"LOCAL_HTTP_PROXY_CONFIGURED", "YES",
				"LOCAL_HTTP_PROXY_IP_ADDRESS_1", "*ALL",
				"LOCAL_HTTP_PROXY_IP_COUNT", "1");
		BundleContext context = mock(BundleContext.class);
		when(context.registerService(anyString(), any(), any())).thenReturn((ServiceRegistration) mock(ServiceRegistration.class));

		Hashtable<String, String> props = new Hashtable<>();
		props.put("service.pid", "com.ibm.esa.ea.ServiceProxy");
		props.put("DELETE_CREDENTIALS", "true");
		new ServiceProxyConfiguration(context).updated(props);

		Properties left = saved();
		assertEquals(1, left.size());
		assertEquals("10", left.get("DIRECT_LAN_CONNECT_PRIORITY"));
	}

	@Test
	void allAddressesWithoutAnAuthenticationSettingNeedNoAuthentication() throws Exception {
		// all.ips set to true must win over the given interface, saving *ALL. With no auth.req
		// given, authentication is saved as NO.
		setProperties("com.ibm.esa.ea.ecc.proxy.all.ips", "true", "com.ibm.esa.ea.ecc.proxy.network.interface", "127.0.0.1");

		assertEquals("*ALL", saved().get("LOCAL_HTTP_PROXY_IP_ADDRESS_1"));
		assertEquals("NO", saved().get("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"));
	}

	@Test
	void authenticationSwitchedOffIsSaved() throws Exception {
		setProperties("com.ibm.esa.ea.ecc.auth.req", "true", "com.ibm.esa.ea.ecc.user.id", "bob", "com.ibm.esa.ea.ecc.password", "pw2");
		// The second call sets only auth.req; saving NO shows it replaces the earlier true.
		setProperties("com.ibm.esa.ea.ecc.auth.req", "false");

		assertEquals("NO", saved().get("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"));
	}

	@Test
	void restoredAddressListWithoutAPortIsSavedAgainAsIs() throws Exception {
		// listening on all addresses, as a manager does before its first restore
		setProperties("com.ibm.esa.ea.ecc.proxy.all.ips", "true", "com.ibm.esa.ea.ecc.proxy.network.interface", "127.0.0.1");
		write("LOCAL_HTTP_PROXY_SERVICES_ALLOWED", "NO", "LOCAL_HTTP_PROXY_IP_COUNT", "1", "LOCAL_HTTP_PROXY_IP_ADDRESS_1", "127.0.0.1");

		ServiceProxyManager.getInstance().run();
		setProperties();

		assertEquals("127.0.0.1", saved().get("LOCAL_HTTP_PROXY_IP_ADDRESS_1"));
		assertEquals("5026", saved().get("LOCAL_HTTP_PROXY_PORT"));
	}

	/**
	 * Waits at most 10 s, so the returned thread may still be alive.
	 */
	ProcessThread run(String... cmds) throws Exception {
		ProcessThread thread = new ProcessThread(cmds);
		thread.start();
		thread.join(10000);
		return thread;
	}

	@Test
	void proxyProcessThatWritesMuchOutputRunsToItsEnd() throws Exception {
		// head writes 1,000,000 zero bytes. If ProcessThread did not drain the child's output, the
		// child would block on a full pipe, and the thread would still be alive after the 10 s
		// wait.
		ProcessThread thread = run("head", "-c", "1000000", "/dev/zero");
		boolean blocked = thread.isAlive();
		// Interrupting before the join keeps a stuck thread from outliving the test.
		thread.interrupt();
		thread.join();
		assertFalse(blocked, "the process blocked on its output");
	}

	@Test
	void proxyProcessArgumentWithASpaceStaysOneArgument() throws Exception {
		File made = new File(root, "a b");
		// sh takes the argument after the script as $0, so the file "a b" exists only if the path
		// with its space reached sh as a single argument.
		run("sh", "-c", "echo > \"$0\"", made.getPath());
		assertTrue(made.exists());
	}
}
