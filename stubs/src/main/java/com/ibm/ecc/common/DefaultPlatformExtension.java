package com.ibm.ecc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the connectivity library's secure storage: each secret is kept under its key in
 * eccSecure.properties in the root data directory, a file that only its owner may read and write.
 */
public class DefaultPlatformExtension {

	private static final String SECURE_FILE = "eccSecure.properties";

	public synchronized void storeSecurely(String value, String key) throws ECCException {
		Properties secrets = read();
		secrets.setProperty(key, value);
		write(secrets);
	}

	public synchronized String retrieveSecurely(String key) throws ECCException {
		return read().getProperty(key);
	}

	public synchronized void deleteSecurely(String key) throws ECCException {
		Properties secrets = read();
		secrets.remove(key);
		write(secrets);
	}

	private File file() throws ECCException {
		File root = Config.getRootDataDirectory();
		if (root == null) {
			throw new ECCException("The root data directory is not set");
		}
		return new File(root, SECURE_FILE);
	}

	private Properties read() throws ECCException {
		Properties secrets = new Properties();
		File file = file();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				secrets.load(in);
			} catch (IOException e) {
				throw new ECCException("Cannot read the secure storage", e);
			}
		}
		return secrets;
	}

	private void write(Properties secrets) throws ECCException {
		File file = file();
		try {
			file.createNewFile();
			file.setReadable(false, false);
			file.setWritable(false, false);
			if (!file.setReadable(true, true) || !file.setWritable(true, true)) {
				throw new IOException("Cannot restrict the secure storage to its owner");
			}
			try (OutputStream out = new FileOutputStream(file)) {
				secrets.store(out, null);
			}
		} catch (IOException e) {
			throw new ECCException("Cannot write the secure storage", e);
		}
	}
}
