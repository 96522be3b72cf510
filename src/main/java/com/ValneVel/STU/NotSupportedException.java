package com.ValneVel.STU;

/**
 * The tablet does not support the report, or encryption is not available.
 */
public class NotSupportedException extends STUException {
	public NotSupportedException(String message) {
		super(message);
	}
}
