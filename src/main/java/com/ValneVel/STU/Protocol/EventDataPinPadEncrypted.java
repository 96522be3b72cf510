package com.ValneVel.STU.Protocol;

/**
 * A decrypted pinpad event with its time count.
 */
public class EventDataPinPadEncrypted {
	private final EventDataPinPad eventDataPinPad;
	private final int timeCount;

	public EventDataPinPadEncrypted(EventDataPinPad eventDataPinPad, int timeCount) {
		this.eventDataPinPad = eventDataPinPad;
		this.timeCount = timeCount;
	}

	/** The event */
	public final EventDataPinPad getEventDataPinPad() { return this.eventDataPinPad; }
	/** Time count of the event */
	public final int getTimeCount() { return this.timeCount; }
}
