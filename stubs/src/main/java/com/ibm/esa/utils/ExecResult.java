package com.ibm.esa.utils;

/**
 * Stand-in for the host application's command result: the command's standard output.
 */
public class ExecResult {

	private final String output;

	ExecResult(String output) {
		this.output = output;
	}

	public String getOutput() {
		return output;
	}
}
