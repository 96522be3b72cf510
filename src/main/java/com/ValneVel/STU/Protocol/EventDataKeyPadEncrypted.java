package com.ValneVel.STU.Protocol;

/**
 * A decrypted keypad event with its time count.
 */
public class EventDataKeyPadEncrypted {
	private final EventDataKeyPad eventDataKeyPad;

	public EventDataKeyPadEncrypted(EventDataKeyPad eventDataKeyPad, int timeCount) {
		this.eventDataKeyPad = eventDataKeyPad;
	}

	/** The event */
	public final EventDataKeyPad getEventDataKeyPad() { return this.eventDataKeyPad; }
}
