package com.ValneVel.STU.Protocol;

/**
 * A pen sample with its time count and sequence number.
 */
public class PenDataTimeCountSequence {
	private final PenData penData;
	private final int sequence;

	public PenDataTimeCountSequence(PenData penData, int timeCount, int sequence) {
		this.penData = penData;
		this.sequence = sequence;
	}

	/** The sample */
	public final PenData getPenData() { return this.penData; }
	/** Sequence number */
	public final int getSequence() { return this.sequence; }
}
