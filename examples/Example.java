// Connects to a tablet, prints its information and capability, shows an image fitted to its screen,
// prints the pen samples that arrive for a few seconds, and disconnects.
//   java -cp "target/classes:target/lib/*" examples/Example.java tls HOST PORT IMAGE
//   java -cp "target/classes:target/lib/*" examples/Example.java serial PORT IMAGE

import com.ValneVel.STU.ITabletHandler;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.Tablet;
import com.ValneVel.STU.TlsDevice;
import com.ValneVel.STU.Protocol.*;
import java.awt.Color;
import java.io.File;
import javax.imageio.ImageIO;

public class Example {
	public static void main(String[] args) throws Exception {
		Tablet tablet = new Tablet();
		// The first argument picks the link: tls takes the host and port from args[1] and args[2],
		// and anything else opens serial port args[1] at 115200; a non-zero result means no
		// connection.
		int err = args[0].equals("tls") ? tablet.tlsConnect(new TlsDevice(args[1], Integer.parseInt(args[2])))
		                                : tablet.serialConnect(args[1], 115200, false);
		if (err != 0) {
			System.err.println("connect failed: " + err);
			// Exits before the try block, so disconnect is reached only for a connected tablet.
			System.exit(1);
		}
		try {
			Information information = tablet.getInformation();
			System.out.println("model " + information.getModelName() + ", firmware " + information.getFirmwareMajorVersion() + "." + information.getFirmwareMinorVersion());
			Capability capability = tablet.getCapability();
			int width = capability.getScreenWidth(), height = capability.getScreenHeight();
			// The product id and the reported flag both pass through simulateEncodingFlag, and its
			// result, not the raw capability value, decides the encoding.
			byte encodingFlag = ProtocolHelper.simulateEncodingFlag(tablet.getProductId(), capability.getEncodingFlag());
			System.out.println("screen " + width + "x" + height + ", encoding flag 0x" + Integer.toHexString(encodingFlag));

			// The richest mode wins: bit 0x08 gives 24-bit, else 0x04 gives 16-bit, else 1-bit; a
			// flag of 0x0C picks 24-bit because 0x08 is tested first.
			EncodingMode mode = (encodingFlag & 0x08) != 0 ? EncodingMode.EncodingMode_24bit
			                  : (encodingFlag & 0x04) != 0 ? EncodingMode.EncodingMode_16bit : EncodingMode.EncodingMode_1bit;
			tablet.setClearScreen();
			// The image path is always the last argument, so the same line serves both command
			// forms; the image is scaled to fit the screen on a white background.
			tablet.writeImage(mode, ProtocolHelper.resizeAndFlatten(ImageIO.read(new File(args[args.length - 1])), width, height,
			                                                        mode, ProtocolHelper.Scale.Fit, Color.WHITE, 0, true));

			// Option and time-count-sequence samples forward their PenData to onPenData, so all
			// three print one format; the encrypted and event callbacks stay empty.
			tablet.addTabletHandler(new ITabletHandler() {
				public void onPenData(PenData p) { System.out.println("pen x=" + p.getX() + " y=" + p.getY() + " pressure=" + p.getPressure()); }
				public void onGetReportException(STUException e) { System.err.println("read failed: " + e.getMessage()); }
				public void onUnhandledReportData(byte[] data) { }
				public void onPenDataOption(PenDataOption p) { onPenData(p.getPenData()); }
				public void onPenDataEncrypted(PenDataEncrypted p) { }
				public void onPenDataEncryptedOption(PenDataEncryptedOption p) { }
				public void onPenDataTimeCountSequence(PenDataTimeCountSequence p) { onPenData(p.getPenData()); }
				public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted p) { }
				public void onEventDataPinPad(EventDataPinPad e) { }
				public void onEventDataKeyPad(EventDataKeyPad e) { }
				public void onEventDataSignature(EventDataSignature e) { }
				public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted e) { }
				public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted e) { }
				public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted e) { }
				public void onDevicePublicKey(DevicePublicKey k) { }
				public void onEncryptionStatus(EncryptionStatus s) { }
			});
			// Pen samples are printed only in this five-second window, since the handler is added
			// after the image is written.
			Thread.sleep(5000);
		} finally {
			// Runs even when a step above throws.
			tablet.disconnect();
		}
	}
}
