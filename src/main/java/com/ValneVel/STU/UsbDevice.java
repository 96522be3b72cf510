package com.ValneVel.STU;

/**
 * An attached USB tablet: its vendor id, product id and, to tell two apart, serial number (or null).
 */
public class UsbDevice {
	private final int vendorId;
	private final int productId;
	private final String serialNumber;

	public UsbDevice(int vendorId, int productId, String serialNumber) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.serialNumber = serialNumber;
	}

	/** USB vendor id */
	public final int getVendorId() { return this.vendorId; }
	/** USB product id */
	public final int getProductId() { return this.productId; }
	/** Serial number, or null for any */
	public final String getSerialNumber() { return this.serialNumber; }
}
