package com.ValneVel.STU.Protocol;

/**
 * A pen sample with the option value that the pen data option mode selects.
 */
public class PenDataOption {
	private final PenData penData;
	private final int option;

	public PenDataOption(PenData penData, int option) {
		this.penData = penData;
		this.option = option;
	}

	/** The sample */
	public final PenData getPenData() { return this.penData; }
	/** Time count or sequence number */
	public final int getOption() { return this.option; }
}
