/*
 * Tests ECCConfigurator in-process against a mocked BundleContext. The mock stores each registered
 * ManagedService under its service.pid, and configure() calls updated() on it as Configuration
 * Admin would. Config's root directory points at a temporary folder, so the saved
 * eccConnect.properties and the secure eccSecure.properties are written there and read back by
 * saved() and secret(). The tests check which keys a path produces (the secondary path's keys end
 * in _20), how keys and secrets are removed on deletion or a switch to direct, and how saved keys
 * are loaded at start.
 */
package com.ibm.esa.ecc.proxy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

class ECCConfiguratorTest {

	@TempDir
	File root;

	/** The managed services that the configurator registers, by service.pid */
	final Map<Object, ManagedService> services = new HashMap<>();

	ECCConfigurator configurator;

	@BeforeEach
	void setUp() throws Exception {
		// The root is set before the configurator is built, because the configurator reads and
		// writes under it from construction on.
		Config.setRootDataDirectory(root);
		configurator = start();
	}

	/**
	 * Each call registers into the same services map, so a later start() replaces the entries with
	 * the new configurator's services. registerService's argument 1 is the service and argument 2
	 * its properties.
	 */
	ECCConfigurator start() {
		BundleContext context = mock(BundleContext.class);
		doAnswer(call -> {
			services.put(call.<Dictionary<?, ?>> getArgument(2).get("service.pid"), call.getArgument(1));
			return mock(ServiceRegistration.class);
		}).when(context).registerService(anyString(), any(), any());
		return new ECCConfigurator(context);
	}

	static Hashtable<String, Object> proxy(String user, String password) {
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("service.pid", "com.ibm.esa.ea.SecondaryConnection");
		props.put("com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.proxy");
		props.put("com.ibm.esa.ea.ecc.path.hostname", "proxy.example");
		props.put("com.ibm.esa.ea.ecc.port", "3128");
		props.put("com.ibm.esa.ea.ecc.user.id", user);
		props.put("com.ibm.esa.ea.ecc.password", password);
		return props;
	}

	/**
	 * A null props is how a deleted configuration reaches a ManagedService. A pid that was never
	 * registered gives a NullPointerException here.
	 */
	void configure(String pid, Hashtable<String, Object> props) throws Exception {
		services.get(pid).updated(props);
	}

	Properties saved() throws Exception {
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(root, "eccConnect.properties"))) {
			saved.load(in);
		}
		return saved;
	}

	String secret(String key) throws Exception {
		// Reads eccSecure.properties under the same Config root that the configurator writes to.
		return new DefaultPlatformExtension().retrieveSecurely(key);
	}

	@Test
	void proxyPathIsSavedWithItsPasswordInSecureStorageOnly() throws Exception {
		configure("com.ibm.esa.ea.SecondaryConnection", proxy("alice", "s3cret"));

		Properties saved = saved();
		assertEquals("proxy.example", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_20"));
		assertEquals("3128", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_20"));
		assertEquals("20", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_20"));
		assertEquals("alice", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_20"));
		assertEquals("PROXY_PWD_KEY_20", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_20"));
		assertEquals("YES", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED"));
		assertFalse(saved.containsValue("s3cret"));
		assertTrue(saved.keySet().stream().noneMatch(key -> key.toString().startsWith("com.ibm.esa.ea")));
		assertEquals("s3cret", secret("PROXY_PWD_KEY_20"));
	}

	@Test
	void configurationDeliveredWhileThePathsRegisterIsApplied() throws Exception {
		// Copy-on-write lists because the delivery threads add to them while the test thread reads
		// them.
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		List<Thread> deliveries = new CopyOnWriteArrayList<>();
		ServiceRegistration<?> registration = mock(ServiceRegistration.class);
		BundleContext context = mock(BundleContext.class);
		doAnswer(call -> {
			ManagedService service = call.getArgument(1);
			// Each registration starts a thread that delivers a null configuration while the
			// constructor is still registering. The answer waits at most 200 ms for it, so the
			// delivery can overlap the later registrations.
			Thread delivery = new Thread(() -> {
				try {
					service.updated(null);
				} catch (Throwable t) {
					failures.add(t);
				}
			});
			deliveries.add(delivery);
			delivery.start();
			delivery.join(200);
			return registration;
		}).when(context).registerService(anyString(), any(), any());
		new ECCConfigurator(context);
		for (Thread delivery : deliveries) {
			delivery.join();
		}

		assertEquals(List.of(), failures);
		// The same registration mock is returned for every registration, so this counts
		// setProperties calls across all of them.
		verify(registration, times(3)).setProperties(any());
		assertEquals("10", saved().get("DIRECT_LAN_CONNECT_PRIORITY"));
	}

	@Test
	void deletedPrimaryConfigurationPutsBackTheDirectDefaults() throws Exception {
		// Deleting the primary path's configuration must fall back to a direct path with priority
		// 10 and the customer proxy disallowed.
		configure("com.ibm.esa.ea.PrimaryConnection", null);

		Properties saved = saved();
		assertEquals("10", saved.get("DIRECT_LAN_CONNECT_PRIORITY"));
		assertEquals("YES", saved.get("DIRECT_LAN_CONNECT_ALLOWED"));
		assertEquals("NO", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED"));
		assertTrue(configurator.getConnection("com.ibm.esa.ea.PrimaryConnection").isDirect());
	}

	@Test
	void switchingAPathFromProxyToDirectRemovesItsProxyKeysAndCredentials() throws Exception {
		configure("com.ibm.esa.ea.SecondaryConnection", proxy("alice", "s3cret"));
		Hashtable<String, Object> direct = new Hashtable<>();
		direct.put("service.pid", "com.ibm.esa.ea.SecondaryConnection");
		direct.put("com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.direct.path");
		configure("com.ibm.esa.ea.SecondaryConnection", direct);

		Properties saved = saved();
		// Switching the secondary path to direct puts its priority, 20, in
		// DIRECT_LAN_CONNECT_PRIORITY and drops all of its _20 proxy keys and its secret.
		assertEquals("20", saved.get("DIRECT_LAN_CONNECT_PRIORITY"));
		assertTrue(saved.keySet().stream().noneMatch(key -> key.toString().endsWith("_20")));
		assertNull(secret("PROXY_PWD_KEY_20"));
	}

	@Test
	void deletedSecondaryConfigurationRemovesItsKeys() throws Exception {
		configure("com.ibm.esa.ea.SecondaryConnection", proxy("alice", "s3cret"));
		configure("com.ibm.esa.ea.SecondaryConnection", null);

		assertTrue(saved().keySet().stream().noneMatch(key -> key.toString().endsWith("_20")));
		assertNull(secret("PROXY_PWD_KEY_20"));
		// After deletion the path is still known but inactive, unlike an unknown pid, which gives
		// null.
		assertFalse(configurator.getConnection("com.ibm.esa.ea.SecondaryConnection").isActive());
	}

	@Test
	void proxyWithoutUserNeedsNoCredentials() throws Exception {
		// An empty user means no password handle is saved and nothing is put in secure storage.
		configure("com.ibm.esa.ea.SecondaryConnection", proxy("", ""));

		assertFalse(saved().containsKey("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_20"));
		assertNull(secret("PROXY_PWD_KEY_20"));
	}

	@Test
	void configuredPathIsReadBack() throws Exception {
		configure("com.ibm.esa.ea.SecondaryConnection", proxy("alice", "s3cret"));

		ECCConnection secondary = configurator.getConnection("com.ibm.esa.ea.SecondaryConnection");
		assertTrue(secondary.isProxy());
		assertEquals("proxy.example", secondary.getProxyServer());
		assertEquals(3128, secondary.getProxyPort());
		assertEquals("alice", secondary.getProxyUser());
		assertNull(configurator.getConnection("com.ibm.esa.ea.OtherConnection"));
		assertNull(configurator.getConnection(null));
	}

	@Test
	void savedPathsAreLoadedAtStart() throws Exception {
		// No PRIORITY key is written, so the priority of 30 expected below can come only from the
		// _30 suffix of the tertiary path's keys.
		Properties saved = new Properties();
		saved.put("DIRECT_LAN_CONNECT_PRIORITY", "10");
		saved.put("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_30", "proxy.example");
		saved.put("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_30", "8080");
		saved.put("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_30", "bob");
		try (OutputStream out = new FileOutputStream(new File(root, "eccConnect.properties"))) {
			saved.store(out, null);
		}

		// A new configurator over the same root must rebuild its paths from the file: primary
		// direct from its priority key, secondary inactive for lack of keys, and tertiary a proxy.
		ECCConfigurator restarted = start();
		assertTrue(restarted.getConnection("com.ibm.esa.ea.PrimaryConnection").isDirect());
		assertFalse(restarted.getConnection("com.ibm.esa.ea.SecondaryConnection").isActive());
		ECCConnection tertiary = restarted.getConnection("com.ibm.esa.ea.TertiaryConnection");
		assertTrue(tertiary.isProxy());
		assertEquals("proxy.example", tertiary.getProxyServer());
		assertEquals(8080, tertiary.getProxyPort());
		assertEquals("bob", tertiary.getProxyUser());
		assertEquals(30, tertiary.getPriority());
	}
}
