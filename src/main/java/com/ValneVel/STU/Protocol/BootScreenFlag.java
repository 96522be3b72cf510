package com.ValneVel.STU.Protocol;

/**
 * Byte of report 0x2F: the screen shown at start.
 */
public enum BootScreenFlag {
	Default((byte)0x00),
	RomImage((byte)0x01);

	private final byte value;
	private BootScreenFlag(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
