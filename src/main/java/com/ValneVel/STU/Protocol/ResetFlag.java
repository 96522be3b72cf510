package com.ValneVel.STU.Protocol;

/**
 * Argument byte of the Set Reset report 0x04.
 */
public enum ResetFlag {
	Software((byte)0x00);

	private final byte value;
	private ResetFlag(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
