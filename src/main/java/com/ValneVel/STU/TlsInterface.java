/*
 * Opens an SSL socket to a tablet, completes the handshake and hands the socket's streams to
 * PacketInterface. Out-of-band get and set commands are built as legacy set reports, then given a
 * GetOOB or SetOOB packet header and exchanged over the same link.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.TlsProtocol;
import com.ValneVel.STU.Protocol.TlsProtocolOOB;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The TLS link to a tablet. Its queues carry input reports with their packet header.
 */
public class TlsInterface extends PacketInterface implements InterfaceTLS {
	private SSLSocket socket;

	public TlsInterface() {
		super(true);
	}

	/** Opens the connection with the default SSLContext; 0 on success, -1 when the device can't be reached. */
	public int connect(TlsDevice device, ConnectOption option) {
		try {
			SSLSocket socket = (SSLSocket)SSLContext.getDefault().getSocketFactory().createSocket(device.getHost(), device.getPort());
			// The handshake completes before the socket is stored or reading starts, so a failed
			// handshake returns -1 with the socket field unset.
			socket.startHandshake();
			this.socket = socket;
			start(socket.getInputStream(), socket.getOutputStream());
			return 0;
		} catch (IOException | NoSuchAlgorithmException e) {
			return -1;
		}
	}

	@Override
	protected void close() {
		try {
			this.socket.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public boolean supportsWrite() {
		return true;
	}

	@Override
	public byte[] getOOB(byte[] cmd) {
		return oob(TlsProtocol.PacketId_GetOOB, cmd);
	}

	@Override
	public void setOOB(byte[] cmd) {
		oob(TlsProtocol.PacketId_SetOOB, cmd);
	}

	private byte[] oob(short packetId, byte[] cmd) {
		byte[] packet = ProtocolHelper.makeLegacySetReport(cmd);
		// The header overwrites the first six bytes of the packet that makeLegacySetReport built,
		// and its length field is the packet size minus 6.
		TlsProtocol.setPacketHeader(packet, packetId);
		try {
			return exchange(packet, cmd);
		} catch (STUException e) {
			// Failures are rethrown unchecked because getOOB and setOOB declare no checked
			// exceptions here.
			throw new com.ValneVel.RuntimeException("out-of-band command " + cmd[0] + " failed: " + e.getMessage());
		}
	}

	@Override
	public int[] getReportCountLengths() {
		return new TlsProtocolOOB(this).getReportSizeCollection();
	}

	@Override
	public short getProductId() {
		return new TlsProtocolOOB(this).getDescriptor().getIdProduct();
	}
}
