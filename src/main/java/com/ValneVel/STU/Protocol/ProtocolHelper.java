/*
 * Static helpers on top of Protocol for driving the pad. Before a report is sent, sendTable maps
 * its id and direction to the device statuses that allow it, and the wait methods poll
 * p.getStatus() against that until the report may go or the tries run out. Image writes follow a
 * fixed order built on this: wait, send a start report, wait again, send the data as blocks or as
 * one bulk write, then commit. The flatten and resizeAndFlatten methods turn BufferedImages into
 * the one-bit, RGB565 or 24-bit buffers those writes send. The rest covers the encryption key
 * exchange, the pen inking state machine, legacy TLS packet framing and checks of return values.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TimeoutException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Date;

public final class ProtocolHelper
{
	/**
	 * Widens a byte without sign extension, so (byte)0x92 becomes 146 rather than -110; the
	 * sendTable keys and the lookup in opBitsFromReport depend on this.
	 */
	private static int unsigned(byte x) { return 0xff & x; }

	/**
	 * byte0, byte1 and byte2 take bits 0 to 7, 8 to 15 and 16 to 23 of an int; for 0xFF8040 they
	 * give the bytes 0x40, 0x80 and 0xFF, which are the blue, green and red of a packed RGB value.
	 */
	private static byte byte0(int val) { return (byte)val; }
	private static byte byte1(int val) { return (byte)(val >> 8); }
	private static byte byte2(int val) { return (byte)(val >> 16); }

	// Bit-masks of the pad status values (OpStatus_*) in which a report may be sent.

	public static final int OpDirection_Get = 0x100;
	/**
	 * The two direction flags sit in bits 8 and 9, above the report id byte, so OR-ing one with an
	 * unsigned report id gives a distinct key: Set of 0x0a is 0x20a and Get of 0x0a is 0x10a.
	 */
	public static final int OpDirection_Set = 0x200;

	/**
	 * Each status is a single bit, so one table entry can OR together every status in which its
	 * report is allowed; opStatus_from_StatusCode maps the device's numeric code onto one of these
	 * bits.
	 */
	public static final int OpStatus_Ready        = 1 << 0;
	public static final int OpStatus_Image        = 1 << 1;
	public static final int OpStatus_Capture      = 1 << 2;
	public static final int OpStatus_Calculation  = 1 << 3;
	public static final int OpStatus_Image_Boot   = 1 << 4;
	public static final int OpStatus_RomBusy      = 1 << 5;
	public static final int OpStatus_SystemReset  = 1 << 7;

	/**
	 * One row of sendTable: key is a direction flag OR an unsigned report id, and opBits is the OR
	 * of the OpStatus bits under which that report may be sent.
	 */
	private static class SendEntry {
		private int key;
		private int opBits;

		public SendEntry(int key, int opBits) {
			this.key = key;
			this.opBits = opBits;
		}
	}

	// (reportId | opDirection) => opStatus
	private static final SendEntry[] sendTable = new SendEntry[] {
		new SendEntry(OpDirection_Get | unsigned((byte)0x03), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Set | unsigned((byte)0x04), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x08), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x06), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x09), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0a), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Set | unsigned((byte)0x0a), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0b), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x0c), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0c), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Set | unsigned((byte)0x0d), OpStatus_Ready | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0d), OpStatus_Ready | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0e), OpStatus_Ready | OpStatus_Capture | OpStatus_RomBusy),
		new SendEntry(OpDirection_Set | unsigned((byte)0x0e), OpStatus_Ready | OpStatus_Capture | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x0f), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x13), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x13), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x14), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x15), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x16), OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x1a), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x1a), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x1b), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x1b), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x20), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x21), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x21), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x22), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x22), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x23), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x24), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x25), OpStatus_Ready),
		new SendEntry(OpDirection_Set | unsigned((byte)0x26), OpStatus_Image),
		new SendEntry(OpDirection_Set | unsigned((byte)0x27), OpStatus_Image),
		new SendEntry(OpDirection_Get | unsigned((byte)0x28), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x28), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x29), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x29), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2a), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2a), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2b), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2b), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2c), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2c), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2d), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2d), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2e), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2e), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x2f), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x2f), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation),
		new SendEntry(OpDirection_Get | unsigned((byte)0x32), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x32), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x40), OpStatus_Ready | OpStatus_Image | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x40), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x50), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Set | unsigned((byte)0x80), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot),
		new SendEntry(OpDirection_Get | unsigned((byte)0x92), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Set | unsigned((byte)0x92), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
		new SendEntry(OpDirection_Get | unsigned((byte)0x93), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x93), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x94), OpStatus_Ready),
		new SendEntry(OpDirection_Get | unsigned((byte)0x95), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x95), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x96), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x96), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x97), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x97), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0x98), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Set | unsigned((byte)0x9b), OpStatus_Ready | OpStatus_Capture),
		new SendEntry(OpDirection_Get | unsigned((byte)0xff), OpStatus_Ready | OpStatus_Image | OpStatus_Capture | OpStatus_Calculation | OpStatus_Image_Boot | OpStatus_RomBusy),
	};

	/**
	 * Turns the device status code into its single OpStatus bit: codes 0 to 5 map to bits 0 to 5
	 * and -1 to bit 7. Any other code throws IllegalArgumentException, which is unchecked and so
	 * also escapes the polling loops that call this.
	 */
	private static int opStatus_from_StatusCode(byte statusCodeId) {
		switch(statusCodeId) {
			case 0:  return OpStatus_Ready;
			case 1:  return OpStatus_Image;
			case 2:  return OpStatus_Capture;
			case 3:  return OpStatus_Calculation;
			case 4:  return OpStatus_Image_Boot;
			case 5:  return OpStatus_RomBusy;
			// No sendTable entry includes OpStatus_SystemReset, so while the device reports this
			// code statusCanSend returns false for every report and waitForStatusToSend keeps
			// polling.
			case -1: return OpStatus_SystemReset;
			default: throw new IllegalArgumentException("Invalid status value");
		}
	}

	// Lookup which OpBits correspond to reportId.
	private static int opBitsFromReport(byte reportId, int opDirection) {
		// Key is built exactly like the sendTable keys; e.g. reportId (byte)0x92 with
		// OpDirection_Set gives 0x292, which a sign-extended -110 would never match.
		int v = unsigned(reportId) | opDirection;
		// Linear scan in table order; the first entry with an equal key wins, so a duplicated key
		// would shadow any later row.
		for (int i = 0; i < sendTable.length; ++i) {
			if (sendTable[i].key == v) {
				return sendTable[i].opBits;
			}
		}
		// A report and direction pair missing from the table fails here, before any status is
		// read.
		throw new IllegalArgumentException("combination of reportId and opDirection is invalid");
	}

	// For use with Status.getStatusCode()
	public static boolean statusCanSend(byte statusCodeid, byte reportId, int opDirection) {
		// No device access: true when the status code's bit is among the report's allowed bits.
		// E.g. status 3 (Calculation) with a Get of 0x14 gives false, since that entry lists only
		// Ready, Image, Capture and Image_Boot. Both lookups throw on unknown input.
		final int opBits = opBitsFromReport(reportId, opDirection);
		final int opStatus = opStatus_from_StatusCode(statusCodeid);
		if ((opStatus & opBits) != 0) return true;
		return false;
	}

	/**
	 * Polls p.getStatus() until the status allows the report, sleeping delayMilliSeconds between
	 * polls. maxTries counts retries after the first poll: with 3 the status is read up to four
	 * times with three sleeps, and a TimeoutException follows the fourth failed read; with 0 only
	 * one read is made. An interrupt during the sleep also surfaces as TimeoutException, with the
	 * InterruptedException as its cause.
	 */
	public static void waitForStatusToSend(Protocol p, byte reportId, int opDirection, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		// Looked up once, before the loop, so a bad reportId and opDirection pair throws without
		// any status being read.
		final int opBits = opBitsFromReport(reportId, opDirection);

		for (;;) {
			Status status = p.getStatus();
			final int opStatus = opStatus_from_StatusCode(status.getStatusCode());
			if ((opStatus & opBits) != 0) return;

			if (maxTries == 0) throw new TimeoutException("Time out waiting for tablet to accept ReportId=" + reportId + " opDirection=" + opDirection);
			--maxTries;

			try {
				Thread.sleep(delayMilliSeconds);
			} catch (InterruptedException ex) {
				throw new TimeoutException("interrupted", ex);
			}
		}
	}

	/**
	 * Same polling and retry counting as waitForStatusToSend, but compares the raw status code for
	 * equality and needs no table entry, so any code, including -1, can be awaited without an
	 * IllegalArgumentException.
	 */
	public static void waitForStatus(Protocol p, byte statusId, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		for (;;) {
			Status status = p.getStatus();
			if (status.getStatusCode() == statusId) return;

			if (maxTries == 0) throw new TimeoutException("Time out waiting for tablet status " + statusId);
			--maxTries;

			try {
				Thread.sleep(delayMilliSeconds);
			} catch (InterruptedException ex) {
				throw new TimeoutException("interrupted", ex);
			}
		}
	}

	/**
	 * Encryption counts as supported exactly when the device returns a non-empty DH prime.
	 */
	public static boolean supportsEncryption(DHprime dhPrime) {
		if (!dhPrime.isEmpty()) return true;
		return false;
	}

	/**
	 * Reads the DH prime from the device on every call; nothing is cached.
	 */
	public static boolean supportsEncryption(Protocol p) throws STUException {
		return supportsEncryption(p.getDHprime());
	}

	/**
	 * setHostPublicKey runs before any polling, and maxTries and delayMilliSeconds govern only the
	 * status wait that follows; if that wait times out, a TimeoutException is thrown and no device
	 * key is read.
	 */
	public static PublicKey setHostPublicKeyAndPollForDevicePublicKey(Protocol p, PublicKey publicKey, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		p.setHostPublicKey(publicKey);
		// The device key is read only once the pad's status allows a Get of the device public key.
		ProtocolHelper.waitForStatusToSend(p, ReportHandler.ReportId_DevicePublicKey, OpDirection_Get, maxTries, delayMilliSeconds);
		return p.getDevicePublicKey();
	}

	/**
	 * Two separate limits apply: maxTries and delayMilliSeconds bound the status poll before the
	 * command is sent, and timeoutMilliSeconds bounds the wait for the EncryptionStatus report
	 * afterwards, measured from just after the first getEncryptionStatus call returns.
	 */
	public static EncryptionStatus generateSymmetricKeyAndWaitForEncryptionStatus(Protocol p, int maxTries, long delayMilliSeconds, long timeoutMilliSeconds)
	throws STUException
	{
		// The sendTable entry for a Set of 0x40 allows only OpStatus_Ready, so this waits for the
		// Ready status.
		ProtocolHelper.waitForStatusToSend(p, (byte)0x40, OpDirection_Set, maxTries, delayMilliSeconds);

		InterfaceQueue queue = p.getInterface().interfaceQueue();
		// On TLS the reports in the queue keep their 6-byte packet header.
		final int o = (p.getInterface() instanceof InterfaceTLS) ? 6 : 0;

		p.setEncryptionCommand(Protocol.initializeGenerateSymmetricKey());

		EncryptionStatus status = p.getEncryptionStatus();
		// The status is read once straight after the command; a non-zero last result code is
		// handed back to the caller as it is, with no exception and no wait on the queue.
		if (status.getLastResultCode() != 0) {
			return status;
		}

		// wait up to timeoutMilliSeconds ms for EncryptionStatus report
		Date endTimeout = new Date(new Date().getTime() + timeoutMilliSeconds);
		for (;;) {
			// A null report ends the loop and leads to the TimeoutException below.
			byte[] report = queue.wait_until_getReport(endTimeout);
			if (report == null) break;
			// Only an encryption status report of at least 16 bytes counts. Other reports taken from
			// the queue here are dropped.
			if (report.length >= o + 16 && report[o] == ReportHandler.ReportId_EncryptionStatus) {
				// Decoding starts at o + 1, just past the report id byte; on TLS the id is at
				// index 6 and the fields begin at index 7, so such a report must be at least 22
				// bytes long.
				return Protocol.decodeEncryptionStatus(report, o + 1);
			}
		}
		throw new TimeoutException("Time out waiting for report EncryptionStatus");
	}

	/**
	 * Returns encodingFlag unchanged when any of bits 1 to 3 (mask 0x0e) is set; otherwise the
	 * whole value is replaced by a default chosen by productId, so a lone bit 0 is dropped. E.g.
	 * productId 163 with flag 0x01 gives 6, productId 165 with 0x00 gives 15, and an unlisted id
	 * gives 2.
	 */
	public static byte simulateEncodingFlag(short productId, byte encodingFlag) {
		// no encoding bits reported: fill in defaults for the device
		if ((encodingFlag & 0x0e) == 0) {
			switch (productId) {
				case 161: {
					encodingFlag = 2;
					break;
				}
				case 162: {
					encodingFlag = 2;
					break;
				}
				case 163: {
					encodingFlag = 6;
					break;
				}
				case 164: case 166: {
					encodingFlag = 2;
					break;
				}
				case 165: case 167: case 168: {
					encodingFlag = 15;
					break;
				}
				default: {
					encodingFlag = 2;
					break;
				}
			}
		}
		return encodingFlag;
	}

	/**
	 * Colour is read from bits 2 and 3 (mask 0x0c); of the defaults in simulateEncodingFlag, 6 and
	 * 15 report colour and 2 does not.
	 */
	public static boolean encodingFlagSupportsColor(byte encodingFlag) {
		if ((encodingFlag & 0x0c) != 0) return true;
		return false;
	}

	/**
	 * Full-screen transfer: waits until a Set of 0x25 is allowed, sends the start report for
	 * encodingMode, then hands the bytes to writeImageCommon, which waits again, sends them and
	 * commits. rgb is sent as given with no conversion; flatten and resizeAndFlatten produce
	 * buffers in the layouts of the encoding modes.
	 */
	public static void writeImage(Protocol p, EncodingMode encodingMode, int blockSize, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		ProtocolHelper.waitForStatusToSend(p, (byte)0x25, OpDirection_Set, maxTries, delayMilliSeconds);
		p.setStartImageData(encodingMode);
		writeImageCommon(p, encodingMode, blockSize, rgb, maxTries, delayMilliSeconds);
	}

	@Deprecated
	public static void writeImage(Protocol p, EncodingMode encodingMode, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		// Fixed block size of 0xfd (253) bytes per data block.
		writeImage(p, encodingMode, 0xfd, rgb, maxTries, delayMilliSeconds);
	}

	/**
	 * Same sequence as writeImage, except that the start report is the area form carrying
	 * rectangle.
	 */
	public static void writeImageArea(Protocol p, EncodingMode encodingMode, Rectangle rectangle, int blockSize, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		ProtocolHelper.waitForStatusToSend(p, (byte)0x25, OpDirection_Set, maxTries, delayMilliSeconds);
		p.setStartImageDataArea(encodingMode, rectangle);
		writeImageCommon(p, encodingMode, blockSize, rgb, maxTries, delayMilliSeconds);
	}

	@Deprecated
	public static void writeImageArea(Protocol p, EncodingMode encodingMode, Rectangle rectangle, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		// Delegates with the same 253-byte block size as the other deprecated overloads.
		writeImageArea(p, encodingMode, rectangle, 0xfd, rgb, maxTries, delayMilliSeconds);
	}

	/**
	 * Shared tail of every image write, run after a start report has been sent. It waits until a
	 * Set of 0x26 is allowed, sends the data and always ends with a commit, even when rgb is empty
	 * and no data block goes out.
	 */
	private static void writeImageCommon(Protocol p, EncodingMode encodingMode, int blockSize, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		ProtocolHelper.waitForStatusToSend(p, (byte)0x26, OpDirection_Set, maxTries, delayMilliSeconds);

		// Bulk modes skip report framing and push the whole buffer through a single interface
		// write.
		if (encodingMode == EncodingMode.EncodingMode_1bit_Bulk
				|| encodingMode == EncodingMode.EncodingMode_16bit_Bulk
				|| encodingMode == EncodingMode.EncodingMode_24bit_Bulk) {
			p.getInterface().write(rgb);
		} else {
			int offset = 0;
			int count = rgb.length;
			// Splits rgb into blockSize chunks in order; e.g. 600 bytes with blockSize 253 go out
			// as 253, 253 and 94 bytes at offsets 0, 253 and 506.
			while (count != 0) {
				int size = count > blockSize ? blockSize : count;
				p.setImageDataBlock(new ImageDataBlock(rgb, offset, size));
				offset += size;
				count -= size;
			}
		}

		p.setEndImageData(EndImageDataFlag.Commit);
	}

	/**
	 * Older integer-flag form of the same start, data and commit sequence, with the block size
	 * fixed at 253; bit 0x10 of encodingFlag alone selects the bulk write.
	 */
	@Deprecated
	public static void writeImage(Protocol p, int encodingFlag, byte[] rgb, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		waitForStatusToSend(p, (byte)0x25, OpDirection_Set, maxTries, delayMilliSeconds);
		p.setStartImageData(encodingFlag); // Send START_IMAGE_DATA packet.

		waitForStatusToSend(p, (byte)0x26, OpDirection_Set, maxTries, delayMilliSeconds);

		final int blockSize = 0xfd;

		if ((encodingFlag & 0x10) != 0) {
			p.getInterface().write(rgb); // bulk transfer
		}
		else
		{
			int offset = 0;
			int count = rgb.length;
			while (count != 0) {
				int size = count > blockSize ? blockSize : count;
				p.setImageDataBlock(new ImageDataBlock(rgb, offset, size)); // Send one IMAGE_DATA_BLOCK packet of 'size' bytes.
				offset += size;
				count -= size;
			}
		}

		p.setEndImageData(EndImageDataFlag.Commit); // Send END_IMAGE_DATA packet.
	}

	/**
	 * Returns 1 for ink and 0 otherwise by OR-ing the red, green and blue bytes and comparing the
	 * result with 0x80; alpha is ignored. The OR is never below the largest channel, so 0x808080
	 * is ink while 0x800100 gives 0x81 and is not.
	 */
	public static int isInk(int xRGB) {
		int mask =   ((xRGB >> 16) & 0xff)
				   | ((xRGB >>  8) & 0xff)
				   | ((xRGB >>  0) & 0xff);
		if (mask <= 0x80) return 1;
		return 0;
	}

	/**
	 * Rounds to the nearest integer and limits it to 0..255, e.g. 270.4 gives 255 and -3.6 gives
	 * 0.
	 */
	private static int clamp(float v) {
		return Math.min(Math.max(Math.round(v), 0), 0xff);
	}

	/**
	 * Floyd–Steinberg style dither of band 0 of orig into a one-bit image where sample 1 is a
	 * bright pixel and 0 a dark one. Pixels are visited row by row; each is thresholded at 0x80
	 * and its error is spread with weights 7/16, 3/16, 5/16 and 1/16 to the right, lower-left,
	 * lower and lower-right neighbours, all of which are still unvisited.
	 */
	public static BufferedImage ditherImage(BufferedImage orig)
	{
		final int width = orig.getWidth();
		final int height = orig.getHeight();

		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		WritableRaster dstRaster = dst.getRaster();
		Raster srcRaster = orig.getRaster();
		// Working copy of band 0 as floats in row-major order, index = y * width + x; diffused
		// error is written into this array and orig is left unchanged.
		float [] srcPixels = srcRaster.getSamples(0, 0, width, height, 0, (float[])null);

		for (int y = 0, index = 0; y != height; ++y) {
			for (int x = 0; x != width; ++x, ++index) {
				float oldpixel = srcPixels[index];
				float newpixel;
				if (oldpixel < 0x80) {
					dstRaster.setSample(x, y, 0, 0);
					newpixel = oldpixel;
				} else {
					dstRaster.setSample(x, y, 0, 1);
					// Error is the old value minus the chosen level, 0 or 255: a 200 turns white
					// with error -55, pushing 0.4375 × -55, about -24, onto the right neighbour,
					// so a 150 there becomes 126.
					newpixel = oldpixel - 0xff;
				}
				// Only pixels off the border spread their error, which also keeps index - 1 +
				// width and index + 1 + width inside the array; border pixels are thresholded on
				// their own.
				if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
					srcPixels[index + 1]          = clamp(srcPixels[index + 1]          + (0.4375f * newpixel));
					srcPixels[index - 1 + width]  = clamp(srcPixels[index - 1 + width]  + (0.1875f * newpixel));
					srcPixels[index     + width]  = clamp(srcPixels[index     + width]  + (0.3125f * newpixel));
					srcPixels[index + 1 + width]  = clamp(srcPixels[index + 1 + width]  + (0.0625f * newpixel));
				}
			}
		}

		return dst;
	}


	/**
	 * Packs one bit per pixel, most significant bit first, with each row padded to a whole byte.
	 * Every bit starts as 1 and each ink pixel clears its bit, so ink is 0 while non-ink pixels
	 * and row padding stay 1. scanlineSize is the stride of rgb, so pixels past screenWidth in
	 * each row are skipped.
	 */
	public static byte[] flattenMonochrome(int[] rgb, int screenWidth, int screenHeight, int scanlineSize)
	{
		if (scanlineSize < screenWidth) throw new IllegalArgumentException("stride must be bigger than screenWidth");
		if (rgb.length != scanlineSize * screenHeight) throw new IllegalArgumentException("rgb incorrect length");

		// round up to the next multiple of 8
		final int fillBits = (screenWidth & 7) != 0 ? 8 : 0;
		// E.g. screenWidth 10: 10 & ~7 is 8, plus 8 fill bits gives 16 bits, so 2 bytes per row; a
		// width of 16 needs no fill and also takes 2 bytes.
		int bytesWidthRoundedUp = (screenWidth & ~7) + fillBits;

		// Output rows are contiguous with no stride padding, so 10 × 4 pixels take 2 × 4 = 8
		// bytes.
		int totalSize = bytesWidthRoundedUp / 8 * screenHeight;
		byte[] flattenedData = new byte[totalSize];
		Arrays.fill(flattenedData, (byte)-1); // Set all bits in stream to 1.

		int rgb_Y = 0;
		int dstOffset = 0;
		for (int rows = screenHeight; rows > 0; --rows) {
			int sourcePixelCount = 0;
			for (int cols = screenWidth; cols > 0; --cols) {
				int xRGB = rgb[rgb_Y + sourcePixelCount];
				int ink = isInk(xRGB);

				// Pixel n of a row targets bit 7 - n % 8 of the current byte, so column 9 lands in
				// the row's second byte at bit 6; an ink value of 0 leaves the byte as it is.
				flattenedData[dstOffset] &=         // Only want to clear 1s
					~(ink << (7 - (sourcePixelCount % 8)));
				++sourcePixelCount;
				// dstOffset moves to the next byte after every eighth pixel of the row.
				if ((sourcePixelCount % 8) == 0) {
					++dstOffset;
				}
			}
			rgb_Y += scanlineSize;
			// Closes a partly filled last byte so the next row starts on a fresh one; for width 10
			// the count ends at 10, 10 & 7 is 2, and dstOffset goes from 1 to 2 after the first
			// row.
			if ((sourcePixelCount & 7) != 0) {
				++dstOffset; // round up to next byte
			}
		}
		return flattenedData;
	}

	/**
	 * Keeps the top 5 bits of red, 6 of green and 5 of blue in a 16-bit RGB565 value; e.g.
	 * 0xFF8040 gives 0xF800 | 0x0400 | 0x0008 = 0xFC08. Alpha and the low bits of each channel are
	 * lost.
	 */
	public static int rgb16_565(int xRGB) {
		return
			  (xRGB >> 8) & 0x0f800       // 5-bits from red
			| (xRGB >> 5) & 0x007E0       //                6-bits from green
			| (xRGB >> 3) & 0x0001F;      //                               5-bits from blue
	}


	/**
	 * Two bytes per pixel with the high byte of the RGB565 value first, so 0xFC08 is stored as
	 * 0xFC then 0x08. Output rows are packed without padding and the stride padding in rgb is
	 * skipped; the size is 2 × width × height.
	 */
	public static byte[] flattenColor16_565(int[] rgb, int screenWidth, int screenHeight, int scanlineSize)
	{
		if (scanlineSize < screenWidth) throw new IllegalArgumentException("stride must be bigger than screenWidth");
		if (rgb.length != scanlineSize * screenHeight) throw new IllegalArgumentException("rgb incorrect length");

		int totalSize = 2 * screenWidth * screenHeight;

		byte[] flattenedData = new byte[totalSize];

		int rgb_Y = 0;
		int dstOffset = 0;
		for (int rows = screenHeight; rows > 0; --rows) {
			int rgb_X = 0;
			for (int cols = screenWidth; cols > 0; --cols) {
				int xRGB = rgb[rgb_Y + rgb_X];

				int rgb16 = rgb16_565(xRGB);

				flattenedData[dstOffset++] = byte1(rgb16);
				flattenedData[dstOffset++] = byte0(rgb16);

				++rgb_X;
			}
			rgb_Y += scanlineSize;
		}
		return flattenedData;
	}

	/**
	 * Reads the width × height area at (xDst, yDst) of bi as packed ARGB ints with a stride of
	 * width, so scanlineSize equals screenWidth and both checks of the array overload pass.
	 */
	public static byte[] flattenMonochrome(BufferedImage bi, int xDst, int yDst, int width, int height)
	{
		int[] rgb = bi.getRGB(xDst, yDst, width, height, null, 0, width);
		return flattenMonochrome(rgb, width, height, width);
	}

	public static byte[] flattenMonochrome(BufferedImage bi, int width, int height)
	{
		return flattenMonochrome(bi, 0, 0, width, height);
	}

	/**
	 * Same area read as the monochrome overload, then packed as RGB565.
	 */
	public static byte[] flattenColor16_565(BufferedImage bi, int xDst, int yDst, int width, int height)
	{
		int[] rgb = bi.getRGB(xDst, yDst, width, height, null, 0, width);
		return flattenColor16_565(rgb, width, height, width);
	}

	public static byte[] flattenColor16_565(BufferedImage bi, int width, int height)
	{
		return flattenColor16_565(bi, 0, 0, width, height);
	}

	/**
	 * Three bytes per pixel in blue, green, red order, taken from the low three bytes of each ARGB
	 * int with alpha dropped; 0xFF8040 is stored as 0x40, 0x80, 0xFF, and the size is 3 × width ×
	 * height.
	 */
	public static byte[] flattenColor24(int[] rgb, int screenWidth, int screenHeight, int scanlineSize)
	{
		if (scanlineSize < screenWidth) throw new IllegalArgumentException("stride must be bigger than screenWidth");
		if (rgb.length != scanlineSize * screenHeight) throw new IllegalArgumentException("rgb incorrect length");

		int totalSize = 3 * screenWidth * screenHeight;

		byte[] flattenedData = new byte[totalSize];

		int rgb_Y = 0;
		int dstOffset = 0;
		for (int rows = screenHeight; rows > 0; --rows) {
			int rgb_X = 0;
			for (int cols = screenWidth; cols > 0; --cols) {
				int xRGB = rgb[rgb_Y + rgb_X];

				flattenedData[dstOffset++] = byte0(xRGB); // blue
				flattenedData[dstOffset++] = byte1(xRGB); // green
				flattenedData[dstOffset++] = byte2(xRGB); // red

				++rgb_X;
			}
			rgb_Y += scanlineSize;
		}
		return flattenedData;
	}

	public static byte[] flattenColor24(BufferedImage bi, int xDst, int yDst, int width, int height)
	{
		int[] rgb = bi.getRGB(xDst, yDst, width, height, null, 0, width);
		return flattenColor24(rgb, width, height, width);
	}

	public static byte[] flattenColor24(BufferedImage bi, int width, int height)
	{
		return flattenColor24(bi, 0, 0, width, height);
	}

	/**
	 * Boolean form: true means 16-bit RGB565 and false one-bit monochrome; it has no 24-bit path.
	 */
	@Deprecated
	public static byte[] flatten(BufferedImage bi, int xDst, int yDst, int width, int height, boolean useColor)
	{
		return useColor ? flattenColor16_565(bi, xDst, yDst, width, height) :
		                  flattenMonochrome(bi, xDst, yDst, width, height);
	}

	@Deprecated
	public static byte[] flatten(BufferedImage bi, int width, int height, boolean useColor)
	{
		return useColor ? flattenColor16_565(bi, width, height) :
		                  flattenMonochrome(bi, width, height);
	}

	/**
	 * Chooses the packer by encodingMode: one-bit modes go to flattenMonochrome, 16-bit ones to
	 * RGB565 and 24-bit ones to blue, green, red bytes. No dithering happens here, and any mode
	 * not listed throws IllegalArgumentException.
	 */
	public static byte[] flatten(BufferedImage bi, int xDst, int yDst, int width, int height, EncodingMode encodingMode)
	{
		switch(encodingMode) {
			case EncodingMode_1bit:
			case EncodingMode_1bit_ZLib:
			case EncodingMode_1bit_Bulk: { // Bulk modes are flattened the same as the ordinary mode.
				return flattenMonochrome(bi, xDst, yDst, width, height);
			}
			case EncodingMode_16bit:
			case EncodingMode_16bit_Bulk: { // Bulk modes are flattened the same as the ordinary mode.
				return flattenColor16_565(bi, xDst, yDst, width, height);
			}
			case EncodingMode_24bit:
			case EncodingMode_24bit_Bulk: { // Bulk modes are flattened the same as the ordinary mode.
				return flattenColor24(bi, xDst, yDst, width, height);
			}
			default: {
				throw new IllegalArgumentException("invalid/unknown EncodingMode");
			}
		}
	}

	public static byte[] flatten(BufferedImage bi, int width, int height, EncodingMode encodingMode)
	{
		return flatten(bi, 0, 0, width, height, encodingMode);
	}

	/**
	 * Stretch fills the destination and ignores aspect ratio, Fit scales to fit and centres on the
	 * background colour, and Clip copies at one-to-one scale, cropping or centring on each axis.
	 */
	public enum Scale { Stretch, Fit, Clip }

	/**
	 * Alignment for Scale.Clip: the horizontal choice goes in the low nibble and the vertical
	 * choice in the next one, combined with OR, so Clip.Right | Clip.Bottom is 0x22. Unknown
	 * nibble values fall back to Left or Top, and alignment only matters on an axis where the
	 * source is larger than the destination.
	 */
	public static class Clip {
		public static final int Left    = 0;
		public static final int Center  = 1;
		public static final int Right   = 2;

		public static final int Top     = 0;
		public static final int Middle  = 1 << 4;
		public static final int Bottom  = 2 << 4;
	}

	/**
	 * Draws the widthSrc × heightSrc area at (xSrc, ySrc) of src into a dstWidth × dstHeight RGB
	 * image according to scale, dithers it if asked for one-bit modes, then packs it with flatten.
	 * When the sizes already match nothing is drawn, so scale, bgColor and align are ignored.
	 * align is read only by Clip; bgColor fills what Fit and Clip leave uncovered and is passed to
	 * drawImage for transparent source pixels.
	 */
	public static byte[] resizeAndFlatten(
		BufferedImage src, int xSrc, int ySrc, int widthSrc, int heightSrc,
		int dstWidth, int dstHeight, EncodingMode encodingMode,
		Scale scale, Color bgColor, int align, boolean dither)
	{
		BufferedImage image;

		// Equal sizes skip drawing altogether and pass the source area on as it is.
		if (widthSrc == dstWidth && heightSrc == dstHeight) {
			// getSubimage shares pixel data with src; nothing below writes into it, since
			// ditherImage builds a new image.
			image = src.getSubimage(xSrc, ySrc, widthSrc, heightSrc);
		} else {
			/*
				With Clip, a source smaller than the destination in one dimension is centered
				in that dimension instead of being stretched.
			*/
			int xt, xs0, width0, yt, ys0, height0;
			// From here on widthSrc and heightSrc hold the far corner (x2, y2) of the destination
			// rectangle, and width0 and height0 the far corner of the source rectangle, as the
			// corner-based drawImage call below expects.
			image = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			try {
				switch(scale) {

					// Whole source area onto the whole destination; no background is cleared, as
					// the draw covers every destination pixel.
					case Stretch: {
						xt = 0;
						yt = 0;
						width0 = widthSrc;
						height0 = heightSrc;
						xs0 = 0;
						ys0 = 0;
						widthSrc = dstWidth;
						heightSrc = dstHeight;
						break;
					}

					case Clip: {
						graphics.setBackground(bgColor);
						graphics.clearRect(0, 0, dstWidth, dstHeight);

						// Wider source: a dstWidth-wide window is cut at the aligned offset, e.g.
						// 400 wide into 320 with Clip.Center gives xs0 = 40 and width0 = 360,
						// drawn to x 0..320.
						if (widthSrc > dstWidth) {
							switch(align & 0xf) {
								default:
								case Clip.Left:  { xs0 = 0; break; }
								case Clip.Center: { xs0 = (widthSrc - dstWidth) / 2; break; }
								case Clip.Right:  { xs0 = widthSrc - dstWidth; break; }
							}
							width0 = xs0 + dstWidth;
							xt = 0;
							widthSrc = dstWidth;
						} else {
							// Narrower or equal source: drawn whole at one-to-one scale and
							// centred, e.g. 200 wide into 320 gives xt = 60 and a far corner of
							// 260.
							xs0 = 0;
							width0 = widthSrc;
							xt = (dstWidth - widthSrc) / 2;
							widthSrc = xt + widthSrc;
						}
						// Same logic vertically using the second nibble of align; e.g. 300 high
						// into 240 with Clip.Bottom gives ys0 = 60 and height0 = 300.
						if (heightSrc > dstHeight) {
							switch((align >> 4) & 0xf) {
								default:
								case Clip.Top:         { ys0 = 0; break; }
								case Clip.Middle >> 4: { ys0 = (heightSrc - dstHeight) / 2; break; }
								case Clip.Bottom >> 4: { ys0 = heightSrc - dstHeight; break; }
							}
							height0 = ys0 + dstHeight;
							yt = 0;
							heightSrc = dstHeight;
						} else {
							ys0 = 0;
							height0 = heightSrc;
							yt = (dstHeight - heightSrc) / 2;
							heightSrc = yt + heightSrc;
						}
						break;
					}

					// Fit: the larger aspect ratio decides which side fills the destination. E.g.
					// 400 × 200 into 320 × 240: 2.0 > 1.33, so the image is drawn 320 × 160 at yt
					// = 40, leaving 40-pixel bands of bgColor above and below.
					default: { // Fit
						graphics.setBackground(bgColor);
						graphics.clearRect(0, 0, dstWidth, dstHeight);

						int drawWidth, drawHeight;
						float srcAspect = (float)widthSrc / (float)heightSrc;
						float dstAspect = (float)dstWidth / (float)dstHeight;
						if (srcAspect > dstAspect) {
							drawWidth = dstWidth;
							drawHeight = Math.round(drawWidth / srcAspect);
						} else {
							drawHeight = dstHeight;
							drawWidth = Math.round(drawHeight * srcAspect);
						}
						xt = (dstWidth - drawWidth) / 2;
						yt = (dstHeight - drawHeight) / 2;
						width0 = widthSrc;
						height0 = heightSrc;
						widthSrc = xt + drawWidth;
						heightSrc = yt + drawHeight;
						xs0 = 0;
						ys0 = 0;
						break;
					}
				}

				// The source corners so far are relative to the requested area, so its origin is
				// added to each; Stretch and Fit set xs0 and ys0 to 0, which makes their source
				// rectangle exactly that area.
				xs0 += xSrc;
				ys0 += ySrc;
				width0 += xSrc;
				height0 += ySrc;

				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.drawImage(
					src, xt, yt, widthSrc, heightSrc, xs0, ys0, width0, height0, bgColor, null);
			} finally {
				// In finally so the Graphics2D is disposed even if drawing throws.
				graphics.dispose();
			}
		}

		// Only the one-bit modes are dithered; colour modes ignore the dither flag.
		switch(encodingMode) {
			case EncodingMode_1bit:
			case EncodingMode_1bit_ZLib:
			case EncodingMode_1bit_Bulk: { // Bulk modes are dithered the same as the ordinary mode.
				if (dither) image = ditherImage(image);
				break;
			}
			default: break;
		}
		// Flattened from the origin of the prepared image, which is exactly dstWidth × dstHeight
		// in both branches.
		return flatten(image, dstWidth, dstHeight, encodingMode);
	}

	/**
	 * Uses all of src as the source area.
	 */
	public static byte[] resizeAndFlatten(
		BufferedImage src,
		int dstWidth, int dstHeight, EncodingMode encodingMode,
		Scale scale, Color bgColor, int align, boolean dither)
	{
		return resizeAndFlatten(src, 0, 0, src.getWidth(), src.getHeight(), dstWidth, dstHeight, encodingMode, scale, bgColor, align, dither);
	}

	/**
	 * Boolean form with the same placement logic as the EncodingMode version; true gives RGB565
	 * with no dithering, and false gives one-bit output that is dithered only when dither is set.
	 */
	@Deprecated
	public static byte[] resizeAndFlatten(BufferedImage src, int xSrc, int ySrc, int widthSrc, int heightSrc,
		int dstWidth, int dstHeight, boolean useColor, Scale scaleing, Color bgColor, int align, boolean dither)
	{
		BufferedImage image;

		if (widthSrc == dstWidth && heightSrc == dstHeight) {
			image = src.getSubimage(xSrc, ySrc, widthSrc, heightSrc);
		} else {
			/*
				With Clip, a source smaller than the destination in one dimension is centered
				in that dimension instead of being stretched.
			*/
			int xt, xs0, width0, yt, ys0, height0;
			image = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			try {
				switch(scaleing) {

					case Stretch: {
						xt = 0;
						yt = 0;
						width0 = widthSrc;
						height0 = heightSrc;
						xs0 = 0;
						ys0 = 0;
						widthSrc = dstWidth;
						heightSrc = dstHeight;
						break;
					}

					case Clip: {
						graphics.setBackground(bgColor);
						graphics.clearRect(0, 0, dstWidth, dstHeight);

						if (widthSrc > dstWidth) {
							switch(align & 0xf) {
								default:
								case Clip.Left:  { xs0 = 0; break; }
								case Clip.Center: { xs0 = (widthSrc - dstWidth) / 2; break; }
								case Clip.Right:  { xs0 = widthSrc - dstWidth; break; }
							}
							width0 = xs0 + dstWidth;
							xt = 0;
							widthSrc = dstWidth;
						} else {
							xs0 = 0;
							width0 = widthSrc;
							xt = (dstWidth - widthSrc) / 2;
							widthSrc = xt + widthSrc;
						}
						if (heightSrc > dstHeight) {
							switch((align >> 4) & 0xf) {
								default:
								case Clip.Top:         { ys0 = 0; break; }
								case Clip.Middle >> 4: { ys0 = (heightSrc - dstHeight) / 2; break; }
								case Clip.Bottom >> 4: { ys0 = heightSrc - dstHeight; break; }
							}
							height0 = ys0 + dstHeight;
							yt = 0;
							heightSrc = dstHeight;
						} else {
							ys0 = 0;
							height0 = heightSrc;
							yt = (dstHeight - heightSrc) / 2;
							heightSrc = yt + heightSrc;
						}
						break;
					}

					default: { // Fit
						graphics.setBackground(bgColor);
						graphics.clearRect(0, 0, dstWidth, dstHeight);

						int drawWidth, drawHeight;
						float srcAspect = (float)widthSrc / (float)heightSrc;
						float dstAspect = (float)dstWidth / (float)dstHeight;
						if (srcAspect > dstAspect) {
							drawWidth = dstWidth;
							drawHeight = Math.round(drawWidth / srcAspect);
						} else {
							drawHeight = dstHeight;
							drawWidth = Math.round(drawHeight * srcAspect);
						}
						xt = (dstWidth - drawWidth) / 2;
						yt = (dstHeight - drawHeight) / 2;
						width0 = widthSrc;
						height0 = heightSrc;
						widthSrc = xt + drawWidth;
						heightSrc = yt + drawHeight;
						xs0 = 0;
						ys0 = 0;
						break;
					}
				}

				xs0 += xSrc;
				ys0 += ySrc;
				width0 += xSrc;
				height0 += ySrc;

				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.drawImage(
					src, xt, yt, widthSrc, heightSrc, xs0, ys0, width0, height0, bgColor, null);
			} finally {
				graphics.dispose();
			}
		}

		return useColor ? flattenColor16_565(image, dstWidth, dstHeight) :
		                  flattenMonochrome((dither) ? ditherImage(image) : image, dstWidth, dstHeight);
	}

	@Deprecated
	public static byte[] resizeAndFlatten(
		BufferedImage src,
		int dstWidth, int dstHeight, boolean useColor,
		Scale scaling, Color bgColor, int align, boolean dither)
	{
		return resizeAndFlatten(src, 0, 0, src.getWidth(), src.getHeight(), dstWidth, dstHeight, useColor, scaling, bgColor, align, dither);
	}

	/**
	 * Default pair of pressure marks; getNextInkState takes its threshold as a parameter, so this
	 * value applies only where a caller passes it in.
	 */
	public static final InkThreshold k_factoryDefaultInkThreshold =
		new InkThreshold(21, 17);

	/**
	 * One step of the inking state machine per pen sample, with hysteresis: while the state has
	 * the isOff bit, pressure must reach the on mark to count, otherwise it only has to stay at or
	 * above the off mark. Failing that, or with inRange 0, the result is Last if the state had the
	 * isInk bit and Up if not. A counting sample moves Up or Last to Down, Down to First, and any
	 * other state to Inking.
	 */
	public static InkState getNextInkState(InkState inkState, int inRange, int pressure, InkThreshold inkThreshold) {
		if (   inRange == 0 // tip is not in range ?
			|| (((inkState.getValue() & InkState.InkState_isOff.getValue()) != 0)
				&&  (pressure < inkThreshold.getOnPressureMark())
			   ) // pen was off, has not reached on threshold
			|| (((inkState.getValue() &     InkState.InkState_isOff.getValue()) == 0)
				&&  (pressure < inkThreshold.getOffPressureMark())
			   ) // pen was on, has not reached off threshold
		)
		{
			// With an on mark of 21 and an off mark of 17, a pen whose state has isOff set needs
			// pressure 21 to start, while one without it keeps counting at 18 until pressure drops
			// below 17.
			return (inkState.getValue() & InkState.InkState_isInk.getValue()) != 0 ? InkState.InkState_Last : InkState.InkState_Up; // ink up
		}

		switch(inkState) {
			case InkState_Up:
			case InkState_Last: return InkState.InkState_Down; // ink down
			case InkState_Down: return InkState.InkState_First; // ink start
			default: break;
		}
		return InkState.InkState_Inking;
	}

	/**
	 * Same data path as writeImage, but opened with a ROM start report once a Set of 0x94 is
	 * allowed; the encoding mode for the data phase comes from romStartImageData itself.
	 */
	public static void writeRomImage(Protocol p, RomStartImageData romStartImageData, int blockSize, byte[] rgbData, int maxTries, long delayMilliSeconds)
	throws STUException
	{
		waitForStatusToSend(p, (byte)0x94, OpDirection_Set, maxTries, delayMilliSeconds);
		p.setRomStartImageData(romStartImageData);

		writeImageCommon(p, romStartImageData.getEncodingMode(), blockSize, rgbData, maxTries, delayMilliSeconds);
	}

	/**
	 * Builds a 7-byte buffer: the 6-byte header written by TlsProtocol.setPacketHeader with the
	 * value 0x0102, then the report id at index 6.
	 */
	public static byte[] makeLegacyGetReport(byte reportId) {
		byte[] sendBuffer = new byte[6 + 1];
		TlsProtocol.setPacketHeader(sendBuffer, (short)0x0102);
		sendBuffer[6] = reportId;
		return sendBuffer;
	}

	/**
	 * Header with 0x0103 followed by a copy of the whole report, so the buffer is report.length +
	 * 6 bytes.
	 */
	public static byte[] makeLegacySetReport(byte[] report) {
		byte[] sendBuffer = new byte[6 + report.length];
		TlsProtocol.setPacketHeader(sendBuffer, (short)0x0103);
		System.arraycopy(report, 0, sendBuffer, 6, report.length);
		return sendBuffer;
	}

	/**
	 * Same framing with 0x0106 around raw data; the caller's array is copied into the new buffer.
	 */
	public static byte[] makeLegacyWrite(byte[] data) {
		byte[] sendBuffer = new byte[6 + data.length];
		TlsProtocol.setPacketHeader(sendBuffer, (short)0x0106);
		System.arraycopy(data, 0, sendBuffer, 6, data.length);
		return sendBuffer;
	}

	/**
	 * Waits until the deadline for a return packet and returns it if its status is a
	 * success. Other packets are taken and skipped.
	 */
	public static byte[] waitForReturn(InterfaceQueue iq, long timeout, SendHint sendHint)
	throws SendException, TimeoutException
	{
		// The deadline is fixed once, so time spent on skipped packets counts against timeout.
		Date endTimeout = new Date(System.currentTimeMillis() + timeout);
		for (;;) {
			byte[] report = iq.wait_until_getReport(endTimeout);
			if (report == null) {
				break; // time out waiting for data
			}
			// Every report taken is decoded as a return value, and those whose packet id is not
			// PacketId_Return are dropped from the queue.
			TlsProtocol.ReturnValue returnValue = TlsProtocol.decodeReport_ReturnValue(report);
			if (returnValue.getPacketId() == TlsProtocol.PacketId_Return) {
				// return if successful
				if ((returnValue.getReturnValueStatus() & ~0x7fff) == 0) {
					return report; // return if MSB is zero
				}
				// A status with bit 15 or any higher bit set, e.g. 0x8001, is raised as
				// SendException with the status and sendHint, whereas 0x0005 counts as success
				// here.
				throw new SendException(returnValue.getReturnValueStatus(), sendHint);
			}
		}
		throw new TimeoutException("Time out waiting for tablet");
	}

	public static void checkReturnValueStatus(byte[] report)
	throws SendException
	{
		short returnValueStatus = TlsProtocol.decodeReport_returnValueStatus(report);
		// Stricter than waitForReturn: any non-zero status throws, so 0x0005 passes there but
		// fails here; the exception carries a freshly constructed SendHint.
		if (returnValueStatus != 0) {
			throw new SendException(returnValueStatus, new SendHint());
		}
	}


}
