package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.STUException;

/**
 * A set or write that the tablet rejected, with the 16-bit status of its return packet.
 */
public class SendException extends STUException {
	private final short returnValueStatus;

	public SendException(short returnValueStatus, SendHint sendHint) {
		super("ReturnValueStatus=0x" + Integer.toHexString(returnValueStatus & 0xFFFF));
		this.returnValueStatus = returnValueStatus;
	}

	/** The status of the return packet */
	public final short getReturnValueStatus() { return this.returnValueStatus; }
}
