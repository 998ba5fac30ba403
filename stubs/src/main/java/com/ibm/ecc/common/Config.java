package com.ibm.ecc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the connectivity library's configuration: the root data directory, and a
 * properties file in it that is loaded, changed and stored back.
 */
public class Config {

	public static final Object SYNCOBJ = new Object();

	private static final ReentrantLock LOCK = new ReentrantLock();

	private static File rootDataDirectory;

	private final Properties properties = new Properties();

	private File file;

	private boolean locked;

	public static synchronized void setRootDataDirectory(File dir) throws ECCException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new ECCException("Cannot create the root data directory " + dir);
		}
		rootDataDirectory = dir;
	}

	public static synchronized boolean isSetRootDataDirectorySuccessful() {
		return rootDataDirectory != null;
	}

	public static synchronized File getRootDataDirectory() {
		return rootDataDirectory;
	}

	/**
	 * Reads the file name in the root data directory; a missing file reads as empty. With lock,
	 * other loads with lock wait until unlock().
	 */
	public void load(String name, boolean lock) throws ECCException {
		if (lock && !locked) {
			LOCK.lock();
			locked = true;
		}
		file = new File(getRootDataDirectory(), name);
		properties.clear();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new ECCException("Cannot read " + file, e);
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	/**
	 * Writes the properties back to the file they were loaded from; the flag is not needed here.
	 */
	public void store(boolean flag) throws ECCException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new ECCException("Cannot write " + file, e);
		}
	}

	public void unlock() {
		if (locked) {
			locked = false;
			LOCK.unlock();
		}
	}
}
