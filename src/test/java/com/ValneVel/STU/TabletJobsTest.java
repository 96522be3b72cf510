package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import com.ValneVel.STU.Protocol.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** One test per job of the library, through Tablet as a caller uses it, against the stand-in tablet. */
class TabletJobsTest {
	static StandIn standIn;
	Tablet tablet;

	@BeforeAll
	static void start() throws Exception { standIn = StandIn.tls(); }

	@AfterAll
	static void stop() { standIn.close(); }

	@AfterEach
	void disconnect() {
		if (tablet != null) tablet.disconnect();
		// The recorder queue is static, so objects left over here would otherwise be read by the
		// next test's next calls.
		StandIn.received.clear();
	}

	/**
	 * The field is set before connecting so the after-each hook disconnects the Tablet even when
	 * the connect assertion fails.
	 */
	Tablet connect(Tablet t) throws Exception {
		tablet = t;
		assertEquals(0, tablet.tlsConnect(standIn.device()));
		return tablet;
	}

	static byte[] aes(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the last n bytes of b; if b is shorter than n, copyOfRange gets a negative start and
	 * throws.
	 */
	static byte[] last(byte[] b, int n) { return Arrays.copyOfRange(b, b.length - n, b.length); }

	/** Version 1: Diffie-Hellman over the tablet's prime and base, then AES with the 16-byte shared secret. */
	static class V1Handler implements Tablet.IEncryptionHandler {
		/**
		 * p and g are set by setDH from the tablet's prime and base. x is the host's secret
		 * exponent, kept so a test can recompute the host public key.
		 */
		BigInteger p, g, x;
		byte[] key;
		/**
		 * Counts clearKeys calls so a test can see that a raw protocol set clears the keys.
		 */
		int clears;
		public void reset() { p = null; }
		public void clearKeys() { key = null; ++clears; }
		/**
		 * Diffie-Hellman parameters are requested again only after reset drops p.
		 */
		public boolean requireDH() { return p == null; }
		public void setDH(DHprime prime, DHbase base) { p = new BigInteger(1, prime.getValue()); g = new BigInteger(1, base.getValue()); }
		public PublicKey generateHostPublicKey() {
			// A random value below 2^120, plus 2, so x is at least 2.
			x = new BigInteger(120, new SecureRandom()).add(BigInteger.TWO);
			return new PublicKey(pad16(g.modPow(x, p)), 0);
		}
		/**
		 * Shared key = (device public key)^x mod p, cut to 16 bytes like the host key.
		 */
		public void computeSharedKey(PublicKey k) { key = pad16(new BigInteger(1, k.getValue()).modPow(x, p)); }
		public byte[] decrypt(byte[] data) { return aes(key, data); }
		/**
		 * Fits a non-negative value into exactly 16 big-endian bytes. It copies right-aligned into
		 * 17 bytes, room for the sign byte toByteArray adds to a full 128-bit value, then keeps
		 * the last 16. For example, 5 becomes fifteen zero bytes then 5. A value needing more than
		 * 17 bytes makes arraycopy throw.
		 */
		static byte[] pad16(BigInteger v) {
			byte[] b = v.toByteArray(), r = new byte[17];
			System.arraycopy(b, 0, r, 17 - b.length, b.length);
			return last(r, 16);
		}
	}

	/** Version 2: an RSA key pair; the tablet's AES session key arrives encrypted with it. */
	static class V2Handler implements Tablet.IEncryptionHandler2 {
		KeyPair rsa;
		byte[] key;
		public void reset() { }
		public void clearKeys() { key = null; }
		public SymmetricKeyType getSymmetricKeyType() { return SymmetricKeyType.AES128; }
		public AsymmetricPaddingType getAsymmetricPaddingType() { return AsymmetricPaddingType.OAEP; }
		public AsymmetricKeyType getAsymmetricKeyType() { return AsymmetricKeyType.RSA1024; }
		/**
		 * The key pair is generated here, so this must run before generatePublicKey, which reads
		 * rsa. The exponent is returned as minimal big-endian bytes; for example, 65537 gives 01
		 * 00 01.
		 */
		public byte[] getPublicExponent() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				rsa = generator.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return ((RSAPublicKey)rsa.getPublic()).getPublicExponent().toByteArray();
		}
		/**
		 * A 1024-bit modulus has its top bit set, so toByteArray gives 129 bytes with a leading
		 * zero; last keeps the 128 bytes of the modulus itself.
		 */
		public byte[] generatePublicKey() { return last(((RSAPublicKey)rsa.getPublic()).getModulus().toByteArray(), 128); }
		public void computeSessionKey(byte[] sessionKey) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
				cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				key = cipher.doFinal(sessionKey);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		public byte[] decrypt(byte[] data) { return aes(key, data); }
	}

	@Test
	void connectsOverTlsAndDisconnects() throws Exception {
		connect(new Tablet());
		assertTrue(tablet.isConnected());
		assertFalse(tablet.isEmpty());
		assertEquals(256, tablet.getReportCountLengths()[0x26]);
		tablet.disconnect();
		assertFalse(tablet.isConnected());
		assertTrue(tablet.isEmpty());
	}

	@Test
	void connectingToAnAbsentUsbDeviceFails() {
		assertNotEquals(0, new Tablet().usbConnect(new UsbDevice(0x0F0F, 0x00A5, null), false));
	}

	@Test
	void readsIdentityAndState() throws Exception {
		connect(new Tablet());
		assertEquals(0, tablet.getStatus().getStatusCode());
		assertEquals("STANDIN", tablet.getInformation().getModelName());
		assertEquals(2, tablet.getInformation().getFirmwareMinorVersion());
		Capability capability = tablet.getCapability();
		assertEquals(320, capability.getScreenWidth());
		assertEquals(200, capability.getScreenHeight());
		assertEquals(0x0E, capability.getEncodingFlag());
		assertEquals(0xA5, tablet.getHidInformation().getIdProduct());
		assertEquals(0xA5, tablet.getProductId());
		assertEquals("SI00000001", tablet.getUid2());
		assertEquals("ES0000000001", tablet.getEserial());
		assertTrue(tablet.isSupported((byte)0x26));
		assertFalse(tablet.isSupported((byte)0x50));
		assertTrue(tablet.supportsWrite());
	}

	@Test
	void changesSettingsAndReadsThemBack() throws Exception {
		connect(new Tablet());
		// Each set is read back through the matching get, so a pair fails if either direction
		// encodes a field wrongly.
		tablet.setUid(0x0BADCAFE);
		assertEquals(0x0BADCAFE, tablet.getUid());
		tablet.setDefaultMode(DefaultMode.Serial);
		assertEquals(DefaultMode.Serial.getValue(), tablet.getDefaultMode());
		tablet.setInkingMode(InkingMode.Off);
		assertEquals(InkingMode.Off.getValue(), tablet.getInkingMode());
		tablet.setInkThreshold(new InkThreshold(300, 250));
		assertEquals(300, tablet.getInkThreshold().getOnPressureMark());
		assertEquals(250, tablet.getInkThreshold().getOffPressureMark());
		tablet.setHandwritingThicknessColor(new HandwritingThicknessColor(0x001F, 3));
		assertEquals(0x001F, tablet.getHandwritingThicknessColor().getPenColor());
		assertEquals(3, tablet.getHandwritingThicknessColor().getPenThickness());
		tablet.setBackgroundColor(0x07E0);
		assertEquals(0x07E0, tablet.getBackgroundColor());
		tablet.setHandwritingDisplayArea(new Rectangle(10, 20, 300, 180));
		assertEquals(300, tablet.getHandwritingDisplayArea().getLowerRightXpixel());
		assertEquals(20, tablet.getHandwritingDisplayArea().getUpperLeftYpixel());
		tablet.setBacklightBrightness(3);
		assertEquals(3, tablet.getBacklightBrightness());
		tablet.setScreenContrast(40);
		assertEquals(40, tablet.getScreenContrast());
		tablet.setPenDataOptionMode(PenDataOptionMode.SequenceNumber);
		assertEquals(PenDataOptionMode.SequenceNumber.getValue(), tablet.getPenDataOptionMode());
		tablet.setReportRate(150);
		assertEquals(150, tablet.getReportRate());
		tablet.setRenderingMode(RenderingMode.Fast);
		assertEquals(RenderingMode.Fast.getValue(), tablet.getRenderingMode());
		tablet.setBootScreen(BootScreenFlag.RomImage);
		assertEquals(BootScreenFlag.RomImage.getValue(), tablet.getBootScreen());
		// Byte 0 is the report id 0x93 and byte 1 the mode type; getData returns the 11 bytes
		// after them, indexes 2 to 12.
		byte[] mode = { (byte)0x93, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		tablet.setOperationMode(new OperationMode(mode));
		assertEquals(2, tablet.getOperationMode().getOperationModeType());
		assertArrayEquals(Arrays.copyOfRange(mode, 2, 13), tablet.getOperationMode().getData());
		// A 128-bit probable prime has its top bit set, so pad16 drops the sign byte and gives
		// exactly the 16 bytes the prime report holds.
		byte[] prime = V1Handler.pad16(BigInteger.probablePrime(128, new SecureRandom()));
		tablet.setDHprime(new DHprime(prime, 0));
		tablet.setDHbase(new DHbase(new byte[] { 0, 5 }, 0));
		assertArrayEquals(prime, tablet.getDHprime().getValue());
		assertArrayEquals(new byte[] { 0, 5 }, tablet.getDHbase().getValue());
	}

	@Test
	void resetBringsBackStartValues() throws Exception {
		connect(new Tablet());
		tablet.setUid(7);
		tablet.reset();
		assertEquals(0x12345678, tablet.getUid());
	}

	@Test
	void clearsScreenAndArea() throws Exception {
		connect(new Tablet());
		tablet.setBackgroundColor(0xF800);
		tablet.setClearScreen();
		assertEquals(0xF80000, standIn.screen().getRGB(5, 5) & 0xFFFFFF);
		tablet.setBackgroundColor(0x001F);
		// The rectangle is inclusive, 0..9 each way, so (5,5) turns blue (0x001F widened to
		// 0x0000F8) while (15,15) keeps the earlier red.
		tablet.setClearScreenArea(new Rectangle(0, 0, 9, 9));
		assertEquals(0x0000F8, standIn.screen().getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0xF80000, standIn.screen().getRGB(15, 15) & 0xFFFFFF);
	}

	@Test
	void showsImages() throws Exception {
		connect(new Tablet());
		BufferedImage picture = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; ++x) for (int y = 0; y < 100; ++y) picture.setRGB(x, y, x < 80 ? 0xFF0000 : 0x0000FF);
		// The 160 by 100 picture, red on its left half and blue on its right, is fitted to the 320
		// by 200 screen. Red therefore lands at (10,10) and blue at (300,190).
		byte[] rgb = ProtocolHelper.resizeAndFlatten(picture, 320, 200, EncodingMode.EncodingMode_24bit, ProtocolHelper.Scale.Fit, Color.WHITE, 0, false);
		tablet.writeImage(EncodingMode.EncodingMode_24bit, rgb);
		assertEquals(0xFF0000, standIn.screen().getRGB(10, 10) & 0xFFFFFF);
		assertEquals(0x0000FF, standIn.screen().getRGB(300, 190) & 0xFFFFFF);
		// Redraws the area 0..79 by 0..99 from the picture's right half, which is blue, so (10,10)
		// changes from red to blue.
		tablet.writeImageArea(EncodingMode.EncodingMode_24bit, new Rectangle(0, 0, 79, 99), ProtocolHelper.resizeAndFlatten(picture, 80, 0, 80, 100, 80, 100, EncodingMode.EncodingMode_24bit, ProtocolHelper.Scale.Fit, Color.WHITE, 0, false));
		assertEquals(0x0000FF, standIn.screen().getRGB(10, 10) & 0xFFFFFF);

		tablet.writeImageArea(EncodingMode.EncodingMode_16bit_Bulk, new Rectangle(0, 0, 159, 99), ProtocolHelper.flatten(picture, 160, 100, EncodingMode.EncodingMode_16bit_Bulk));
		assertEquals(0x0000F8, standIn.screen().getRGB(100, 10) & 0xFFFFFF);

		BufferedImage black = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		// A new BufferedImage is all black, so the area 200..215 by 150..157 becomes 0. (199,153),
		// just left of it, keeps the blue of the fitted picture.
		tablet.writeImageArea(EncodingMode.EncodingMode_1bit, new Rectangle(200, 150, 215, 157), ProtocolHelper.flattenMonochrome(black, 16, 8));
		assertEquals(0, standIn.screen().getRGB(207, 153) & 0xFFFFFF);
		assertEquals(0x0000FF, standIn.screen().getRGB(199, 153) & 0xFFFFFF);
		tablet.endImageData();
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@Test
	void storesShowsAndDeletesRomImages() throws Exception {
		connect(new Tablet());
		BufferedImage picture = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0xFFFFFF);
		byte[] rgb = ProtocolHelper.flattenMonochrome(picture, 320, 200);
		// Sends the monochrome image to a ROM slot instead of the screen. The slot is named by the
		// same mode type 1, flag and image 3 that are later passed to hash, display and delete.
		tablet.writeRomImage(new RomStartImageData(EncodingMode.EncodingMode_1bit, (byte)1, false, 3, new byte[3]), rgb);
		tablet.setRomImageHash((byte)1, false, (byte)3);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(rgb), tablet.getRomImageHash().getHash());
		tablet.setClearScreen();
		tablet.setRomImageDisplay((byte)1, false, (byte)3);
		assertEquals(0, standIn.screen().getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0xFFFFFF, standIn.screen().getRGB(0, 0) & 0xFFFFFF);
		assertEquals(319, tablet.getCurrentImageArea().getLowerRightXpixel());
		tablet.setRomImageDelete((byte)1, false, (byte)3);
		tablet.setRomImageHash((byte)1, false, (byte)3);
		assertEquals(1, tablet.getRomImageHash().getResult());
	}

	@Test
	void receivesPenDataAndEvents() throws Exception {
		connect(new Tablet()).addTabletHandler(StandIn.recorder);
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		InkState ink = InkState.InkState_Up;
		InkState[] expected = { InkState.InkState_Up, InkState.InkState_Down, InkState.InkState_First, InkState.InkState_Last };
		for (int i = 0; i < 4; ++i) {
			// Pressures run 10, 25, 25, 10 at y = 200 to 203. Each sample moves the ink state one
			// step against the factory default threshold.
			standIn.pen("100 " + (200 + i) + " " + (i == 1 || i == 2 ? 25 : 10));
			PenData pen = StandIn.next(PenData.class);
			assertEquals(200 + i, pen.getY());
			ink = ProtocolHelper.getNextInkState(ink, pen.getInRange(), pen.getPressure(), ProtocolHelper.k_factoryDefaultInkThreshold);
			assertEquals(expected[i], ink);
		}
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		standIn.pen("5 6 7");
		standIn.pen("5 6 8");
		int first = StandIn.next(PenDataTimeCountSequence.class).getSequence();
		assertEquals(first + 1, StandIn.next(PenDataTimeCountSequence.class).getSequence());
		standIn.pen("keypad 2 9");
		assertEquals(9, StandIn.next(EventDataKeyPad.class).getKeyNumber());
		standIn.pen("pinpad 1 4711");
		assertEquals("4711", StandIn.next(EventDataPinPad.class).getPin());
		// Once the handler is removed, the signature event must not reach the recorder within one
		// second.
		tablet.removeTabletHandler(StandIn.recorder);
		standIn.pen("signature 1");
		assertNull(StandIn.received.poll(1, java.util.concurrent.TimeUnit.SECONDS));
	}

	@Test
	void capturesWithVersion1Encryption() throws Exception {
		V1Handler handler = new V1Handler();
		connect(new Tablet(handler)).addTabletHandler(StandIn.recorder);
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		tablet.startCapture(0x1234);
		assertEquals(2, tablet.getStatus().getStatusCode());
		assertArrayEquals(StandIn.next(DevicePublicKey.class).getValue(), tablet.getDevicePublicKey().getValue());
		assertFalse(tablet.getDHprime().isEmpty());
		assertEquals(new BigInteger(1, tablet.getDHbase().getValue()), handler.g);
		// The host public key the tablet holds must equal g^x mod p, recomputed from the handler's
		// own fields.
		assertEquals(handler.g.modPow(handler.x, handler.p), new BigInteger(1, tablet.getHostPublicKey().getValue()));
		standIn.pen("321 123 400");
		PenDataEncrypted pen = StandIn.next(PenDataEncrypted.class);
		assertEquals(321, pen.getPenData().getX());
		// Encrypted samples carry the pen data twice; the check copy must decrypt to the same
		// pressure 400.
		assertEquals(400, pen.getCheckPenData().getPressure());
		standIn.pen("signature 3");
		assertEquals(3, StandIn.next(EventDataSignatureEncrypted.class).getEventDataSignature().getKeyValue());

		// A setting that needs the idle tablet ends the capture and restarts it with a new key.
		byte[] key = handler.key;
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		tablet.setUid(99);
		assertEquals(99, tablet.getUid());
		assertEquals(2, tablet.getStatus().getStatusCode());
		// A new exchange draws a new random exponent on both sides, so the 16-byte key differs
		// from the saved one.
		assertFalse(Arrays.equals(key, handler.key));
		standIn.pen("1 2 3");
		// The session id given to startCapture comes back inside encrypted time-count-sequence
		// samples.
		assertEquals(0x1234, StandIn.next(PenDataTimeCountSequenceEncrypted.class).getSessionId());
		tablet.endCapture();
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void capturesWithVersion2Encryption(boolean tls) throws Exception {
		try (StandIn standIn = tls ? StandIn.tls("v2") : StandIn.serial("v2")) {
			V2Handler handler = new V2Handler();
			tablet = new Tablet(handler);
			tablet.addTabletHandler(StandIn.recorder);
			assertEquals(0, tls ? tablet.tlsConnect(standIn.device()) : tablet.serialConnect(standIn.port, 115200, false));
			tablet.setPenDataOptionMode(PenDataOptionMode.None);
			tablet.startCapture(42);
			assertEquals(0, StandIn.next(EncryptionStatus.class).getStatusCodeRSAc());
			assertEquals(0, tablet.getEncryptionStatus().getLastResultCode());
			// The AES-128 session key unwrapped with the RSA private key is 16 bytes.
			assertEquals(16, handler.key.length);
			standIn.pen("11 22 33");
			assertEquals(22, StandIn.next(PenDataEncrypted.class).getPenData().getY());
			tablet.disconnect();
		}
	}

	@Test
	void rawProtocolClearsKeysAndQueuesReports() throws Exception {
		V1Handler handler = new V1Handler();
		connect(new Tablet(handler));
		int clears = handler.clears;
		// A set sent through the raw Protocol object still reaches the handler: clearKeys runs
		// exactly once.
		tablet.getProtocol().setUid(5);
		assertEquals(clears + 1, handler.clears);
		assertEquals(5, tablet.getProtocol().getUid());
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		InterfaceQueue queue = tablet.interfaceQueue();
		standIn.pen("7 8 9");
		byte[] report = queue.wait_until_getReport(new Date(System.currentTimeMillis() + 10000));
		assertEquals(ReportHandler.ReportId_PenData, report[6]);
		assertEquals(8, Protocol.decodePenData(report, 7).getY());
		// The waiter's deadline is 60 seconds; queueNotifyAll must wake it well before that, which
		// join(5000) followed by isAlive checks.
		Thread waiter = new Thread(() -> queue.wait_until_getReport(new Date(System.currentTimeMillis() + 60000)));
		waiter.start();
		Thread.sleep(200);
		tablet.queueNotifyAll();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test
	void sendsOutOfBandCommands() throws Exception {
		TlsInterface link = new TlsInterface();
		// A bare TLS link with no Tablet on top; the finally block disconnects it whatever the
		// assertions do.
		assertEquals(0, link.connect(standIn.device(), InterfaceTLS.ConnectOption.SSL));
		try {
			TlsProtocolOOB oob = new TlsProtocolOOB(link);
			assertEquals("STANDIN", oob.getDescriptor().getModelName());
			assertEquals(0xA5, oob.getDescriptor().getIdProduct());
			oob.setFactoryReset(9);
			assertEquals(9, oob.getFactoryReset());
			oob.setFirmwareUpdate(3);
			// The firmware update value set just before comes back as the extended status field of
			// the out-of-band status report.
			assertEquals(3, oob.getStatus().getOobExtendedStatus());
			new Protocol(link).setUid(1);
			// A software reset restores the start values, so UID 1 set just before reads back as
			// 0x12345678.
			oob.setReset(TlsProtocolOOB.ResetFlag.Software);
			assertEquals(0x12345678, new Protocol(link).getUid());
			assertEquals(68, oob.getReportSizeCollection()[0x40]);
		} finally {
			link.disconnect();
		}
	}

	@Test
	void refusedAndUnsupportedCommandsThrow() throws Exception {
		connect(new Tablet());
		tablet.getProtocol().setStartImageData(EncodingMode.EncodingMode_1bit);
		assertThrows(ErrorCodeException.class, () -> tablet.setClearScreenArea(new Rectangle(0, 0, 1, 1)));
		tablet.endImageData();
		assertEquals(0, tablet.getStatus().getStatusCode());
		assertThrows(NotSupportedException.class, () -> tablet.getEncryptionStatus());
		assertThrows(NotConnectedException.class, () -> new Tablet().getStatus());
	}

	@Test
	void linkRefusesUnknownReportsAndUnreachableDevices() throws Exception {
		connect(new Tablet());
		SendException refused = assertThrows(SendException.class, () -> tablet.getProtocol().getInterface().get(new byte[] { 0x77, 0 }));
		assertEquals((short)0x8001, refused.getReturnValueStatus());
		int port;
		// Binds a free loopback port and closes it again, so the connect right after finds nothing
		// listening there.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		assertNotEquals(0, new Tablet().tlsConnect(new TlsDevice("localhost", port)));
	}
}
