package com.ValneVel.STU;

/**
 * A TLS link, which also carries out-of-band commands.
 */
public interface InterfaceTLS extends Interface {
	public enum ConnectOption { SSL }

	/** Sends an out-of-band get for cmd[0], fills cmd in place and returns it. */
	byte[] getOOB(byte[] cmd);

	/** Sends an out-of-band set. */
	void setOOB(byte[] cmd);
}
