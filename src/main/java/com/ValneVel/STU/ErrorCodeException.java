package com.ValneVel.STU;

/**
 * The tablet reported a non-zero last result code after a command.
 */
public class ErrorCodeException extends STUException {
	public ErrorCodeException() {
	}
}
