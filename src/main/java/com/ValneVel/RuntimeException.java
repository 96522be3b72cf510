package com.ValneVel;

/**
 * The library's unchecked error for misuse or impossible states.
 */
public class RuntimeException extends java.lang.RuntimeException {
	public RuntimeException(String message) {
		super(message);
	}
}
