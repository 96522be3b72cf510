package com.ValneVel.STU.Protocol;

import java.util.Arrays;

/**
 * The 13-byte operation mode report 0x93: the mode type and 11 bytes of its data.
 */
public class OperationMode {
	private final byte operationModeType;
	private final byte[] data;

	public OperationMode(byte[] report) {
		this.operationModeType = report[1];
		this.data = Arrays.copyOfRange(report, 2, 13);
	}

	/** Mode type */
	public final byte getOperationModeType() { return this.operationModeType; }
	/** The 11 data bytes of the mode */
	public final byte[] getData() { return this.data; }
}
