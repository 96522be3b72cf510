package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The jobs over the serial link, with the stand-in behind a socat pseudo-terminal. */
class SerialJobsTest {
	@Test
	void connectsOverSerial() throws Exception {
		try (StandIn standIn = StandIn.serial()) {
			Tablet tablet = new Tablet();
			assertEquals(0, tablet.serialConnect(standIn.port, 9600, true));
			assertEquals("STANDIN", tablet.getInformation().getModelName());
			assertEquals(0xA5, tablet.getProductId());
			assertEquals(256, tablet.getReportCountLengths()[0x26]);
			assertTrue(tablet.supportsWrite());
			tablet.disconnect();
			// The second connect omits the baud rate and passes false, and supportsWrite then
			// reports false.
			assertEquals(0, tablet.serialConnect(standIn.port, false));
			assertFalse(tablet.supportsWrite());
			assertEquals(0, tablet.getStatus().getStatusCode());
			tablet.disconnect();
		}
	}

	@Test
	void aTabletThatDoesNotAnswerTimesOutAndAMissingPortFails() throws Exception {
		Path dir = Files.createTempDirectory("silent");
		// Both ends are pseudo-terminals with no process behind them, so a request written to a
		// never gets a reply.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		try {
			while (!Files.exists(dir.resolve("a"))) Thread.sleep(50);
			SerialInterface link = new SerialInterface();
			assertEquals(0, link.connect(dir.resolve("a").toString(), 115200, false));
			assertThrows(TimeoutException.class, () -> link.get(new byte[] { 3, 0, 0, 0, 0 }));
			link.disconnect();
			assertEquals(-1, new Tablet().serialConnect(dir.resolve("missing").toString(), 115200, false));
		} finally {
			socat.destroy();
		}
	}
}
