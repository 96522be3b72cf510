package com.ValneVel.STU.Protocol;

/**
 * Key pad event: the screen shown and the key pressed.
 */
public class EventDataKeyPad {
	private final byte screenSelected;
	private final byte keyNumber;

	public EventDataKeyPad(byte[] src, int offset) {
		this.screenSelected = src[offset];
		this.keyNumber = src[offset + 1];
	}

	/** Screen shown when the key was pressed */
	public final byte getScreenSelected() { return this.screenSelected; }
	/** Key pressed */
	public final byte getKeyNumber() { return this.keyNumber; }
}
