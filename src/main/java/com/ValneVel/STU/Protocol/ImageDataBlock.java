package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * One block of image data for report 0x26.
 */
public class ImageDataBlock {
	private final byte[] data;

	public ImageDataBlock(byte[] src, int offset, int length) {
		this.data = Arrays.copyOfRange(src, offset, offset + length);
	}

	/** Exactly the block's bytes */
	public final byte[] getData() { return this.data; }
}
