package com.ValneVel.STU.Protocol;

/**
 * Describes a ROM image upload (report 0x94).
 */
public class RomStartImageData {
	private final EncodingMode encodingMode;
	private final byte operationModeType;
	private final boolean imageType;
	private final int imageNumber;
	private final byte[] data;

	public RomStartImageData(EncodingMode encodingMode, byte operationModeType, boolean imageType, int imageNumber, byte[] data) {
		this.encodingMode = encodingMode;
		this.operationModeType = operationModeType;
		this.imageType = imageType;
		this.imageNumber = imageNumber;
		this.data = data;
	}

	/** Encoding of the image */
	public final EncodingMode getEncodingMode() { return this.encodingMode; }
	/** Operation mode the image belongs to */
	public final byte getOperationModeType() { return this.operationModeType; }
	/** Image type bit */
	public final boolean getImageType() { return this.imageType; }
	/** Image slot number, 0..127 */
	public final int getImageNumber() { return this.imageNumber; }
	/** Three bytes of mode-specific data */
	public final byte[] getData() { return this.data; }
}
