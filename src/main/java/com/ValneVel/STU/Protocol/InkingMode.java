package com.ValneVel.STU.Protocol;

/**
 * Byte of report 0x21: whether the tablet draws the pen trace itself.
 */
public enum InkingMode {
	Off((byte)0x00),
	On((byte)0x01);

	private final byte value;
	private InkingMode(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
