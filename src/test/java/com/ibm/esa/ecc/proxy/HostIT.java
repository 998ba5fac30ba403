/*
 * Starts the host as its own process and drives it the way a person at its console would. Before
 * each test, the host's saved state under target/install is wiped and a local HTTP server is
 * started; the host gets that server's URL through ECC_CONNECTIVITY_URL. A daemon thread copies
 * everything the host prints into output, which ask() searches and then trims. The tests type
 * configuration commands into the host's console, then poll eccConnect.properties and
 * eccSecure.properties under ecc/data until the host has saved the expected keys. Closing the
 * console must stop the host, and after that no process with connectivity.proxy.Proxy in its
 * command line may stay alive.
 */
package com.ibm.esa.ecc.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the host with the start command and uses the bundle from its console, as a person does.
 */
class HostIT {

	static final File INSTALL = new File("target/install");

	/**
	 * read() looks here for eccConnect.properties and eccSecure.properties.
	 */
	static final File DATA = new File(INSTALL, "ecc/data");

	HttpServer server;

	Process host;

	Writer console;

	/**
	 * Appended to by the reader thread while the test thread searches and deletes from it, so it
	 * needs the synchronized methods of StringBuffer.
	 */
	final StringBuffer output = new StringBuffer();

	@BeforeEach
	void startHost() throws Exception {
		// Removing these directories makes each test start with no saved paths. Deleting in
		// reverse sorted order removes children before their parents, since File.delete cannot
		// remove a directory that still has entries.
		for (String state : new String[] { "ecc", "workspace", "configuration/org.eclipse.osgi", "configuration/org.eclipse.core.runtime" }) {
			Path path = new File(INSTALL, state).toPath();
			if (Files.exists(path)) {
				try (Stream<Path> files = Files.walk(path)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		// Port 0 lets the system choose a free port. Every path gets status 200 with no body
		// (length -1), so the host's test of its direct path succeeds.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Merging stderr into stdout lets the single reader thread drain both streams. This keeps
		// the host from blocking on a full pipe and puts all of its messages into failure reports.
		ProcessBuilder builder = new ProcessBuilder("bash", "start.sh").redirectErrorStream(true);
		builder.environment().put("ECC_CONNECTIVITY_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		host = builder.start();
		console = new OutputStreamWriter(host.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (InputStream in = host.getInputStream()) {
				// Each byte is cast to a char, so only ASCII output is read correctly; the labels
				// and answers searched for are ASCII.
				for (int c; (c = in.read()) != -1;) {
					output.append((char) c);
				}
			} catch (Exception e) {
				// the host has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The default direct priority of 10 shows up in the file once the host has started and
		// saved its defaults, so the console is ready. ctx and cm then stay as console variables
		// for configure() and the tests.
		awaitSaved(saved -> "10".equals(saved.get("DIRECT_LAN_CONNECT_PRIORITY")));
		type("ctx = $.context");
		type("cm = $ctx getService ($ctx getServiceReference org.osgi.service.cm.ConfigurationAdmin)");
	}

	@AfterEach
	void stopHost() throws Exception {
		// Closing the host's stdin is how the test asks it to stop; if it is still running 30 s
		// later, it is killed and the test fails.
		console.close();
		if (!host.waitFor(30, TimeUnit.SECONDS)) {
			host.destroyForcibly();
			fail("The host did not stop when its console closed");
		}
		server.stop(0);
		// Polls up to 50 times at 100 ms intervals, about 5 s. The assertion fails on the check
		// where i reaches 50. A process whose command line cannot be read counts as an empty
		// string and never matches.
		for (int i = 0; ProcessHandle.allProcesses().anyMatch(process -> process.info().commandLine().orElse("").contains("connectivity.proxy.Proxy")); i++) {
			assertTrue(i < 50, "A service proxy JVM is left running");
			Thread.sleep(100);
		}
	}

	/**
	 * Does not wait for the host to act on the line; tests synchronize afterwards through ask() or
	 * awaitSaved().
	 */
	void type(String line) throws Exception {
		console.write(line + "\n");
		console.flush();
	}

	/** Types an echo of the command's result and returns that result. */
	String ask(String label, String command) throws Exception {
		// For label "primary", the host prints a line such as "primary= true". The first "primary=
		// " in output is found, and the text up to the next newline is trimmed and returned.
		type("echo " + label + "= (" + command + ")");
		String start = label + "= ";
		for (int i = 0; i < 300; i++) {
			int at = output.indexOf(start);
			int end = at < 0 ? -1 : output.indexOf("\n", at);
			// end stays -1 until the answer's line has ended, so a half-printed answer is never
			// taken.
			if (end > 0) {
				String answer = output.substring(at + start.length(), end).trim();
				// Dropping everything up to the answer's line end keeps a later ask with the same
				// label from matching this answer again.
				output.delete(0, end);
				return answer;
			}
			// 300 tries of 100 ms give the host about 30 s to answer.
			Thread.sleep(100);
		}
		return fail("No answer to " + command + " in:\n" + output);
	}

	static Properties read(String name) throws Exception {
		Properties props = new Properties();
		File file = new File(DATA, name);
		// A file that does not exist yet reads as empty Properties, so a condition on absent keys
		// can already hold.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	Properties awaitSaved(Predicate<Properties> condition) throws Exception {
		// Re-reads the file every 100 ms, up to 600 times (about 60 s); on timeout the message
		// shows both the file and the console output.
		for (int i = 0; i < 600; i++) {
			Properties saved = read("eccConnect.properties");
			if (condition.test(saved)) {
				return saved;
			}
			Thread.sleep(100);
		}
		return fail("eccConnect.properties never got there: " + read("eccConnect.properties") + "\n" + output);
	}

	/**
	 * Entries alternate key and value, so an odd count throws at entries[i + 1]. For example,
	 * configure("cfg", pid, "k", "v") types "cfg = $cm getConfiguration pid null", "cfgprops = new
	 * java.util.Hashtable", "$cfgprops put k 'v'" and "$cfg update $cfgprops". The cfg and
	 * cfgprops variables stay defined for later delete or update commands.
	 */
	void configure(String variable, String pid, String... entries) throws Exception {
		type(variable + " = $cm getConfiguration " + pid + " null");
		type(variable + "props = new java.util.Hashtable");
		for (int i = 0; i < entries.length; i += 2) {
			type("$" + variable + "props put " + entries[i] + " '" + entries[i + 1] + "'");
		}
		type("$" + variable + " update $" + variable + "props");
	}

	static int freePort() throws Exception {
		// The socket closes on return, so the port is free but not reserved. It serves both as a
		// port where nothing listens and as a port handed to the service proxy.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void pathsAreConfiguredTestedAndRemovedFromTheConsole() throws Exception {
		// Nothing listens on closedPort, so the secondary path's proxy cannot be reached and its
		// test must fail, while the primary direct path reaches the local server.
		int closedPort = freePort();
		configure("cfg", "com.ibm.esa.ea.SecondaryConnection",
				"com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.proxy",
				"com.ibm.esa.ea.ecc.path.hostname", "127.0.0.1",
				"com.ibm.esa.ea.ecc.port", String.valueOf(closedPort),
				"com.ibm.esa.ea.ecc.user.id", "alice",
				"com.ibm.esa.ea.ecc.password", "s3cret");

		Properties saved = awaitSaved(props -> props.containsKey("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_20"));
		assertEquals("127.0.0.1", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_20"));
		assertEquals(String.valueOf(closedPort), saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_20"));
		assertEquals("alice", saved.get("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_20"));
		// The password must appear only in the secure file, under the handle key with the
		// secondary path's _20 suffix.
		assertFalse(saved.containsValue("s3cret"));
		assertEquals("s3cret", read("eccSecure.properties").get("PROXY_PWD_KEY_20"));

		type("tester = $ctx getService ($ctx getServiceReference com.ibm.esa.connectivity.IConnectivityTester)");
		assertEquals("true", ask("primary", "$tester testPath com.ibm.esa.ea.PrimaryConnection"));
		assertEquals("false", ask("secondary", "$tester testPath com.ibm.esa.ea.SecondaryConnection"));
		// Activator is loaded through the tester's class loader so the console can reach the
		// configurator held by the bundle.
		type("activator = (($tester class) classLoader) loadClass com.ibm.esa.ecc.proxy.Activator");
		assertEquals("alice", ask("user", "(($activator getConfig) getConnection com.ibm.esa.ea.SecondaryConnection) proxyUser"));

		type("$cfg delete");
		// Deleting the configuration must remove every _20 key and leave the secure file with no
		// entries.
		awaitSaved(props -> props.keySet().stream().noneMatch(key -> key.toString().endsWith("_20")));
		assertTrue(read("eccSecure.properties").isEmpty());
	}

	int statusThroughProxy(int port, String credentials) throws Exception {
		// Retries only on IOException, because the proxy may not be listening yet. With 100
		// retries at 100 ms it waits about 10 s; the failure at i == 100 is rethrown. Any HTTP
		// status, 407 included, returns at once.
		for (int i = 0; ; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/")
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			if (credentials != null) {
				// credentials has the form user:password and is sent base64-encoded as Basic proxy
				// authentication.
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			try {
				return conn.getResponseCode();
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void serviceProxyRelaysWithAuthenticationAndIsRemovedFromTheConsole() throws Exception {
		// The same port is used by the service proxy and later as the secondary path's proxy port,
		// so the secondary path goes through the service proxy.
		String port = String.valueOf(freePort());
		configure("sp", "com.ibm.esa.ea.ServiceProxy",
				"com.ibm.esa.ea.ecc.port", port,
				"com.ibm.esa.ea.ecc.proxy.all.ips", "false",
				"com.ibm.esa.ea.ecc.proxy.network.interface", "127.0.0.1",
				"com.ibm.esa.ea.ecc.auth.req", "true",
				"com.ibm.esa.ea.ecc.user.id", "bob",
				"com.ibm.esa.ea.ecc.password", "pw2",
				"com.ibm.esa.ea.ecc.proxy.configured", "true");

		Properties saved = awaitSaved(props -> "YES".equals(props.get("LOCAL_HTTP_PROXY_SERVICES_ALLOWED")));
		assertEquals(port, saved.get("LOCAL_HTTP_PROXY_PORT"));
		assertEquals("127.0.0.1", saved.get("LOCAL_HTTP_PROXY_IP_ADDRESS_1"));
		assertEquals("bob", saved.get("LOCAL_HTTP_PROXY_USERID_1"));
		assertEquals("PROXY_PWD_KEY", saved.get("LOCAL_HTTP_PROXY_PASSWORD_HANDLE_1"));
		assertFalse(saved.containsValue("pw2"));
		assertEquals("pw2", read("eccSecure.properties").get("PROXY_PWD_KEY"));
		assertEquals(200, statusThroughProxy(Integer.parseInt(port), "bob:pw2"));
		// Without a Proxy-Authorization header, the service proxy must answer 407.
		assertEquals(407, statusThroughProxy(Integer.parseInt(port), null));
		type("$spprops put com.ibm.esa.ea.ecc.proxy.debug 'true'");
		type("$sp update $spprops");
		awaitSaved(props -> "YES".equals(props.get("LOCAL_HTTP_PROXY_DEBUG")));
		// Turning debug on makes the service proxy restart; the pause gives the old listener time
		// to close before the retrying request.
		Thread.sleep(2000);
		assertEquals(200, statusThroughProxy(Integer.parseInt(port), "bob:pw2"), "the restarted proxy listens");

		configure("cfg", "com.ibm.esa.ea.SecondaryConnection",
				"com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.proxy",
				"com.ibm.esa.ea.ecc.path.hostname", "127.0.0.1",
				"com.ibm.esa.ea.ecc.port", port,
				"com.ibm.esa.ea.ecc.user.id", "bob",
				"com.ibm.esa.ea.ecc.password", "pw2");
		awaitSaved(props -> props.containsKey("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_20"));
		type("tester = $ctx getService ($ctx getServiceReference com.ibm.esa.connectivity.IConnectivityTester)");
		assertEquals("true", ask("secondary", "$tester testPath com.ibm.esa.ea.SecondaryConnection"));

		// A configuration holding only DELETE_CREDENTIALS must remove all LOCAL_HTTP_PROXY keys
		// and the PROXY_PWD_KEY secret.
		configure("removal", "com.ibm.esa.ea.ServiceProxy", "DELETE_CREDENTIALS", "true");
		awaitSaved(props -> props.keySet().stream().noneMatch(key -> key.toString().startsWith("LOCAL_HTTP_PROXY")));
		assertFalse(read("eccSecure.properties").containsKey("PROXY_PWD_KEY"));
		for (int i = 0; ; i++) {
			// A successful connect means the port is still open. The assertion fails after 100
			// open checks, about 10 s, and the IOException of a refused connect ends the loop.
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
				assertTrue(i < 100, "The service proxy still listens on " + port);
				Thread.sleep(100);
			} catch (IOException closed) {
				break;
			}
		}

		// running again when the host stops: its shutdown hook ends the proxy JVM
		type("$sp update $spprops");
		// The proxy is left running on purpose, so stopHost() checks that stopping the host also
		// ends the proxy's JVM.
		assertEquals(200, statusThroughProxy(Integer.parseInt(port), "bob:pw2"));
	}
}
