package com.ValneVel.STU.Protocol;

/**
 * The tablet's 16-byte version 1 key, from Get 0x14.
 */
public class DevicePublicKey extends PublicKey {
	public DevicePublicKey(byte[] buf, int offset) {
		super(buf, offset);
	}
}
