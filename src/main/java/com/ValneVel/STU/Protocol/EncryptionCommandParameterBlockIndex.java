package com.ValneVel.STU.Protocol;

/**
 * Parameter block: public exponent, modulus, or the encrypted session key.
 */
public enum EncryptionCommandParameterBlockIndex {
	RSAe((byte)0x00),
	RSAn((byte)0x01),
	RSAc((byte)0x02);

	private final byte value;
	private EncryptionCommandParameterBlockIndex(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
