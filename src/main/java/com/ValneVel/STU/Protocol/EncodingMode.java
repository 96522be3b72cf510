package com.ValneVel.STU.Protocol;

/**
 * Image encoding byte of reports 0x25, 0x24 and 0x94; bit 0x10 means bulk transfer through Interface.write.
 */
public enum EncodingMode {
	EncodingMode_1bit((byte)0x00),
	EncodingMode_1bit_ZLib((byte)0x01),
	EncodingMode_16bit((byte)0x02),
	EncodingMode_24bit((byte)0x04),
	EncodingMode_1bit_Bulk((byte)0x10),
	EncodingMode_16bit_Bulk((byte)0x12),
	EncodingMode_24bit_Bulk((byte)0x14);

	private final byte value;
	private EncodingMode(byte value) { this.value = value; }
	public final byte getValue() { return value; }
}
