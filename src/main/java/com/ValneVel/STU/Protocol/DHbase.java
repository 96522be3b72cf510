package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * The 2-byte Diffie-Hellman base of report 0x1B.
 */
public class DHbase {
	private final byte[] value;

	public DHbase(byte[] buf, int offset) {
		this.value = Arrays.copyOfRange(buf, offset, offset + 2);
	}

	/** The 2 base bytes, most significant first */
	public final byte[] getValue() { return this.value; }
}
