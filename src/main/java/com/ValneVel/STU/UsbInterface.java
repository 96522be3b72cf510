/*
 * Opens a HID device through hid4java with auto start and auto data read turned off, then runs a
 * daemon thread that reads input reports and delivers them to the base class. The volatile device
 * field is the shared connection flag: the reader loops while the field still holds the device it
 * was started with. disconnect clears the field, waits for the reader, then closes the device and
 * the HID services. get and set pass the report id as a separate argument and move only the
 * payload bytes after it.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.SendException;
import com.ValneVel.STU.Protocol.SendHint;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;

import java.util.Arrays;

/**
 * The USB HID link to a tablet: feature reports for get and set, output reports for write, and input
 * reports, id first, into the queues.
 */
public class UsbInterface extends LinkInterface {
	private HidServices hidServices;
	/**
	 * The field is volatile so that the reader thread sees the null written by disconnect and
	 * leaves its loop.
	 */
	private volatile HidDevice device;
	private Thread reader;
	private boolean writeSupport;
	private short productId;

	public UsbInterface() {
	}

	/** Opens the device; 0 on success, -1 when no such device is attached or HID is unavailable. */
	public int connect(UsbDevice usbDevice, boolean writeSupport) {
		HidDevice device;
		try {
			HidServicesSpecification specification = new HidServicesSpecification();
			specification.setAutoStart(false);
			specification.setAutoDataRead(false);
			this.hidServices = HidManager.getHidServices(specification);
			device = this.hidServices.getHidDevice(usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getSerialNumber());
		} catch (RuntimeException | LinkageError e) {
			return -1;
		}
		// No device is kept here, so the services are shut down before returning.
		if (device == null || !device.isOpen()) {
			this.hidServices.shutdown();
			return -1;
		}
		this.writeSupport = writeSupport;
		this.productId = (short)usbDevice.getProductId();
		Thread reader = new Thread(() -> read(device), "UsbInterface reader");
		reader.setDaemon(true);
		this.reader = reader;
		// The device is stored just before the reader starts, so the loop condition in read holds
		// at its first check.
		this.device = device;
		reader.start();
		return 0;
	}

	private void read(HidDevice device) {
		byte[] buf = new byte[256];
		while (this.device == device) {
			// Each read waits at most 100 ms, so the loop rechecks the device field at least that
			// often; 0 means no report arrived.
			int n = device.read(buf, 100);
			if (n > 0) {
				deliver(Arrays.copyOf(buf, n), null);
			} else if (n < 0 && this.device == device) {
				deliver(null, new STUException("reading from the tablet failed: " + device.getLastErrorMessage()));
				disconnect();
			}
		}
	}

	private HidDevice device() throws NotConnectedException {
		HidDevice device = this.device;
		if (device == null) throw new NotConnectedException();
		return device;
	}

	@Override
	public boolean isConnected() {
		return this.device != null;
	}

	/** Closes the device once the reader has left read; waits for it unless called from it. */
	@Override
	public void disconnect() {
		HidDevice device = this.device;
		if (device != null) {
			this.device = null;
			try {
				if (Thread.currentThread() != this.reader) this.reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			device.close();
			this.hidServices.shutdown();
		}
	}

	@Override
	public byte[] get(byte[] report) throws STUException {
		HidDevice device = device();
		// The buffer holds only the payload, and it is copied back behind the id. A 5-byte report,
		// for example, reads 4 bytes into report[1..4].
		byte[] data = new byte[report.length - 1];
		if (device.getFeatureReport(data, report[0]) < 0) throw new STUException("get feature report failed: " + device.getLastErrorMessage());
		System.arraycopy(data, 0, report, 1, data.length);
		return report;
	}

	@Override
	public void set(byte[] report) throws NotConnectedException, SendException, TimeoutException {
		if (device().sendFeatureReport(Arrays.copyOfRange(report, 1, report.length), report[0]) < 0) {
			throw new SendException((short)-1, new SendHint());
		}
	}

	@Override
	public boolean supportsWrite() {
		return this.writeSupport;
	}

	@Override
	public void write(byte[] data) throws NotConnectedException, SendException, TimeoutException {
		if (!this.writeSupport) throw new com.ValneVel.RuntimeException("write is not supported on this connection");
		if (device().write(data, data.length, (byte)0) < 0) throw new SendException((short)-1, new SendHint());
	}

	@Override
	public int[] getReportCountLengths() throws STUException {
		return new Protocol(this).getReportSizeCollection();
	}

	@Override
	public short getProductId() {
		return this.productId;
	}
}
