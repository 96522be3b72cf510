package com.ValneVel.STU.Protocol;

/**
 * Signature screen event: the key pressed.
 */
public class EventDataSignature {
	private final byte keyValue;

	public EventDataSignature(byte[] src, int offset) {
		this.keyValue = src[offset];
	}

	/** Key pressed */
	public final byte getKeyValue() { return this.keyValue; }
}
