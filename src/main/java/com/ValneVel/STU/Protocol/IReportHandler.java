/*
 * Lists the callbacks a report decoder invokes, one per kind of input report: plain and encrypted
 * pen samples, pin pad, key pad and signature events, the device key and the encryption status.
 * ITabletHandler repeats these callbacks without onDecrypt.
 */
package com.ValneVel.STU.Protocol;

/**
 * Callbacks of ReportHandler, one per decoded input report; onDecrypt decrypts the encrypted kinds first.
 */
public interface IReportHandler {
	/**
	 * Must return plain bytes for parsing; each encrypted event class, such as
	 * EventDataPinPadEncrypted, wraps a plain event plus a time count.
	 */
	byte[] onDecrypt(byte[] data);
	void onPenData(PenData penData);
	void onPenDataOption(PenDataOption penDataOption);
	void onPenDataEncrypted(PenDataEncrypted penDataEncrypted);
	void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption);
	void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence);
	void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted);
	void onEventDataPinPad(EventDataPinPad eventDataPinPad);
	void onEventDataKeyPad(EventDataKeyPad eventDataKeyPad);
	void onEventDataSignature(EventDataSignature eventDataSignature);
	void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventDataPinPadEncrypted);
	void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventDataKeyPadEncrypted);
	void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventDataSignatureEncrypted);
	void onDevicePublicKey(DevicePublicKey devicePublicKey);
	void onEncryptionStatus(EncryptionStatus encryptionStatus);
}
