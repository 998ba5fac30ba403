/*
 * Finds two things the proxy bundle needs from outside the JVM: a classpath string, printed by a
 * script shipped inside the bundle, and a path to a Java executable taken from the environment.
 * findClasspath builds the script command with getCommand and returns the script's output through
 * executeCommand. findJavaPath reads JAVA_PROGRAM or probes under JAVA_HOME. Both methods branch
 * on isMSWindows.
 */
package com.ibm.esa.ecc.proxy.serviceproxy;

import com.ibm.esa.ecc.proxy.Activator;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

public class ServiceProxyUtil {

	private static final String JAVA_PROGRAM = "JAVA_PROGRAM";
	private static final String JAVA_HOME = "JAVA_HOME";
	private static final String[] JAVA_EXECS = new String[] { "java", "java.exe" };
	private static final String BIN = "bin";
	private static final String JRE = "jre";

	private static final String WIN_CMD_FIND_CP = "/etc/spclasspath.bat";
	private static final String UNIX_CMD_FIND_CP = "/etc/spclasspath";
	private static final String SH_CMD = "sh";

	/**
	 * The result is whatever the script printed. getCommand yields null when the script entry
	 * cannot be resolved to a local URL.
	 */
	public static String findClasspath(){
		return executeCommand(getCommand());
	}

	private static String executeCommand(final String[] cmd) {
		final ExecResult res = ExecCommand.runCommand(cmd);
		return res.getOutput();
	}

	public static boolean isMSWindows(){
		// Platform.getOS reports values such as "win32", which begin with "win" once lowercased.
		return Platform.getOS().toLowerCase().startsWith("win");
	}

	private static String[] getCommand()  {
		String[] ret=null;
		URL url = null;
		// On Windows the .bat file runs directly, and elsewhere the script is passed to sh. In
		// both cases the workspace's absolute path is the last argument.
		if(isMSWindows()){
			try {
				url = Platform.asLocalURL(Activator.getContext().getBundle().getEntry(WIN_CMD_FIND_CP));
			} catch (IOException e) {
				logger.log(Level.WARNING, e.toString());
			}
			
			if (url != null) {
				ret = new String[]{url.getFile(),Platform.getLocation().toFile().getAbsolutePath()};
			}
		}else{
			try{
				url =Platform.asLocalURL(Activator.getContext().getBundle().getEntry(UNIX_CMD_FIND_CP));
			} catch (IOException e) {
				logger.log(Level.WARNING, e.toString());
			}

			if (url != null) {
				ret = new String[]{SH_CMD,url.getFile(),Platform.getLocation().toFile().getAbsolutePath()};
			}

		}
		return ret;
	}

	private static Logger logger = Logger.getLogger(ServiceProxyUtil.class.getName());
	/**
	 * 
	 * @return Java Executable - from JAVA_PROGRAM, or found under JAVA_HOME; null if not found
	 */
	public static  String findJavaPath(){
		String java_cmd= null;
		// take JAVA_PROGRAM, else search under JAVA_HOME
		final ProcessBuilder pb = new ProcessBuilder();
		final Map<String, String> env = pb.environment();
		java_cmd = env.get(JAVA_PROGRAM);
		// JAVA_PROGRAM is used as given, with no check that the file exists. Only a missing or
		// blank value falls back to JAVA_HOME.
		if ( java_cmd== null || java_cmd.trim().equals("")){
			final String j_home = env.get(JAVA_HOME);
			// With JAVA_HOME=/opt/jdk the probe order is /opt/jdk/bin/java, /opt/jdk/jre/bin/java,
			// then the same two paths with java.exe. The first file that exists wins.
			if (j_home != null)
				for(final String cmd:JAVA_EXECS)
				{	 // is in $JRE/bin/ or $JAVA/bin
					String tmp_exe=j_home+File.separator+BIN+File.separator+cmd;
					if(new File(tmp_exe).exists()) {java_cmd = tmp_exe;break;}
					else {
						// $JAVA/JRE/bin
						tmp_exe=j_home+File.separator+JRE+File.separator+BIN+File.separator+cmd;
						if(new File(tmp_exe).exists()) {java_cmd = tmp_exe;break;}
					}
				}
		}
		// Quoting keeps a Windows path that contains spaces together as a single command token.
		if (isMSWindows() && java_cmd != null){

			java_cmd="\""+java_cmd+"\"";
		}

		return java_cmd;

	}
}
