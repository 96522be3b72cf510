package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceTLS;

/**
 * Encapsulates STU Out of Band (OOB) command interface.
 */
public final class TlsProtocolOOB {

	private InterfaceTLS intf; // Communication endpoint

    //
    // Helper functions, for conversion between bytes and integers
    //

	private static final byte B0(int i) {
		return (byte)i;
	}

	private static final byte B1(int i) {
		return (byte)(i >> 8);
	}

	private static final byte B2(int i) {
		return (byte)(i >> 16);
	}

	private static final byte B3(int i) {
		// Unsigned shift keeps only the top byte; with a signed shift the cast would give the same
		// byte, so either works here.
		return (byte)(i >>> 24);
	}

    private static final int I(byte b) {
        // Masking undoes sign extension, so byte -1 becomes 255 rather than -1.
        return b & 0xff;
    }

    private static final int I(byte b0, byte b1) {
        return (I(b0) << 8) | I(b1);
    }

    private static final int I(byte b0, byte b1, byte b2, byte b3) {
        return (I(b0) << 24) | (I(b1) << 16) | (I(b2) << 8) | I(b3);
    }

    private static final short S(byte b0, byte b1) {
		// Values of 0x8000 and above come back negative, e.g. bytes 0xFF,0xFE give -2.
		return (short)I(b0, b1);
	}

	public static abstract class ReportId {
		public static final byte Descriptor = 1;
		public static final byte Status = 2;
		public static final byte Reset = 3;
		public static final byte FactoryResetKey = 14;
		public static final byte FactoryReset = 15;
		/**
		 * This is 0x80 stored as a signed byte.
		 */
		public static final byte FirmwareUpdate = -128;
		/**
		 * This is 0xFF stored as a signed byte.
		 */
		public static final byte ReportSizeCollection = -1;
	}

	/**
	 * OOB descriptor structure
	 */
	public static class Descriptor {
		private final int descriptorFlags;
		private final short idVendor;
		private final short idProduct;
		private final short firmwareRevisionMajor;
		private final short firmwareRevisionMinor;
		private final String modelName;

		public Descriptor(int descriptorFlags, short idVendor, short idProduct, short firmwareRevisionMajor, short firmwareRevisionMinor, String modelName) {
			this.descriptorFlags = descriptorFlags;
			this.idVendor = idVendor;
			this.idProduct = idProduct;
			this.firmwareRevisionMajor = firmwareRevisionMajor;
			this.firmwareRevisionMinor = firmwareRevisionMinor;
			this.modelName = modelName;
		}

		/** Descriptor flags of connected device */
		public final int getDescriptorFlags() { return this.descriptorFlags; }
		/** USB vendor Id */
		public final short getIdVendor() { return this.idVendor; }
		/** USB product Id */
		public final short getIdProduct() { return this.idProduct; }
		/** Firmware major revision */
		public final short getFirmwareRevisionMajor() { return this.firmwareRevisionMajor; }
		/** Firmware minor revision */
		public final short getFirmwareRevisionMinor() { return this.firmwareRevisionMinor; }
		/** String name of device type */
		public final String getModelName() { return this.modelName; }
	}

	/**
	 * OOB status structure
	 */
	public static class Status {
		private final short oobStatus;
		private final int oobExtendedStatus;

		public Status(short oobStatus, int oobExtendedStatus) {
			this.oobStatus = oobStatus;
			this.oobExtendedStatus = oobExtendedStatus;

		}
		/** OOB status */
		public final short getOobStatus() { return this.oobStatus; }
		/** OOB extended status */
		public final int getOobExtendedStatus() { return this.oobExtendedStatus; }
	}

	/**
	 * Device reset type.
	 */
	public enum ResetFlag {
		Connection((byte)0),
		Software((byte)1),
		Hardware((byte)2);

		private final byte value;
		private ResetFlag(byte value) { this.value = value; }
		public final byte getValue() { return value; }
	}

	/**
	 * Creates an OOB interface
	 * 
	 * @param intf The communication endpoint
	 */
	public TlsProtocolOOB(InterfaceTLS intf) {
		this.intf = intf;
	}

	/**
	 * Retrieves the OOB communication endpoint
	 */
	public final InterfaceTLS getInterface() {
		return this.intf;
	}

	/**
	 * Sets the OOB Communication endpoint
	 */
	public final void setInterface(InterfaceTLS value) {
		this.intf = value;
	}

	/**
	 * Gets the OOB descriptor
	 */
	public final Descriptor getDescriptor() {
		// The buffer is 26 bytes: the report id followed by 25 zero bytes that the reply fills in
		// place.
		byte cmd[] = new byte[] { ReportId.Descriptor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.intf.getOOB(cmd);

		StringBuilder modelName = new StringBuilder();
		// The length check comes after the byte read, so the name stops at a zero byte or after 7
		// characters (bytes 15 to 21), whichever is first; a full 7-byte name has no terminator.
		for (int i = 0;  cmd[15+i] != 0 && i < 7; ++i) {
			modelName.append((char)I(cmd[15+i]));
		}

		// Every multi-byte field is read most significant byte first.
		return new Descriptor(I(cmd[1], cmd[2], cmd[3], cmd[4]), S(cmd[5], cmd[6]), S(cmd[7], cmd[8]),
							  S(cmd[9], cmd[10]), S(cmd[11], cmd[12]),
							  modelName.toString());
	}

	/**
	 * Gets the OOB status
	 */
	public final Status getStatus() {
		byte cmd[] = new byte[] { ReportId.Status, 0, 0, 0, 0, 0, 0 };
		this.intf.getOOB(cmd);
		// The status is an unsigned 16-bit value held in a short, so values of 0x8000 and above
		// read as negative.
		return new Status(S(cmd[1], cmd[2]), I(cmd[3], cmd[4], cmd[5], cmd[6]));
	}

	/**
	 * Gets the STU factory reset status
	 */
	public final int getFactoryReset() {
		byte cmd[] = new byte[] { ReportId.FactoryReset, 0, 0, 0, 0 };
		this.intf.getOOB(cmd);
		return I(cmd[1], cmd[2], cmd[3], cmd[4]);
	}

	/**
	 * Sets the STU factory reset status
	 */
	public final void setFactoryReset(int value) {
		// The value is sent most significant byte first, the same order getFactoryReset reads it
		// back in.
		byte cmd[] = new byte[] { ReportId.FactoryReset, B3(value), B2(value), B1(value), B0(value) };
		this.intf.setOOB(cmd);
	}

	/**
	 * Sets the STU firmware update mode.
	 */
	public final void setFirmwareUpdate(int value) {
		byte cmd[] = new byte[] { ReportId.FirmwareUpdate, B3(value), B2(value), B1(value), B0(value) };
		this.intf.setOOB(cmd);
	}

	/**
	 * Sets the STU reset type
	 */
	public final void setReset(ResetFlag resetFlag) {
		byte cmd[] = new byte[] { ReportId.Reset, resetFlag.getValue() };
		this.intf.setOOB(cmd);
	}

	/**
	 * Gets all HID report sizes. 
	 */
	public final int[] getReportSizeCollection() {
		byte cmd[] = new byte[512];
		cmd[0] = ReportId.ReportSizeCollection;

		// The returned array is used instead of the buffer passed in, so the reply must be at
		// least 512 bytes long or the loop runs past its end.
		cmd = this.intf.getOOB(cmd);

		int[] data = new int[256];
		// Report id 0 has no entry in the reply and is always reported as size 0.
		data[0] = 0;
		for (int i = 1; i <= 255; ++i) {
			// Each size is a big-endian 16-bit pair starting at byte 2, so entry i reads bytes 2i
			// and 2i+1; for i=255 that is bytes 510 and 511, the last of the 512-byte buffer.
			data[i] = I(cmd[0+2*i], cmd[1+2*i]);
		}
		return data;
	}
}
