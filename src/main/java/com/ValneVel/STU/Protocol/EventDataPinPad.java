package com.ValneVel.STU.Protocol;

/**
 * Pin pad event: the key that ended the entry, then the pin length and its digits.
 */
public class EventDataPinPad {
	private final byte keyInput;
	private final String pin;

	public EventDataPinPad(byte[] src, int offset) {
		this.keyInput = src[offset];
		this.pin = new String(src, offset + 2, Math.min(src[offset + 1] & 0xFF, 12), java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** Key that ended the entry */
	public final byte getKeyInput() { return this.keyInput; }
	/** Digits entered */
	public final String getPin() { return this.pin; }
}
