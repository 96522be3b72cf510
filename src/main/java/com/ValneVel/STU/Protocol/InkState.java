package com.ValneVel.STU.Protocol;

/**
 * Pen ink state; isOff and isInk are the bit masks the other states carry.
 */
public enum InkState {
	InkState_isOff(0x01),
	InkState_isInk(0x02),
	InkState_Up(0x01),
	InkState_Down(0x00),
	InkState_First(0x06),
	InkState_Inking(0x02),
	InkState_Last(0x09);

	private final int value;
	private InkState(int value) { this.value = value; }
	public final int getValue() { return value; }
}
