package com.ValneVel.STU.Protocol;

/**
 * HID identity data from Get 0x06.
 */
public class HidInformation {
	private final short idProduct;

	public HidInformation(short idVendor, short idProduct, short bcdDevice) {
		this.idProduct = idProduct;
	}

	/** USB product Id */
	public final short getIdProduct() { return this.idProduct; }
}
