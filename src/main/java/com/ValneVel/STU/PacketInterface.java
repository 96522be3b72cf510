package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.SendException;
import com.ValneVel.STU.Protocol.SendHint;
import com.ValneVel.STU.Protocol.TlsProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A link that speaks the packet stream of TlsProtocol: each get, set or write is a packet answered by a
 * return packet, and input reports arrive as packets of their own.
 */
public abstract class PacketInterface extends LinkInterface {
	/** How long a packet waits for its return packet */
	private static final long RETURN_TIMEOUT_MS = 2000;

	private final boolean keepHeader;
	private volatile OutputStream out;
	private volatile InterfaceQueue returns;

	/** keepHeader: whether input reports reach the queues with their packet header */
	protected PacketInterface(boolean keepHeader) {
		this.keepHeader = keepHeader;
	}

	/** Closes the opened link. */
	protected abstract void close();

	/** Starts reading packets from the opened link. */
	protected final void start(InputStream in, OutputStream out) {
		this.out = out;
		Thread reader = new Thread(() -> read(new DataInputStream(in)), "PacketInterface reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void read(DataInputStream in) {
		try {
			for (;;) {
				byte[] packet = new byte[6];
				in.readFully(packet);
				int length = ByteBuffer.wrap(packet).getInt(2);
				packet = Arrays.copyOf(packet, 6 + length);
				in.readFully(packet, 6, length);
				if (TlsProtocol.decodeReport_ReturnValue(packet).getPacketId() == TlsProtocol.PacketId_Report) {
					deliver(this.keepHeader ? packet : Arrays.copyOfRange(packet, 6, packet.length), null);
				} else {
					InterfaceQueue returns = this.returns;
					if (returns != null) returns.add(new Report(packet, null));
				}
			}
		} catch (IOException e) {
			if (this.out != null) {
				deliver(null, new STUException("reading from the tablet failed", e));
				disconnect();
			}
		}
	}

	/** Sends a packet and waits for its successful return packet. */
	public synchronized byte[] send(byte[] packet) throws SendException, TimeoutException {
		InterfaceQueue returns = new InterfaceQueue();
		this.returns = returns;
		try {
			OutputStream out = this.out;
			if (out == null) throw new TimeoutException("not connected");
			out.write(packet);
			out.flush();
			return ProtocolHelper.waitForReturn(returns, RETURN_TIMEOUT_MS, new SendHint());
		} catch (IOException e) {
			throw new TimeoutException("sending to the tablet failed", e);
		} finally {
			this.returns = null;
		}
	}

	/** Sends a packet, checks its return status and copies the data after the status into reply. */
	protected final byte[] exchange(byte[] packet, byte[] reply) throws NotConnectedException, SendException, TimeoutException {
		if (!isConnected()) throw new NotConnectedException();
		byte[] ret = send(packet);
		ProtocolHelper.checkReturnValueStatus(ret);
		if (reply != null) System.arraycopy(ret, 8, reply, 0, Math.min(reply.length, ret.length - 8));
		return reply;
	}

	@Override
	public boolean isConnected() {
		return this.out != null;
	}

	@Override
	public void disconnect() {
		if (this.out != null) {
			this.out = null;
			close();
		}
	}

	@Override
	public byte[] get(byte[] report) throws STUException {
		return exchange(ProtocolHelper.makeLegacyGetReport(report[0]), report);
	}

	@Override
	public void set(byte[] report) throws NotConnectedException, SendException, TimeoutException {
		exchange(ProtocolHelper.makeLegacySetReport(report), null);
	}

	@Override
	public void write(byte[] data) throws NotConnectedException, SendException, TimeoutException {
		if (!supportsWrite()) throw new com.ValneVel.RuntimeException("write is not supported on this connection");
		exchange(ProtocolHelper.makeLegacyWrite(data), null);
	}
}
