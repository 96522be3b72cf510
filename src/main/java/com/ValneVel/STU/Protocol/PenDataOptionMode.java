package com.ValneVel.STU.Protocol;

/**
 * Byte of report 0x32: which pen record the tablet sends.
 */
public enum PenDataOptionMode {
	None((byte)0x00),
	TimeCount((byte)0x01),
	SequenceNumber((byte)0x02),
	TimeCountSequence((byte)0x03);

	private final byte value;
	private PenDataOptionMode(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
