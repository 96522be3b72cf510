package com.ValneVel.STU.Protocol;

/**
 * A decrypted signature event with its time count.
 */
public class EventDataSignatureEncrypted {
	private final EventDataSignature eventDataSignature;

	public EventDataSignatureEncrypted(EventDataSignature eventDataSignature, int timeCount) {
		this.eventDataSignature = eventDataSignature;
	}

	/** The event */
	public final EventDataSignature getEventDataSignature() { return this.eventDataSignature; }
}
