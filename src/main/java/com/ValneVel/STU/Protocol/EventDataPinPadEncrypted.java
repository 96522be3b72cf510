package com.ValneVel.STU.Protocol;

/**
 * A decrypted pinpad event with its time count.
 */
public class EventDataPinPadEncrypted {
	private final EventDataPinPad eventDataPinPad;

	public EventDataPinPadEncrypted(EventDataPinPad eventDataPinPad, int timeCount) {
		this.eventDataPinPad = eventDataPinPad;
	}

	/** The event */
	public final EventDataPinPad getEventDataPinPad() { return this.eventDataPinPad; }
}
