package com.ValneVel.STU;

/**
 * A status poll or reply wait that ran out, or a sleep that was interrupted.
 */
public class TimeoutException extends STUException {
	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
