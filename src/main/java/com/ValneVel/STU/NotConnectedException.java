package com.ValneVel.STU;

/**
 * Thrown when the Tablet has no protocol or connection.
 */
public class NotConnectedException extends STUException {
	public NotConnectedException() {
	}
}
