package com.ValneVel.STU.Protocol;

/**
 * Context attached to a SendException.
 */
public class SendHint {
	public SendHint() {
	}
}
