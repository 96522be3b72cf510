package com.ValneVel.STU.Protocol;

/**
 * A decrypted 16-byte record: a time-count-sequence sample and the capture's session id.
 */
public class PenDataTimeCountSequenceEncrypted {
	private final PenDataTimeCountSequence penDataTimeCountSequence;
	private final int sessionId;

	public PenDataTimeCountSequenceEncrypted(PenDataTimeCountSequence penDataTimeCountSequence, int sessionId) {
		this.penDataTimeCountSequence = penDataTimeCountSequence;
		this.sessionId = sessionId;
	}

	/** The sample */
	public final PenDataTimeCountSequence getPenDataTimeCountSequence() { return this.penDataTimeCountSequence; }
	/** Session id given to startCapture */
	public final int getSessionId() { return this.sessionId; }
}
