/*
 * Turns one raw input report into a decoded value and passes it to every registered
 * IReportHandler. handleReport skips the TLS packet header when asked, switches on the report id
 * and builds one callback for that id. Plain kinds are decoded once, and the same object goes to
 * all handlers. Encrypted kinds are decrypted and decoded again for each handler through that
 * handler's own onDecrypt. A report whose id has no case comes back to the caller as bytes
 * starting at the id, and no handler runs.
 */
package com.ValneVel.STU.Protocol;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Decodes input reports by report id and calls the matching IReportHandler callback.
 */
public class ReportHandler {
	/**
	 * Report ids matched in handleReport; for the pen and event kinds, each encrypted id is its
	 * plain counterpart plus 0x10.
	 */
	public static final byte ReportId_PenData = 0x01;
	public static final byte ReportId_PenDataOption = 0x02;
	public static final byte ReportId_PenDataTimeCountSequence = 0x03;
	public static final byte ReportId_PenDataEncrypted = 0x11;
	public static final byte ReportId_PenDataEncryptedOption = 0x12;
	public static final byte ReportId_PenDataTimeCountSequenceEncrypted = 0x13;
	public static final byte ReportId_DevicePublicKey = 0x14;
	public static final byte ReportId_EventDataPinPad = 0x21;
	public static final byte ReportId_EventDataKeyPad = 0x22;
	public static final byte ReportId_EventDataSignature = 0x23;
	public static final byte ReportId_EventDataPinPadEncrypted = 0x31;
	public static final byte ReportId_EventDataKeyPadEncrypted = 0x32;
	public static final byte ReportId_EventDataSignatureEncrypted = 0x33;
	public static final byte ReportId_EncryptionStatus = 0x50;

	/**
	 * A copy-on-write list lets addReportHandler run while another thread iterates in
	 * handleReport, without a ConcurrentModificationException.
	 */
	private final List<IReportHandler> handlers = new CopyOnWriteArrayList<>();

	public ReportHandler() {
	}

	public void addReportHandler(IReportHandler handler) {
		this.handlers.add(handler);
	}

	/**
	 * Decodes one report, framed as a TLS packet when isTls, and calls the handlers. Returns the report if
	 * its id is unknown, otherwise null.
	 */
	public byte[] handleReport(byte[] report, boolean isTls) {
		// A TLS report starts with the 6-byte packet header, so its id sits at index 6. For
		// example, a 13-byte TLS pen report has its id at 6 and its sample at 7..12, while a plain
		// report has its id at 0.
		final int o = isTls ? 6 : 0;
		// The encrypted records follow the id; each handler decrypts them with its own onDecrypt.
		final byte[] sealed = Arrays.copyOfRange(report, o + 1, report.length);
		// Each case only builds the callback, and the loop below applies it, so every id shares a
		// single dispatch path.
		Consumer<IReportHandler> call;
		switch (report[o]) {
			case ReportId_PenData: {
				PenData d = Protocol.decodePenData(report, o + 1);
				call = h -> h.onPenData(d);
				break;
			}
			case ReportId_PenDataOption: {
				PenDataOption d = Protocol.decodePenDataOption(report, o + 1);
				call = h -> h.onPenDataOption(d);
				break;
			}
			case ReportId_PenDataTimeCountSequence: {
				PenDataTimeCountSequence d = Protocol.decodePenDataTimeCountSequence(report, o + 1);
				call = h -> h.onPenDataTimeCountSequence(d);
				break;
			}
			case ReportId_DevicePublicKey: {
				DevicePublicKey d = Protocol.decodeDevicePublicKey(report, o + 1);
				call = h -> h.onDevicePublicKey(d);
				break;
			}
			case ReportId_EventDataPinPad: {
				EventDataPinPad d = Protocol.decodeEventDataPinPad(report, o + 1);
				call = h -> h.onEventDataPinPad(d);
				break;
			}
			case ReportId_EventDataKeyPad: {
				EventDataKeyPad d = Protocol.decodeEventDataKeyPad(report, o + 1);
				call = h -> h.onEventDataKeyPad(d);
				break;
			}
			case ReportId_EventDataSignature: {
				EventDataSignature d = Protocol.decodeEventDataSignature(report, o + 1);
				call = h -> h.onEventDataSignature(d);
				break;
			}
			case ReportId_EncryptionStatus: {
				EncryptionStatus d = Protocol.decodeEncryptionStatus(report, o + 1);
				call = h -> h.onEncryptionStatus(d);
				break;
			}
			// onDecrypt runs inside the lambda, once per handler, so each handler decodes the
			// plaintext that it produced itself. Decoding starts at 0 because sealed already
			// begins after the id.
			case ReportId_PenDataEncrypted:
				call = h -> h.onPenDataEncrypted(Protocol.decodePenDataEncrypted(h.onDecrypt(sealed), 0));
				break;
			case ReportId_PenDataEncryptedOption:
				call = h -> h.onPenDataEncryptedOption(Protocol.decodePenDataEncryptedOption(h.onDecrypt(sealed), 0));
				break;
			case ReportId_PenDataTimeCountSequenceEncrypted:
				call = h -> h.onPenDataTimeCountSequenceEncrypted(Protocol.decodePenDataTimeCountSequenceEncrypted(h.onDecrypt(sealed), 0));
				break;
			case ReportId_EventDataPinPadEncrypted:
				call = h -> h.onEventDataPinPadEncrypted(Protocol.decodeEventDataPinPadEncrypted(h.onDecrypt(sealed), 0));
				break;
			case ReportId_EventDataKeyPadEncrypted:
				call = h -> h.onEventDataKeyPadEncrypted(Protocol.decodeEventDataKeyPadEncrypted(h.onDecrypt(sealed), 0));
				break;
			case ReportId_EventDataSignatureEncrypted:
				call = h -> h.onEventDataSignatureEncrypted(Protocol.decodeEventDataSignatureEncrypted(h.onDecrypt(sealed), 0));
				break;
			default:
				// With an unknown id, a TLS report {0,0,0,0,0,0,0x7E,1} yields {0x7E,1}.
				return Arrays.copyOfRange(report, o, report.length);
		}
		// Handlers run in the order they were added; an exception thrown by one skips the rest and
		// leaves handleReport.
		for (IReportHandler handler : this.handlers) {
			call.accept(handler);
		}
		return null;
	}
}
