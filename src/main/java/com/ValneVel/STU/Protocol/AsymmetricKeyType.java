package com.ValneVel.STU.Protocol;

/**
 * RSA key size (2 bits): 128, 192 or 256 bytes.
 */
public enum AsymmetricKeyType {
	RSA1024((byte)0x00),
	RSA1536((byte)0x01),
	RSA2048((byte)0x02);

	private final byte value;
	private AsymmetricKeyType(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
