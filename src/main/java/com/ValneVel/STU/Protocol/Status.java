package com.ValneVel.STU.Protocol;

/**
 * Reply to Get Status 0x03.
 */
public class Status {
	private final byte statusCode;
	private final byte lastResultCode;

	public Status(byte statusCode, byte lastResultCode, short statusWord) {
		this.statusCode = statusCode;
		this.lastResultCode = lastResultCode;
	}

	/** 0 Ready, 1 Image, 2 Capture, 3 Calculation, 4 Image_Boot, 5 RomBusy, -1 SystemReset */
	public final byte getStatusCode() { return this.statusCode; }
	/** Non-zero when the last command failed */
	public final byte getLastResultCode() { return this.lastResultCode; }
}
