/*
 * Checks the rules the library relies on: connecting to a tablet that reports busy, decoding every
 * report kind in ReportHandler, the InterfaceQueue deadline and error hand-off, ink state steps
 * driven by pressure, and packing and dithering of images. In the report test a dynamic proxy
 * records each callback, and its onDecrypt XORs every byte with 0x5A, so expected plaintext can be
 * traced by hand.
 */
package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import com.ValneVel.STU.Protocol.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules the jobs rest on: report decoding, queues, ink states, image packing, a busy tablet on connect. */
class RulesTest {
	/**
	 * Each parameter goes to StandIn.tls. After tlsConnect returns 0, the status code read back
	 * must be 0, which Status lists as Ready.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "status=1", "status=4" })
	void connectBringsABusyTabletBackToIdle(String busy) throws Exception {
		try (StandIn standIn = StandIn.tls(busy)) {
			Tablet tablet = new Tablet();
			assertEquals(0, tablet.tlsConnect(standIn.device()));
			assertEquals(0, tablet.getStatus().getStatusCode());
			tablet.disconnect();
		}
	}

	@Test
	void reportHandlerDecodesEachKindAndReturnsUnknownOnes() {
		List<String> calls = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		ReportHandler handler = new ReportHandler();
		// Each call's method name goes into calls, and every argument except onDecrypt's goes into
		// values, so values holds the decoded objects in call order.
		handler.addReportHandler((IReportHandler)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IReportHandler.class },
			(proxy, method, args) -> {
				calls.add(method.getName());
				if (!method.getName().equals("onDecrypt")) { values.add(args[0]); return null; }
				byte[] plain = ((byte[])args[0]).clone();
				for (int i = 0; i < plain.length; ++i) plain[i] ^= 0x5A;
				return plain;
			}));
		// The asserts expect 0x9A to give in-range 1 and, with 0x34, pressure 0xA34; x and y read
		// big-endian as 0x0100 = 256 and 0x0200 = 512. The TLS copy places id 0x01 at index 6,
		// behind a zeroed header.
		byte[] pen = { (byte)0x9A, 0x34, 0x01, 0x00, 0x02, 0x00 };
		byte[] tls = new byte[13];
		tls[6] = 0x01;
		System.arraycopy(pen, 0, tls, 7, 6);
		assertNull(handler.handleReport(tls, true));
		PenData penData = (PenData)values.get(0);
		assertEquals(1, penData.getInRange());
		assertEquals(0xA34, penData.getPressure());
		assertEquals(256, penData.getX());
		assertEquals(512, penData.getY());

		// Plain reports, id first: option 7 sits at byte 8, sequence 2 at byte 10, the key's last
		// byte 9 at byte 16 of the 0x14 report, and RSA status 2 at byte 6 of the 0x50 report.
		byte[][] plain = { { 0x02, 0, 0, 0, 0, 0, 0, 0, 7 }, { 0x03, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2 }, new byte[17],
			{ 0x21, 1, 2, '4', '2' }, { 0x22, 5, 6 }, { 0x23, 3 }, new byte[10] };
		plain[2][0] = 0x14;
		plain[2][16] = 9;
		plain[6][0] = 0x50;
		plain[6][6] = 2;
		for (byte[] report : plain) assertNull(handler.handleReport(report, false));
		assertEquals(List.of("onPenData", "onPenDataOption", "onPenDataTimeCountSequence", "onDevicePublicKey", "onEventDataPinPad",
			"onEventDataKeyPad", "onEventDataSignature", "onEncryptionStatus"), calls);
		assertEquals(7, ((PenDataOption)values.get(1)).getOption());
		assertEquals(2, ((PenDataTimeCountSequence)values.get(2)).getSequence());
		assertEquals(9, ((DevicePublicKey)values.get(3)).getValue()[15]);
		assertEquals("42", ((EventDataPinPad)values.get(4)).getPin());
		assertEquals(6, ((EventDataKeyPad)values.get(5)).getKeyNumber());
		assertEquals(3, ((EventDataSignature)values.get(6)).getKeyValue());
		assertEquals(2, ((EncryptionStatus)values.get(7)).getStatusCodeRSAc());

		// Encrypted kinds: the bytes after the id go through onDecrypt (here XOR 0x5A) before decoding.
		byte[] sealed = new byte[33];
		// Decrypted index i comes from sealed[i+1], so these XORs leave 7 at index 7, 4 at 9, 5 at
		// 15 and 0x11 at 17, with every other decrypted byte 0.
		for (int i = 1; i < sealed.length; ++i) sealed[i] = 0x5A;
		sealed[8] ^= 7;
		sealed[16] ^= 5;
		sealed[10] ^= 4;
		sealed[18] ^= 0x11;
		for (int id : new int[] { 0x11, 0x12, 0x13, 0x31, 0x32, 0x33 }) {
			sealed[0] = (byte)id;
			calls.clear();
			assertNull(handler.handleReport(sealed, false));
			assertEquals("onDecrypt", calls.get(0));
		}
		// The six encrypted kinds added the last six values, in the order of the ids in the loop
		// above.
		int n = values.size();
		assertEquals(7, ((PenDataEncrypted)values.get(n - 6)).getPenData().getX());
		assertEquals(0x11, ((PenDataEncryptedOption)values.get(n - 5)).getTipPressure());
		assertEquals(7, ((PenDataEncryptedOption)values.get(n - 5)).getPenDataEncrypted().getPenData().getX());
		assertEquals(5, ((PenDataTimeCountSequenceEncrypted)values.get(n - 4)).getSessionId());
		assertEquals(4, ((PenDataTimeCountSequenceEncrypted)values.get(n - 4)).getPenDataTimeCountSequence().getSequence());
		assertEquals(7, ((EventDataPinPadEncrypted)values.get(n - 3)).getEventDataPinPad().getKeyInput());
		assertEquals(7, ((EventDataKeyPadEncrypted)values.get(n - 2)).getEventDataKeyPad().getScreenSelected());
		assertEquals(7, ((EventDataSignatureEncrypted)values.get(n - 1)).getEventDataSignature().getKeyValue());

		calls.clear();
		assertArrayEquals(new byte[] { 0x7E, 1 }, handler.handleReport(new byte[] { 0, 0, 0, 0, 0, 0, 0x7E, 1 }, true));
		assertTrue(calls.isEmpty());
	}

	@Test
	void queueReturnsNullAtTheDeadlineAndHandsReadErrorsToTheHandler() throws Exception {
		InterfaceQueue queue = new InterfaceQueue();
		long start = System.currentTimeMillis();
		// No report arrives, so the wait must last until the deadline, and the check allows 10 ms
		// less than 150.
		assertNull(queue.wait_until_getReport(new Date(start + 150)));
		assertTrue(System.currentTimeMillis() - start >= 140);

		STUException error = new STUException("link lost");
		queue.add(new Report(null, error));
		queue.add(new Report(new byte[] { 1, 2 }, null));
		// wait_until_getReport is expected to pass over the error item and return the next
		// report's bytes.
		assertArrayEquals(new byte[] { 1, 2 }, queue.wait_until_getReport(new Date(start + 10000)));

		Tablet tablet = new Tablet();
		tablet.addTabletHandler(StandIn.recorder);
		InterfaceHandler interfaceHandler = new InterfaceHandler(queue);
		interfaceHandler.addInterfaceHandler(tablet);
		queue.add(new Report(null, error));
		queue.add(new Report(new byte[] { 0x7F, 3 }, null));
		// Through InterfaceHandler, the same error object and then the report reach the recorder
		// added to the tablet, in queue order.
		assertSame(error, StandIn.next(STUException.class));
		assertArrayEquals(new byte[] { 0x7F, 3 }, StandIn.next(byte[].class));
		interfaceHandler.stop();
		// StandIn.received is reached through the class itself, so it is cleared here to keep
		// these items out of other tests.
		StandIn.received.clear();
	}

	@Test
	void inkStateFollowsPressureWithHysteresis() {
		InkThreshold threshold = ProtocolHelper.k_factoryDefaultInkThreshold;
		InkState state = InkState.InkState_Up;
		// With the second argument 1, the trace is: 20 stays Up, 21 goes Down, 18 First, 17 Inking
		// and 16 Last. Inking therefore continues below the pressure that started it.
		int[] pressures = { 20, 21, 18, 17, 16 };
		InkState[] trace = { InkState.InkState_Up, InkState.InkState_Down, InkState.InkState_First, InkState.InkState_Inking,
			InkState.InkState_Last };
		for (int i = 0; i < pressures.length; ++i) {
			state = ProtocolHelper.getNextInkState(state, 1, pressures[i], threshold);
			assertEquals(trace[i], state, "sample " + i);
		}
		// Down falls back to Up at 16 without ever inking, and with the second argument 0, Inking
		// ends as Last even at pressure 100.
		assertEquals(InkState.InkState_Up, ProtocolHelper.getNextInkState(InkState.InkState_Down, 1, 16, threshold));
		assertEquals(InkState.InkState_Last, ProtocolHelper.getNextInkState(InkState.InkState_Inking, 0, 100, threshold));
	}

	@Test
	void imagesArePackedAndDithered() {
		BufferedImage image = new BufferedImage(10, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFFFFFF);
		image.setRGB(9, 0, 0xFF8040);
		// 1 bit a pixel, 1 = no ink, the row padded with 1s.
		assertArrayEquals(new byte[] { (byte)0x80, (byte)0x7F }, ProtocolHelper.flattenMonochrome(image, 10, 1));
		// Each pixel takes two bytes, so pixel 9 sits at 18..19. 0xFF8040 becomes the 5-6-5 fields
		// 31, 32 and 8, that is 0xF800 | 0x0400 | 0x0008 = 0xFC08, high byte first.
		byte[] c16 = ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_16bit);
		assertEquals((byte)0xFC, c16[18]);
		assertEquals((byte)0x08, c16[19]);
		byte[] c24 = ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_24bit);
		// Pixel 9 starts at byte 27, and its bytes come in blue, green, red order.
		assertArrayEquals(new byte[] { 0x40, (byte)0x80, (byte)0xFF }, java.util.Arrays.copyOfRange(c24, 27, 30));

		BufferedImage gray = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 8; ++x) for (int y = 0; y < 8; ++y) gray.getRaster().setSample(x, y, 0, 0x90);
		BufferedImage dithered = ProtocolHelper.ditherImage(gray);
		int white = 0;
		for (int x = 0; x < 8; ++x) for (int y = 0; y < 8; ++y) white += dithered.getRaster().getSample(x, y, 0);
		// The band-0 samples are summed as a white count, which must lie strictly between 20 and
		// 64 for the uniform 0x90 gray, so the result is neither all black nor all white.
		assertTrue(white > 20 && white < 64, "white pixels: " + white);
	}
}
