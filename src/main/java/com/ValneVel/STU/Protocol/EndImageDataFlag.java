package com.ValneVel.STU.Protocol;

/**
 * Byte of End Image Data 0x27: Commit finishes an upload, Abandon cancels one.
 */
public enum EndImageDataFlag {
	Commit((byte)0x00),
	Abandon((byte)0x01);

	private final byte value;
	private EndImageDataFlag(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
