/*
 * Defines the listener an application implements to receive a Tablet's input. It repeats every
 * decoded-report callback of IReportHandler except onDecrypt, and adds onGetReportException and
 * onUnhandledReportData. There are no default methods, so each implementer must write all 16
 * methods, even as empty bodies, as Example does.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;

/**
 * The application's listener: Tablet hands it every decoded input report.
 */
public interface ITabletHandler {
	/**
	 * Takes an STUException as an argument instead of having it thrown; PacketInterface queues
	 * such an error, with no report bytes, when its reader fails.
	 */
	void onGetReportException(STUException e);
	void onUnhandledReportData(byte[] data);
	/**
	 * PenDataOption and PenDataTimeCountSequence each carry a PenData, so a listener can forward
	 * those kinds here, as Example does.
	 */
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
