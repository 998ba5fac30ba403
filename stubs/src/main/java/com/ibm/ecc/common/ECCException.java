package com.ibm.ecc.common;

/**
 * Stand-in for the connectivity library's checked exception.
 */
public class ECCException extends Exception {

	public ECCException(String message) {
		super(message);
	}

	public ECCException(String message, Throwable cause) {
		super(message, cause);
	}
}
