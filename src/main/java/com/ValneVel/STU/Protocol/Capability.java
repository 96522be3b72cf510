package com.ValneVel.STU.Protocol;

/**
 * Device capabilities from Get 0x09.
 */
public class Capability {
	private final int screenWidth;
	private final int screenHeight;
	private final byte encodingFlag;

	public Capability(int tabletMaxX, int tabletMaxY, int tabletMaxPressure, int screenWidth, int screenHeight,
	                  int maxReportRate, int resolution, byte encodingFlag) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.encodingFlag = encodingFlag;
	}

	/** LCD width in pixels */
	public final int getScreenWidth() { return this.screenWidth; }
	/** LCD height in pixels */
	public final int getScreenHeight() { return this.screenHeight; }
	/** Image encodings the tablet accepts, see ProtocolHelper.simulateEncodingFlag */
	public final byte getEncodingFlag() { return this.encodingFlag; }
}
