package com.ValneVel.STU.Protocol;

/**
 * Progress of version 2 (RSA) encryption, from Get 0x50 or the 0x50 input report; 0 means ready.
 */
public class EncryptionStatus {
	private final byte statusCodeRSAe;
	private final byte statusCodeRSAn;
	private final byte statusCodeRSAc;
	private final byte lastResultCode;

	public EncryptionStatus(byte symmetricKeyType, byte asymmetricPaddingType, byte asymmetricKeyType,
	                        byte statusCodeRSAe, byte statusCodeRSAn, byte statusCodeRSAc, byte lastResultCode,
	                        boolean rsaeSet, boolean rsanSet, boolean sessionKeyReady) {
		this.statusCodeRSAe = statusCodeRSAe;
		this.statusCodeRSAn = statusCodeRSAn;
		this.statusCodeRSAc = statusCodeRSAc;
		this.lastResultCode = lastResultCode;
	}

	/** Status of the public exponent upload */
	public final byte getStatusCodeRSAe() { return this.statusCodeRSAe; }
	/** Status of the modulus upload */
	public final byte getStatusCodeRSAn() { return this.statusCodeRSAn; }
	/** Status of the encrypted session key */
	public final byte getStatusCodeRSAc() { return this.statusCodeRSAc; }
	/** Result of the last encryption command */
	public final byte getLastResultCode() { return this.lastResultCode; }
}
