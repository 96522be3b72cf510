package com.ValneVel.STU.Protocol;

/**
 * A decrypted signature event with its time count.
 */
public class EventDataSignatureEncrypted {
	private final EventDataSignature eventDataSignature;
	private final int timeCount;

	public EventDataSignatureEncrypted(EventDataSignature eventDataSignature, int timeCount) {
		this.eventDataSignature = eventDataSignature;
		this.timeCount = timeCount;
	}

	/** The event */
	public final EventDataSignature getEventDataSignature() { return this.eventDataSignature; }
	/** Time count of the event */
	public final int getTimeCount() { return this.timeCount; }
}
