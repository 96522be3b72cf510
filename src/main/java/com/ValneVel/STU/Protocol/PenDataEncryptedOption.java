package com.ValneVel.STU.Protocol;

/**
 * A decrypted 20-byte record: an encrypted-form sample with tip and eraser pressures.
 */
public class PenDataEncryptedOption {
	private final PenDataEncrypted penDataEncrypted;
	private final int tipPressure;

	public PenDataEncryptedOption(PenDataEncrypted penDataEncrypted, int tipPressure, int eraserPressure) {
		this.penDataEncrypted = penDataEncrypted;
		this.tipPressure = tipPressure;
	}

	/** The record */
	public final PenDataEncrypted getPenDataEncrypted() { return this.penDataEncrypted; }
	/** Tip pressure */
	public final int getTipPressure() { return this.tipPressure; }
}
