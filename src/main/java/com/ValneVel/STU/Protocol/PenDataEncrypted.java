package com.ValneVel.STU.Protocol;

/**
 * A decrypted 16-byte record: time count, a sample and its check copy.
 */
public class PenDataEncrypted {
	private final PenData penData;
	private final PenData checkPenData;

	public PenDataEncrypted(int timeCount, PenData penData, PenData checkPenData) {
		this.penData = penData;
		this.checkPenData = checkPenData;
	}

	/** The sample */
	public final PenData getPenData() { return this.penData; }
	/** Second copy of the sample */
	public final PenData getCheckPenData() { return this.checkPenData; }
}
