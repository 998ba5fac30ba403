/*
 * Loads the saved settings once, then builds the expected Basic credential from the saved user and
 * the securely stored password. Binds one listening socket per configured address, each with its
 * own accept thread. Each accepted client gets a relay thread that reads the request head up to
 * the blank line, drops proxy and connection headers, and answers 407 on a credential mismatch. It
 * then copies bytes between client and origin, one direction on an extra thread.
 */
package com.ibm.ecc.connectivity.proxy;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the connectivity library's service proxy, run in a JVM of its own with
 * -rootdir DIR: an HTTP proxy on the port and addresses saved in DIR/eccConnect.properties that
 * tunnels CONNECT requests and relays requests with an absolute URI to their origin, asking for
 * the saved user and password when authentication is required.
 */
public class Proxy {

	private final String expectedAuthorization;

	private Proxy(String expectedAuthorization) {
		this.expectedAuthorization = expectedAuthorization;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || !"-rootdir".equals(args[0])) {
			System.err.println("Usage: Proxy -rootdir DIR");
			System.exit(2);
		}
		Config.setRootDataDirectory(new File(args[1]));
		Config config = new Config();
		config.load("eccConnect.properties", false);
		int port = Integer.parseInt(config.getProperty("LOCAL_HTTP_PROXY_PORT"));
		String authorization = null;
		if ("YES".equals(config.getProperty("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"))) {
			String password = new DefaultPlatformExtension().retrieveSecurely(config.getProperty("LOCAL_HTTP_PROXY_PASSWORD_HANDLE_1"));
			String credentials = config.getProperty("LOCAL_HTTP_PROXY_USERID_1") + ":" + password;
			authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		}
		Proxy proxy = new Proxy(authorization);
		int count = Integer.parseInt(config.getProperty("LOCAL_HTTP_PROXY_IP_COUNT"));
		for (int i = 1; i <= count; i++) {
			String address = config.getProperty("LOCAL_HTTP_PROXY_IP_ADDRESS_" + i);
			ServerSocket server = new ServerSocket();
			server.bind(new InetSocketAddress("*ALL".equalsIgnoreCase(address) ? null : InetAddress.getByName(address), port));
			new Thread(() -> proxy.accept(server)).start();
		}
	}

	private void accept(ServerSocket server) {
		while (true) {
			try {
				Socket client = server.accept();
				new Thread(() -> relay(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (Socket c = client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String[] head = readHead(in).split("\r\n");
			String[] request = head[0].split(" ");
			String authorization = null;
			StringBuilder headers = new StringBuilder();
			for (int i = 1; i < head.length; i++) {
				String name = head[i].substring(0, Math.max(head[i].indexOf(':'), 0)).trim();
				if (name.equalsIgnoreCase("Proxy-Authorization")) {
					authorization = head[i].substring(head[i].indexOf(':') + 1).trim();
				} else if (!name.equalsIgnoreCase("Proxy-Connection") && !name.equalsIgnoreCase("Connection")) {
					headers.append(head[i]).append("\r\n");
				}
			}
			if (expectedAuthorization != null && !expectedAuthorization.equals(authorization)) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
						+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			Socket origin;
			if (request[0].equalsIgnoreCase("CONNECT")) {
				int colon = request[1].lastIndexOf(':');
				origin = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				URI uri = URI.create(request[1]);
				origin = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
				String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
				if (uri.getRawQuery() != null) {
					path += "?" + uri.getRawQuery();
				}
				origin.getOutputStream().write((request[0] + " " + path + " " + request[2] + "\r\n" + headers
						+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			try (Socket o = origin) {
				Thread upstream = new Thread(() -> copy(in, o));
				upstream.start();
				origin.getInputStream().transferTo(out);
			}
		} catch (IOException | RuntimeException e) {
			// the client or the origin went away, or the request was not HTTP
		}
	}

	private static void copy(InputStream in, Socket origin) {
		try {
			in.transferTo(origin.getOutputStream());
			origin.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			head.write(b);
			if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}
}
