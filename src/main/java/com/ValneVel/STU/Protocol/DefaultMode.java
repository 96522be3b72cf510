package com.ValneVel.STU.Protocol;

/**
 * Mode byte of report 0x0C.
 */
public enum DefaultMode {
	HID((byte)0x01),
	Serial((byte)0x02);

	private final byte value;
	private DefaultMode(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
