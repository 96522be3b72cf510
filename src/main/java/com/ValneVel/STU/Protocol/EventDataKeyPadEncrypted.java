package com.ValneVel.STU.Protocol;

/**
 * A decrypted keypad event with its time count.
 */
public class EventDataKeyPadEncrypted {
	private final EventDataKeyPad eventDataKeyPad;
	private final int timeCount;

	public EventDataKeyPadEncrypted(EventDataKeyPad eventDataKeyPad, int timeCount) {
		this.eventDataKeyPad = eventDataKeyPad;
		this.timeCount = timeCount;
	}

	/** The event */
	public final EventDataKeyPad getEventDataKeyPad() { return this.eventDataKeyPad; }
	/** Time count of the event */
	public final int getTimeCount() { return this.timeCount; }
}
