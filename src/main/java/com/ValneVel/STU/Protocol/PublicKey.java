package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * A 16-byte version 1 encryption key.
 */
public class PublicKey {
	private final byte[] value;

	public PublicKey(byte[] buf, int offset) {
		this.value = Arrays.copyOfRange(buf, offset, offset + 16);
	}

	/** The 16 key bytes */
	public final byte[] getValue() { return this.value; }
}
