/*
 * Names the four sub-command bytes of report 0x40; EncryptionCommand stores the chosen byte
 * through getValue.
 */
package com.ValneVel.STU.Protocol;

/**
 * Sub-command byte of report 0x40.
 */
public enum EncryptionCommandNumber {
	SetEncryptionType((byte)0x01),
	SetParameterBlock((byte)0x02),
	GenerateSymmetricKey((byte)0x03),
	GetParameterBlock((byte)0x04);

	private final byte value;
	private EncryptionCommandNumber(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
