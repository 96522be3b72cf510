package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.TimeoutException;
import com.ValneVel.STU.TlsInterface;

/**
 * Packet framing of the TLS link: a 6-byte header holding the big-endian packet id (bytes 0-1) and
 * payload length (bytes 2-5). A return packet (id 0x80) carries a big-endian status in bytes 6-7.
 */
public class TlsProtocol {
	public static final short PacketId_ProtocolVersion = 0x0001;
	public static final short PacketId_Return = 0x0080;
	public static final short PacketId_Report = 0x0101;
	public static final short PacketId_GetOOB = 0x0202;
	public static final short PacketId_SetOOB = 0x0203;

	/**
	 * A received packet's id and return status.
	 */
	public static class ReturnValue {
		private final short packetId;
		private final short returnValueStatus;

		public ReturnValue(short packetId, short returnValueStatus) {
			this.packetId = packetId;
			this.returnValueStatus = returnValueStatus;
		}

		/** Packet id */
		public final short getPacketId() { return this.packetId; }
		/** Status of a return packet; bit 15 set means refused */
		public final short getReturnValueStatus() { return this.returnValueStatus; }
	}

	private final TlsInterface intf;

	public TlsProtocol(TlsInterface intf) {
		this.intf = intf;
	}

	public static void setPacketHeader(byte[] buf, short packetId) {
		int length = buf.length - 6;
		buf[0] = (byte)(packetId >> 8);
		buf[1] = (byte)packetId;
		buf[2] = (byte)(length >>> 24);
		buf[3] = (byte)(length >> 16);
		buf[4] = (byte)(length >> 8);
		buf[5] = (byte)length;
	}

	public static ReturnValue decodeReport_ReturnValue(byte[] report) {
		short packetId = (short)((report[0] & 0xFF) << 8 | (report[1] & 0xFF));
		short status = (report.length < 8) ? 0 : (short)((report[6] & 0xFF) << 8 | (report[7] & 0xFF));
		return new ReturnValue(packetId, status);
	}

	public static short decodeReport_returnValueStatus(byte[] report) {
		return decodeReport_ReturnValue(report).getReturnValueStatus();
	}

	/** Sends the protocol version packet, which must come before any other traffic, and checks its return. */
	public void sendProtocolVersion(short version) throws SendException, TimeoutException {
		byte[] packet = new byte[6 + 2];
		setPacketHeader(packet, PacketId_ProtocolVersion);
		packet[6] = (byte)(version >> 8);
		packet[7] = (byte)version;
		ProtocolHelper.checkReturnValueStatus(this.intf.send(packet));
	}
}
