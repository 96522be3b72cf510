package com.ValneVel.STU;

/**
 * Common base of all device and transport errors.
 */
public class STUException extends Exception {
	public STUException() {
	}

	public STUException(String message) {
		super(message);
	}

	public STUException(String message, Throwable cause) {
		super(message, cause);
	}
}
