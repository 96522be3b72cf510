package com.ValneVel.STU.Protocol;

/**
 * One sub-command of report 0x40, with its data zero-padded to 64 bytes.
 */
public class EncryptionCommand {
	private final byte encryptionCommandNumber;
	private final byte parameter;
	private final byte lengthOrIndex;
	private final byte[] data = new byte[64];

	public EncryptionCommand(EncryptionCommandNumber number, byte parameter, byte lengthOrIndex, byte[] data) {
		this(number, parameter, lengthOrIndex, data, 0, data == null ? 0 : data.length);
	}

	public EncryptionCommand(EncryptionCommandNumber number, byte parameter, byte lengthOrIndex, byte[] buf, int offset, int length) {
		this.encryptionCommandNumber = number.getValue();
		this.parameter = parameter;
		this.lengthOrIndex = lengthOrIndex;
		if (length > 0) System.arraycopy(buf, offset, this.data, 0, length);
	}

	/** Sub-command byte */
	public final byte getEncryptionCommandNumber() { return this.encryptionCommandNumber; }
	/** Parameter byte */
	public final byte getParameter() { return this.parameter; }
	/** Length of the data, or the block index */
	public final byte getLengthOrIndex() { return this.lengthOrIndex; }
	/** The 64 data bytes */
	public final byte[] getData() { return this.data; }
}
