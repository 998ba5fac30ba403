package com.ibm.esa.utils;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host application's command runner: runs the command, waits for it and
 * returns its standard output, trimmed (empty when it cannot be run).
 */
public class ExecCommand {

	private static Logger logger = Logger.getLogger(ExecCommand.class.getName());

	public static ExecResult runCommand(String[] cmd) {
		String output = "";
		try {
			Process proc = new ProcessBuilder(cmd).redirectError(Redirect.INHERIT).start();
			output = new String(proc.getInputStream().readAllBytes()).trim();
			proc.waitFor();
		} catch (IOException | InterruptedException | RuntimeException e) {
			logger.log(Level.WARNING, "Cannot run command", e);
		}
		return new ExecResult(output);
	}
}
