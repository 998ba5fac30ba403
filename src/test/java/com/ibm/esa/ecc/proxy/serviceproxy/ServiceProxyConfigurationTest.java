package com.ibm.esa.ecc.proxy.serviceproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class ServiceProxyConfigurationTest {

	@TempDir
	File root;

	@Test
	void fourEntriesOrFewerRemoveTheServiceProxyState() throws Exception {
		Config.setRootDataDirectory(root);
		File file = new File(root, "eccConnect.properties");
		Properties saved = new Properties();
		saved.put("DIRECT_LAN_CONNECT_PRIORITY", "10");
		saved.put("LOCAL_HTTP_PROXY_SERVICES_ALLOWED", "NO");
		saved.put("LOCAL_HTTP_PROXY_SERVICES_ENABLED", "NO");
		saved.put("LOCAL_HTTP_PROXY_PORT", "5026");
		saved.put("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED", "NO");
		saved.put("LOCAL_HTTP_PROXY_DEBUG", "NO");
		saved.put("LOCAL_HTTP_PROXY_CONFIGURED", "YES");
		saved.put("LOCAL_HTTP_PROXY_IP_ADDRESS_1", "*ALL");
		saved.put("LOCAL_HTTP_PROXY_IP_COUNT", "1");
		try (OutputStream out = new FileOutputStream(file)) {
			saved.store(out, null);
		}
		BundleContext context = mock(BundleContext.class);
		when(context.registerService(anyString(), any(), any())).thenReturn((ServiceRegistration) mock(ServiceRegistration.class));

		Hashtable<String, String> props = new Hashtable<>();
		props.put("service.pid", "com.ibm.esa.ea.ServiceProxy");
		props.put("DELETE_CREDENTIALS", "true");
		new ServiceProxyConfiguration(context).updated(props);

		Properties left = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			left.load(in);
		}
		assertEquals(1, left.size());
		assertEquals("10", left.get("DIRECT_LAN_CONNECT_PRIORITY"));
	}
}
