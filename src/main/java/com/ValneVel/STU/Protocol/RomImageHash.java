package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * The 0x96 reply: the 16-byte hash of a ROM image slot.
 */
public class RomImageHash {
	private final byte result;
	private final byte[] hash;

	public RomImageHash(byte operationModeType, boolean imageType, byte imageNumber, byte result, byte[] buf, int offset) {
		this.result = result;
		this.hash = Arrays.copyOfRange(buf, offset, offset + 16);
	}

	/** 0 when the slot holds an image */
	public final byte getResult() { return this.result; }
	/** Hash of the slot's image */
	public final byte[] getHash() { return this.hash; }
}
