package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * The 16-byte Diffie-Hellman prime of report 0x1A.
 */
public class DHprime {
	private final byte[] value;

	public DHprime(byte[] buf, int offset) {
		this.value = Arrays.copyOfRange(buf, offset, offset + 16);
	}

	/** The 16 prime bytes, most significant first */
	public final byte[] getValue() { return this.value; }
	/** True when the tablet holds no prime (all zero), so it has no version 1 encryption */
	public final boolean isEmpty() {
		for (byte b : this.value) {
			if (b != 0) return false;
		}
		return true;
	}
}
