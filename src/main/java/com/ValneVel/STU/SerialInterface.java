package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.Protocol;
import com.fazecast.jSerialComm.SerialPort;

/**
 * The serial link to a tablet: the packet stream of the TLS link without SSL. Its queues carry plain
 * input reports.
 */
public class SerialInterface extends PacketInterface {
	private SerialPort port;
	private boolean writeSupport;

	public SerialInterface() {
		super(false);
	}

	/** Opens the port at baudRate, 8N1; 0 on success, -1 when it can't be opened. */
	public int connect(String portName, int baudRate, boolean writeSupport) {
		SerialPort port;
		try {
			port = SerialPort.getCommPort(portName);
		} catch (RuntimeException e) {
			return -1;
		}
		port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
		if (!port.openPort()) return -1;
		this.port = port;
		this.writeSupport = writeSupport;
		start(port.getInputStream(), port.getOutputStream());
		return 0;
	}

	@Override
	protected void close() {
		this.port.closePort();
	}

	@Override
	public boolean supportsWrite() {
		return this.writeSupport;
	}

	@Override
	public int[] getReportCountLengths() throws STUException {
		return new Protocol(this).getReportSizeCollection();
	}

	@Override
	public short getProductId() {
		try {
			return new Protocol(this).getHidInformation().getIdProduct();
		} catch (STUException e) {
			throw new com.ValneVel.RuntimeException("reading the HID information failed: " + e.getMessage());
		}
	}
}
