package com.ValneVel.STU;

/**
 * A tablet reached over TLS: its host and port.
 */
public class TlsDevice {
	private final String host;
	private final int port;

	public TlsDevice(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** Host name or address */
	public final String getHost() { return this.host; }
	/** TCP port */
	public final int getPort() { return this.port; }
}
