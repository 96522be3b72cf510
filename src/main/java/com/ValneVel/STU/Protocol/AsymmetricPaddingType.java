package com.ValneVel.STU.Protocol;

/**
 * RSA padding of the encrypted session key (2 bits).
 */
public enum AsymmetricPaddingType {
	None((byte)0x00),
	PKCS1((byte)0x01),
	OAEP((byte)0x02);

	private final byte value;
	private AsymmetricPaddingType(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
