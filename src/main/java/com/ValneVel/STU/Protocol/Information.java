package com.ValneVel.STU.Protocol;

/**
 * Device identification from Get 0x08.
 */
public class Information {
	private final String modelName;
	private final int firmwareMajorVersion;
	private final int firmwareMinorVersion;

	public Information(String modelName, int firmwareMajorVersion, int firmwareMinorVersion, byte secureIc, int[] secureIcVersion) {
		this.modelName = modelName;
		this.firmwareMajorVersion = firmwareMajorVersion;
		this.firmwareMinorVersion = firmwareMinorVersion;
	}

	/** Model name of the tablet */
	public final String getModelName() { return this.modelName; }
	/** Firmware major version */
	public final int getFirmwareMajorVersion() { return this.firmwareMajorVersion; }
	/** Firmware minor version */
	public final int getFirmwareMinorVersion() { return this.firmwareMinorVersion; }
}
