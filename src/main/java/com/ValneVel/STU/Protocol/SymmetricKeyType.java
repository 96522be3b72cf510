package com.ValneVel.STU.Protocol;

/**
 * Symmetric cipher of the session key.
 */
public enum SymmetricKeyType {
	AES128((byte)0x00),
	AES192((byte)0x01),
	AES256((byte)0x02);

	private final byte value;
	private SymmetricKeyType(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
