package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.Interface;
import com.ValneVel.STU.NotConnectedException;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TimeoutException;

/**
 * This class implements the STU protocol, which is the protocol for
 * communication with STU devices.
 * <para/>
 * @see Interface
 */
public final class Protocol
{
    /**
     * B0 to B3 take byte 0 (lowest) to byte 3 of an int by shifting and truncating: 0x12345678
     * gives B3=0x12, B2=0x34, B1=0x56, B0=0x78. Only the low 8 bits survive the cast, so >>> in B3
     * and >> in the others give the same bytes.
     */
    private static final byte B0(int v)            { return (byte) v;    }
    private static final byte B1(int v)            { return (byte) (v >> 8);  }
    private static final byte B2(int v)            { return (byte) (v >> 16); }
    private static final byte B3(int v)            { return (byte) (v >>> 24);}
    /**
     * Masks with 0xFF so a byte reads as unsigned 0..255: (byte)0xFF gives 255, not -1. Every
     * multi-byte reader below builds on this, so sign bits never spill into the higher bytes.
     */
    private static final int I(byte b)             { return b & 0xFF; }
    /**
     * Joins two bytes with the first argument as the high byte: I(0x12, 0x34) = 0x1234 = 4660.
     * Callers pass (buf[1], buf[2]) for big-endian fields and (buf[2], buf[1]) for little-endian
     * ones, so argument order alone decides the byte order.
     */
    private static final int I(byte b1, byte b0)   { return I(b1) << 8 | I(b0); }
    /**
     * Four-byte big-endian join. If b3 is 0x80 or more the int result is negative, because that
     * bit lands in bit 31. Callers that pass (byte)0 as b3 get a 24-bit value in 0..0xFFFFFF.
     */
    private static final int I(byte b3, byte b2, byte b1, byte b0)
                                                   { return I(b3) << 24 | I(b2) << 16 | I(b1) << 8 | I(b0); }
    /**
     * Same join as the two-byte I, cast to short, so values from 0x8000 up come back negative:
     * S(0xFF, 0xFE) = -2.
     */
    private static final short S(byte b1, byte b0) { return (short) I(b1, b0); }
    
    /**
     * Transport for every instance method, and it is never checked for null. If it is null, the
     * first command throws NullPointerException. The static build and decode helpers never read
     * it.
     */
    private Interface intf;
    
    /**
     * Only stores the interface; no command is sent here.
     */
    public Protocol(Interface intf)
    {
        this.intf = intf;
    }
    /**
     * Gets the USB interface.
     * @return the USB interface
     */
    public final Interface getInterface() { return intf; }
    /**
     * Sets the USB interface.
     */
    public final void setInterface(Interface intf) { this.intf = intf; }
    /**
     * Issues the Get Status command.
     * @return returns the status information
     * @see Status
     */
    public final Status getStatus() throws STUException
    {
        // Five-byte reply: bytes 1 and 2 are passed on raw, and bytes 3-4 form a big-endian signed
        // short.
        byte[] buf = new byte[] { 0x03, 0x00, 0x00, 0x00, 0x00 };
        // The array returned by intf.get is not kept here, so the fields are read from the same
        // array that was passed in.
        intf.get(buf);
        return new Status(buf[1], buf[2], S(buf[3], buf[4]));
    }
    /**
     * Issues the Set Reset command.
     */
    public final void setReset(ResetFlag flag) throws NotConnectedException, SendException, TimeoutException
    {
        // Two bytes only: the command byte and the ResetFlag value.
        byte[] buf = new byte[] { 0x04, flag.getValue() };
        intf.set(buf);
    }

    /**
     * Issues the Get HID Information command.
     * See also {@link #getInformation()}.
     */
    public final HidInformation getHidInformation() throws STUException
    {
        // The reply holds three big-endian signed shorts at bytes 1-2, 3-4 and 5-6; a field of
        // 0xFFFF reads as -1 because S keeps the sign.
        byte[] buf = new byte[] { 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // Here, as in most getters, buf is replaced by the array intf.get returns, and every later
        // index refers to that array.
        buf = intf.get(buf);
        return new HidInformation(S(buf[1], buf[2]), S(buf[3], buf[4]), S(buf[5], buf[6]));
    }
    /**
     * Issues the Get Default Mode command.
     * @return the default mode
     */
    public final byte getDefaultMode() throws STUException
    {
        // The mode comes back as the raw signed byte at index 1, not as a DefaultMode; the third
        // byte is sent as zero and never read.
        byte[] buf = new byte[] { 0x0C, 0x00, 0x00 };
        buf = intf.get(buf);
        return buf[1];
    }
    /**
     * Issues the Set Default Mode command.
     * @param defaultMode - See {@link DefaultMode}.
     */
    public final void setDefaultMode(DefaultMode defaultMode) throws NotConnectedException, SendException, TimeoutException
    {
        // Uses the same command byte as getDefaultMode; the third byte stays zero.
        byte[] buf = new byte[] { 0x0C, defaultMode.getValue(), 0x00 };
        intf.set(buf);
    }
    /**
     * Issues the Get Information command.
     * @return information about the device
     * @see Information
     */
    public final Information getInformation() throws STUException
    {
        // 17-byte reply: bytes 1-9 hold a text field, bytes 10 and 11 are unsigned values, byte 12
        // is passed raw, and bytes 13-16 become four unsigned ints.
        byte[] buf = new byte[17];
        buf[0] = 8;
        buf = intf.get(buf);
        StringBuilder sb = new StringBuilder();
        // Copies at most nine bytes and stops at the first zero. A full field with no zero gives
        // nine characters, and a zero in byte 1 gives an empty string. Each byte becomes one char
        // in 0..255 with no charset decoding.
        for (int i = 0; i < 9; ++i)
        {
            if (buf[1+i] == 0) break;
            sb.append((char) I(buf[1+i]));
        }
        // The four trailing bytes are widened one at a time into an int array, each in 0..255.
        return new Information(sb.toString(), I(buf[10]), I(buf[11]), buf[12], new int[] { I(buf[13]), I(buf[14]), I(buf[15]), I(buf[16]) });
    }
    /**
     * Issues the Get Capability command.
     * @return capability information about the device
     * @see Capability
     */
    public final Capability getCapability() throws STUException
    {
        byte[] buf = new byte[17];
        buf[0] = 9;
        buf = intf.get(buf);
        return new Capability(I(buf[1], buf[2]), I(buf[3], buf[4]), I(buf[5], buf[6]), I(buf[7], buf[8]),
                              I(buf[9], buf[10]), I(buf[11]), I(buf[12], buf[13]), buf[14]);
    }
    /**
     * Issues the Get Uid command.
     * @return the unique identifer
     */
    public final int getUid() throws STUException
    {
        // Read big-endian from bytes 1-4: 0x12,0x34,0x56,0x78 gives 0x12345678. A first byte of
        // 0x80 or more gives a negative int.
        byte[] buf = new byte[] { 10, 0, 0, 0, 0 };
        buf = intf.get(buf);
        return I(buf[1], buf[2], buf[3], buf[4]);
    }
    /**
     * Issues the Set Uid command.
     * @param uid is the unique identifer.
     */
    public final void setUid(int uid) throws NotConnectedException, SendException, TimeoutException
    { 
        // Written big-endian, the exact inverse of getUid's read, so all 32 bits of the value keep
        // their order.
        byte[] buf = new byte[] { 10, B3(uid), B2(uid), B1(uid), B0(uid) };
        intf.set(buf);
    }
    /**
     * Issues the Get Uid2 command.
     * @return the parity bytes
     */
    public final String getUid2() throws STUException
    {
        // Eleven bytes: the command byte and up to ten characters, read with the same stop-at-zero
        // loop as getInformation.
        byte[] buf = new byte[] { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buf = intf.get(buf);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; ++i)
        {
            if (buf[1+i] == 0) break;
            sb.append((char) I(buf[1+i]));
        }
        return sb.toString();
    }
    /**
     * Issues the Get Eserial command.
     * @return the Eserial string
     */
    public final String getEserial() throws STUException
    {
        // A 14-byte buffer leaves room for at most thirteen characters, cut off at the first zero
        // byte.
        byte[] buf = new byte[14];
        buf[0] = 15;
        buf = intf.get(buf);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 13; ++i)
        {
            if (buf[1+i] == 0) break;
            sb.append((char) I(buf[1+i]));
        }
        return sb.toString();
    }
    /**
     * Issues the Get Host Public Key command.
     * @return the public key of the host
     * @see PublicKey
     */
    public final PublicKey getHostPublicKey() throws STUException
    {
        // Sixteen key bytes follow the command byte; PublicKey gets the whole array and offset 1,
        // where those bytes start.
        byte[] buf = new byte[] { 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buf = intf.get(buf);
        return new PublicKey(buf, 1);
    }
    /**
     * Issues the Set Host Public Key command
     * @param publicKey is the public key of the host
     */
    public final void setHostPublicKey(PublicKey publicKey) throws NotConnectedException, SendException, TimeoutException
    {
        // Only the first sixteen bytes of the key value are sent. A shorter value throws
        // ArrayIndexOutOfBoundsException before anything goes to intf.
        byte[] k = publicKey.getValue();
        byte[] buf = new byte[] { 19, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], k[8], k[9], k[10], k[11], k[12], k[13], k[14], k[15] };
        intf.set(buf); 
    }
    /**
     * Issues the Get Device Public Key command.
     * @return the public key of the STU device
     * @see DevicePublicKey
     */
    public final DevicePublicKey getDevicePublicKey() throws STUException
    {
        // Same 17-byte shape as the host key, read from offset 1.
        byte[] buf = new byte[] { ReportHandler.ReportId_DevicePublicKey, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buf = intf.get(buf);
        return new DevicePublicKey(buf, 1);
    }
    /**
     * Issues the Set Start Capture command.
     * @param flags specifies the type of pen data that will be used
     */
    public final void setStartCapture(int flags) throws NotConnectedException, SendException, TimeoutException
    {
        // Flags are sent big-endian. An interrupt during the following 20 ms sleep is raised as
        // TimeoutException with the InterruptedException as its cause, even though the command has
        // already been sent by then.
        byte[] buf = new byte[] { 21, B3(flags), B2(flags), B1(flags), B0(flags) };
        intf.set(buf);
        // brief pause after the command
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new TimeoutException("interrupted", e); }
    }
    /**
     * Issues the Set End Capture command.
     * No additional data is required.
     */
    public final void setEndCapture() throws NotConnectedException, SendException, TimeoutException
    {
        // The second byte is always zero; the same 20 ms pause and interrupt handling as
        // setStartCapture follow.
        byte[] buf = new byte[] { 22, 0 };
        intf.set(buf);
        // brief pause after the command
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new TimeoutException("interrupted", e); }
    }
    /**
     * Issues the Get DHprime (Diffie-Hellman key exchange algorithm) command.
     * @return the DHprime information
     * @see DHprime
     */
    public final DHprime getDHprime() throws STUException
    {
        // Sixteen prime bytes follow the command byte and are handed to DHprime with offset 1.
        byte[] buf = new byte[] { 26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buf = intf.get(buf);
        return new DHprime(buf, 1);
    }
    /**
     * Issues the Set DHprime (Diffie-Hellman key exchange algorithm) command.
     * @param dHprime is the DHprime information
     * @see DHprime
     */
    public final void setDHprime(DHprime dHprime) throws NotConnectedException, SendException, TimeoutException
    {
        // getValue must supply at least sixteen bytes; any bytes past the sixteenth are not sent.
        byte[] v = dHprime.getValue();
        byte[] buf = new byte[] { 26, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15] };
        intf.set(buf);
    }
    /**
     * Issues the Get DHbase (Diffie-Hellman key exchange algorithm) command.
     * @return the DHbase information
     * @see DHbase
     */
    public final DHbase getDHbase() throws STUException
    {
        // The base is the two bytes at indexes 1 and 2, which DHbase reads from offset 1.
        byte[] buf = new byte[] { 27, 0, 0 };
        buf = intf.get(buf);
        return new DHbase(buf, 1);
    }
    /**
     * Issues the Set DHbase (Diffie-Hellman key exchange algorithm) command.
     * @param dHbase is the DHbase information
     * @see DHbase
     */
    public final void setDHbase(DHbase dHbase) throws NotConnectedException, SendException, TimeoutException
    {
        // Sends exactly the first two bytes of the value, in the order DHbase holds them.
        byte[] v = dHbase.getValue();
        byte[] buf = new byte[] { 27, v[0], v[1] };
        intf.set(buf);
    }
    /**
     * Issues the Set Clear Screen command.
     */
    public final void setClearScreen() throws NotConnectedException, SendException, TimeoutException
    {
        // Clears the whole screen with a fixed zero second byte; clearing a rectangle uses the
        // separate command in setClearScreenArea.
        byte[] buf = new byte[] { 32, 0 };
        intf.set(buf);
    }
    /**
     * Issues the Set Clear Screen Area command.
     * @param rect is the rectangle specified by pixels
     */
    public final void setClearScreenArea(Rectangle rect) throws NotConnectedException, SendException, TimeoutException
    {
        // Layout: command byte, a zero byte, 0x01, then four coordinates, each low byte first. An
        // upper-left X of 300 goes out as 0x2C, 0x01. Only the low 16 bits of each coordinate are
        // sent.
        byte[] buf = new byte[] { 35, 0, 0x01,
            B0(rect.getUpperLeftXpixel()), B1(rect.getUpperLeftXpixel()),
            B0(rect.getUpperLeftYpixel()), B1(rect.getUpperLeftYpixel()),
            B0(rect.getLowerRightXpixel()), B1(rect.getLowerRightXpixel()),
            B0(rect.getLowerRightYpixel()), B1(rect.getLowerRightYpixel()), };
        intf.set(buf);
    }
    /**
     * Issues the Get Inking Mode command.
     * @return the inking mode
     */
    public final byte getInkingMode() throws STUException
    {
        // Returned as the raw byte, not mapped to an InkingMode.
        byte[] buf = new byte[] { 0x21, 0x00 };
        buf = intf.get(buf);
        return buf[1];
    }
    /**
     * Issues the Set Inking Mode command.
     * @param inkingMode
     */
    public final void setInkingMode(InkingMode inkingMode) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[] { 0x21, inkingMode.getValue() };
        intf.set(buf);
    }
    /**
     * Issues the Get Ink Threshold command.
     * @return the ink threshold
     * @see InkThreshold
     */
    public final InkThreshold getInkThreshold() throws STUException
    {
        // Both marks are little-endian: bytes 1-2 hold the on mark and bytes 3-4 the off mark, so
        // 0x2C,0x01 reads as 300.
        byte[] buf = new byte[] { 0x22, 0x00, 0x00, 0x00, 0x00 };
        buf = intf.get(buf);
        return new InkThreshold(I(buf[2], buf[1]), I(buf[4], buf[3]));
    }
    /**
     * Issues the Set Ink Threshold command.
     * @param inkThreshold specifies the pressure thresholds
     * @see InkThreshold
     */
    public final void setInkThreshold(InkThreshold inkThreshold) throws NotConnectedException, SendException, TimeoutException
    {
        // Mirrors getInkThreshold with low byte then high byte for each mark, so any mark that
        // fits in 16 bits reads back unchanged.
        byte[] buf = new byte[] { 0x22,
            B0(inkThreshold.getOnPressureMark()), B1(inkThreshold.getOnPressureMark()),
            B0(inkThreshold.getOffPressureMark()), B1(inkThreshold.getOffPressureMark()) };
        intf.set(buf);
    }
    /**
     * Issues the Set Start Image Data command.
     * @param encodingMode
     */
    public final void setStartImageData(EncodingMode encodingMode) throws NotConnectedException, SendException, TimeoutException
    {
        // Only the encoding mode follows the command byte; it uses the same command byte as the
        // int overload below.
        byte[] buf = new byte[] { 0x25, encodingMode.getValue() };
        intf.set(buf);
    }
    /**
     * Issues the Set Start Image Data command.
     * @param encodingMode
     * Deprecated, see: {@link #setStartImageData(EncodingMode)} 
     */
    @Deprecated public final void setStartImageData(int encodingMode) throws NotConnectedException, SendException, TimeoutException
    {
        // The int is cut to its low byte, so values outside 0..255 are sent modulo 256.
        byte[] buf = new byte[] { 0x25, B0(encodingMode) };
        intf.set(buf);
    }
    /**
     * Issues the Set Start Image Data Area command.
     * @param encodingMode, rect
     */
    public final void setStartImageDataArea(EncodingMode encodingMode, Rectangle rect) throws NotConnectedException, SendException, TimeoutException
    {
        // Same rectangle layout as setClearScreenArea, except that index 1 holds the encoding mode
        // instead of the zero byte.
        byte[] buf = new byte[] { 0x24, encodingMode.getValue(), 0x01,
            B0(rect.getUpperLeftXpixel()), B1(rect.getUpperLeftXpixel()),
            B0(rect.getUpperLeftYpixel()), B1(rect.getUpperLeftYpixel()),
            B0(rect.getLowerRightXpixel()), B1(rect.getLowerRightXpixel()),
            B0(rect.getLowerRightYpixel()), B1(rect.getLowerRightYpixel()) };
        intf.set(buf);
    }
    /**
     * Issues the Set Image Data Block command.
     * @param imageDataBlock specifies the image data block
     */
    public final void setImageDataBlock(ImageDataBlock imageDataBlock) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] data = imageDataBlock.getData();
        // 256 bytes hold three header bytes plus a payload of up to 253 bytes (3 + 253 = 256);
        // larger payloads get 2560 bytes. Unused trailing bytes stay zero.
        byte[] buf = new byte[(data.length > 253) ? 2560 : 256];
        buf[0] = 0x26;
        // The payload length goes out low byte first in bytes 1 and 2: a 300-byte block writes
        // 0x2C, then 0x01.
        buf[1] = B0(data.length);
        buf[2] = B1(data.length);
        // The payload is copied from index 3 onward. More than 2557 bytes of data runs past the
        // 2560-byte buffer and throws ArrayIndexOutOfBoundsException before intf.set is called.
        for (int i = 0; i < data.length; ++i)
        {
            buf[3+i] = data[i];
        }
        intf.set(buf);
    }
    /**
     * Issues the Set End Image Data command.
     * @param endImageDataFlag specifies whether all information is without errors
     */
    public final void setEndImageData(EndImageDataFlag endImageDataFlag) throws NotConnectedException, SendException, TimeoutException
    {
        // The single argument byte is the flag's value.
        byte[] buf = new byte[] { 0x27, endImageDataFlag.getValue() };
        intf.set(buf);
    }
    /**
     * Issues the Set End Image Data command.
     * This version specifies when all information is without errors,
     * i.e. Commit.
     */
    @Deprecated public final void setEndImageData() throws NotConnectedException, SendException, TimeoutException
    {
        // Same as calling setEndImageData(EndImageDataFlag.Commit).
        setEndImageData(EndImageDataFlag.Commit);
    }
    /**
     * Issues the Get Handwriting Thickness Color command.
     * @return The recommended handwriting thickness and color
     * @see HandwritingThicknessColor
     */
    public final HandwritingThicknessColor getHandwritingThicknessColor() throws STUException
    {
        // The colour is little-endian in bytes 1-2, and the thickness is byte 3 read as unsigned.
        byte[] buf = new byte[] { 0x28, 0x00, 0x00, 0x00 };
        buf = intf.get(buf);
        return new HandwritingThicknessColor(I(buf[2], buf[1]), I(buf[3]));
    }
    /**
     * Issues the Set HandwritingThicknessColor command.
     * @param handwritingThicknessColor
     */
    public final void setHandwritingThicknessColor(HandwritingThicknessColor handwritingThicknessColor) throws NotConnectedException, SendException, TimeoutException
    {
        // Writes the colour low byte then high byte and only the low byte of the thickness, the
        // same positions getHandwritingThicknessColor reads.
        byte[] buf = new byte[] { 0x28,
            B0(handwritingThicknessColor.getPenColor()), B1(handwritingThicknessColor.getPenColor()),
            B0(handwritingThicknessColor.getPenThickness()) };
        intf.set(buf);
    }
    /**
     * Issues the Get Handwriting Thickness Color command.
     * @return The recommended handwriting thickness and color
     * @see HandwritingThicknessColor24
     */
    public final HandwritingThicknessColor24 getHandwritingThicknessColor24() throws STUException
    {
        // The 24-bit colour sits little-endian in bytes 1-3, and passing (byte)0 as the top byte
        // keeps the result in 0..0xFFFFFF. Bytes 0x33,0x22,0x11 read as 0x112233.
        byte[] buf = new byte[] { 0x2D, 0x00, 0x00, 0x00, 0x00 };
        buf = intf.get(buf);
        return new HandwritingThicknessColor24(I((byte)0, buf[3], buf[2], buf[1]), I(buf[4]));
    }
    /**
     * Issues the Set HandwritingThicknessColor24 command.
     * @param handwritingThicknessColor24
     */
    public final void setHandwritingThicknessColor24(HandwritingThicknessColor24 handwritingThicknessColor24) throws NotConnectedException, SendException, TimeoutException
    {
        // Only the low three bytes of the colour are sent, lowest first, so bits 24-31 of
        // getPenColor are dropped.
        byte[] buf = new byte[] { 0x2D,
                B0(handwritingThicknessColor24.getPenColor()), B1(handwritingThicknessColor24.getPenColor()), B2(handwritingThicknessColor24.getPenColor()),
                B0(handwritingThicknessColor24.getPenThickness()) };
        intf.set(buf);
    }
    /**
     * Issues the Get Background Color command.
     * @return the background color
     */
    public final int getBackgroundColor() throws STUException
    {
        // A little-endian 16-bit colour from bytes 1-2, returned unsigned.
        byte[] buf = new byte[] { 0x29, 0x00, 0x00 };
        buf = intf.get(buf);
        return I(buf[2], buf[1]);
    }
    /**
     * Issues the Set Background Color command.
     * @param color is the recommended color
     */
    public final void setBackgroundColor(int color) throws NotConnectedException, SendException, TimeoutException
    {
        // Low byte first; anything above 16 bits is dropped.
        byte[] buf = new byte[] {0x29, B0(color), B1(color) };
        intf.set(buf);
    }
    /**
     * Issues the Get Background Color24 command.
     * @return the background color
     */
    public final int getBackgroundColor24() throws STUException
    {
        // Same 24-bit little-endian decoding as getHandwritingThicknessColor24, so the result
        // never exceeds 0xFFFFFF.
        byte[] buf = new byte[] { 46, 0x00, 0x00, 0x00 };
        buf = intf.get(buf);
        return I((byte)0, buf[3], buf[2], buf[1]);
    }
    /**
     * Issues the Set Color24 command.
     * @param color is the recommended color
     */
    public final void setBackgroundColor24(int color) throws NotConnectedException, SendException, TimeoutException
    {
        // Sends the three low bytes of color, lowest first, the inverse of getBackgroundColor24.
        byte[] buf = new byte[] { 46, B0(color), B1(color), B2(color) };
        intf.set(buf);
    }
    /**
     * Issues the Get Screen contrast command.
     * @return the contrast
     */
    public final int getScreenContrast() throws STUException
    {
        // An unsigned little-endian 16-bit value from bytes 1-2.
        byte[] buf = new byte[] { 0x2C, 0x00, 0x00 };
        buf = intf.get(buf);
        return I(buf[2], buf[1]);
    }
    /**
     * Issues the Set Screen contrast command.
     * @param contrast is screen contrast
     */
    public final void setScreenContrast(int contrast) throws NotConnectedException, SendException, TimeoutException
    {
        // Low byte then high byte; only 16 bits are kept.
        byte[] buf = new byte[] {0x2C, B0(contrast), B1(contrast) };
        intf.set(buf);
    }
    /**
     * Issues the Get Handwriting Display Area command.
     * @return The recommended stroke display area
     * @see Rectangle
     */
    public final Rectangle getHandwritingDisplayArea() throws STUException
    {
        // Four little-endian coordinates at bytes 1-2, 3-4, 5-6 and 7-8, in the same order that
        // setHandwritingDisplayArea writes them.
        byte[] buf = new byte[] { 42, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        buf = intf.get(buf);
        return new Rectangle(I(buf[2], buf[1]), I(buf[4], buf[3]),
                             I(buf[6], buf[5]), I(buf[8], buf[7]));
    }
    /**
     * Issues the Set Handwriting Display Area command.
     * @param rect
     */
    public final void setHandwritingDisplayArea(Rectangle rect) throws NotConnectedException, SendException, TimeoutException
    {
        // Unlike the clear-area and image-area commands, this has no mode byte or 0x01 byte; the
        // coordinates start right after the command byte.
        byte[] buf = new byte[] { 42, 
                                  B0(rect.getUpperLeftXpixel()), B1(rect.getUpperLeftXpixel()),
                                  B0(rect.getUpperLeftYpixel()), B1(rect.getUpperLeftYpixel()),
                             B0(rect.getLowerRightXpixel()), B1(rect.getLowerRightXpixel()),
                             B0(rect.getLowerRightYpixel()), B1(rect.getLowerRightYpixel()), };
        intf.set(buf);
    }
    /**
     * Issues the Get Backlight Brightness command.
     * @return the brightness
     */
    public final int getBacklightBrightness() throws STUException
    {
        // An unsigned little-endian 16-bit value from bytes 1-2.
        byte[] buf = new byte[] { 0x2B, 0x00, 0x00 };
        buf = intf.get(buf);
        return I(buf[2], buf[1]);
    }
    /**
     * Issues the Set Backlight Brightness command.
     * @param brightness is the backlight brightness
     */
    public final void setBacklightBrightness(int brightness) throws NotConnectedException, SendException, TimeoutException
    {
        // Low byte first; only 16 bits are kept.
        byte[] buf = new byte[] {0x2B, B0(brightness), B1(brightness) };
        intf.set(buf);
    }
    /**
     * Issues the Get Pen Data Option Mode command.
     * @return the pen data option mode
     */
    public final byte getPenDataOptionMode() throws STUException
    {
        // Returned as the raw byte, not mapped to a PenDataOptionMode.
        byte[] buf = new byte[] { 0x32, 0x00 };
        buf = intf.get(buf);
        return buf[1];
    }
    /**
     * Issues the Set Pen Data Option Mode command.
     * @param penDataOptionMode
     */
    public final void setPenDataOptionMode(PenDataOptionMode penDataOptionMode) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[] { 0x32, penDataOptionMode.getValue() };
        intf.set(buf);
    }
    /**
     * Issues the Get Encryption Status command.
     * @return the encryption status
     * @see EncryptionStatus
     */
    public final EncryptionStatus getEncryptionStatus() throws STUException
    {
        // 18-byte reply. Byte 2 is split into its top two bits and its low six bits, and the masks
        // undo the sign extension from >>, so 0xC5 gives 3 and 5. Byte 3 is skipped, bytes 4-7 are
        // passed raw, and bits 2, 1 and 0 of byte 8 become three booleans.
        byte[] buf = new byte[] { ReportHandler.ReportId_EncryptionStatus, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buf = intf.get(buf);
        return new EncryptionStatus(buf[1], (byte)(buf[2] >> 6 & 0x03), (byte)(buf[2] & 0x3F), buf[4], buf[5], buf[6], buf[7], (buf[8] & 0x4) != 0, (buf[8] & 0x2) != 0, (buf[8] & 0x1) != 0); 
    }
    
    /**
     * Issues the Get Encryption Command command.
     * @param number is the command
     * @return the encryption command
     * @see EncryptionCommand
     */
    public final EncryptionCommand getEncryptionCommand(EncryptionCommandNumber number) throws STUException
    {
        // 68 bytes: the command byte, the command number at index 1, two reply bytes at 2 and 3,
        // and a 64-byte data area from index 4.
        byte[] buf = new byte[4+64];
        buf[0] = 64;
        buf[1] = number.getValue();
        buf = intf.get(buf);
        return new EncryptionCommand(number, buf[2], buf[3], buf, 4, 64);
    }

    /**
     * Issues the Set Encryption Command command.
     * @param ec
     */
    public final void setEncryptionCommand(EncryptionCommand ec) throws NotConnectedException, SendException, TimeoutException
    {
        // Same 68-byte layout that getEncryptionCommand reads.
        byte[] buf = new byte[4+64];
        buf[0] = 64;
        buf[1] = ec.getEncryptionCommandNumber();
        buf[2] = ec.getParameter();
        buf[3] = ec.getLengthOrIndex();
        // Copies exactly 64 bytes. If getData returns a shorter array, arraycopy throws
        // IndexOutOfBoundsException; if it returns null, it throws NullPointerException.
        System.arraycopy(ec.getData(), 0, buf, 4, 64);
        intf.set(buf);
    }

    /**
     * Initializes an EncryptionCommand for the Set Encryption Type command.
     * @param symmetric is the symmetric key
     * @param asymmetricPadding is the padding
     * @param asymmetricKey is the asymmetric key
     * @return the command
     * @see EncryptionCommand
     */
    public static final EncryptionCommand initializeSetEncryptionType(SymmetricKeyType symmetric, AsymmetricPaddingType asymmetricPadding,
                                                              AsymmetricKeyType asymmetricKey)
    {
        // Packs the padding into bits 7-6 and the key type into bits 1-0, each masked to two bits:
        // padding 1 with key 2 gives 0x42. The symmetric key type is passed as a separate
        // constructor argument.
        byte parameter = (byte)((asymmetricPadding.getValue() & 0x03) << 6 | (asymmetricKey.getValue() & 0x03));
        // The data argument is null, so only the two header bytes are set here.
        return new EncryptionCommand(EncryptionCommandNumber.SetEncryptionType, symmetric.getValue(), parameter, null);
    }
    /**
     * Initializes an EncryptionCommand for the Set Parameter Block command.
     * @param index is the block index
     * @param data is the block data
     * @return the command
     * @see EncryptionCommand
     */
    public static final EncryptionCommand initializeSetParameterBlock(EncryptionCommandParameterBlockIndex index, byte[] data)
    {
        // The length is cast to byte, so a 256-byte array would be encoded as length 0. A null
        // data array throws NullPointerException at data.length.
        return new EncryptionCommand(EncryptionCommandNumber.SetParameterBlock, index.getValue(), (byte)data.length, data);
    }
    /**
     * Initializes an EncryptionCommand for the Generate Symmetric Key command.
     * @return the command
     * @see EncryptionCommand
     */
    public static final EncryptionCommand initializeGenerateSymmetricKey()
    {
        // A command with both header bytes zero and no data.
        return new EncryptionCommand(EncryptionCommandNumber.GenerateSymmetricKey, (byte) 0, (byte) 0, null);
    }
    /**
     * Initializes an EncryptionCommand for the Get Parameter Block command.
     * @param index is the block index
     * @param offset is the offset of the data to return
     * @return the command
     * @see EncryptionCommand
     */
    public static final EncryptionCommand initializeGetParameterBlock(EncryptionCommandParameterBlockIndex index, int offset)
    {
        // The offset must fit one unsigned byte, 0..255. 255 is accepted and sent as (byte)0xFF,
        // while -1 or 256 throws before any command is built.
        if (offset < 0 || offset > 0xFF)
            throw new IllegalArgumentException("offset out of range");
        return new EncryptionCommand(EncryptionCommandNumber.GetParameterBlock, index.getValue(), (byte) offset, null);
    }
    
    /**
     * Decodes a PenData from the source array.
     * <para/>
     * This method help decode a PenData object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenData} object
     * @param srcOffset the offset at which the {@link PenData} object begins
     * @return the {@link PenData} object that has been decoded
     */
    public static final PenData decodePenData(byte[] src, int srcOffset)
    {
        // A six-byte sample. Bit 7 and bits 6-4 of byte 0 become the first two fields. The low
        // nibble of byte 0 joins byte 1 to make a 12-bit value (0..4095), and bytes 2-3 and 4-5
        // are big-endian 16-bit values. For 0x9A,0x34 the first three fields are 1, 1 and 0xA34 =
        // 2612.
        return new PenData((src[srcOffset] >> 7) & 1, (src[srcOffset] >> 4) & 0x07, (src[srcOffset] & 0x0F) << 8 | I(src[srcOffset + 1]), I(src[srcOffset + 2], src[srcOffset + 3]), I(src[srcOffset + 4], src[srcOffset + 5]));
    }
    /**
     * Decode a PenDataOption from the source array.
     * <para/>
     * This method help decode a PenDataOption object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenDataOption} object
     * @param srcOffset the offset at which the {@link PenDataOption} object begins
     * @return the {@link PenDataOption} object that has been decoded
     * @see decodePenData
     */
    public static final PenDataOption decodePenDataOption(byte[] src, int srcOffset)
    {
        // Eight bytes: the six-byte pen sample followed by a big-endian 16-bit value at offsets
        // 6-7.
        return new PenDataOption(decodePenData(src, srcOffset), I(src[srcOffset + 6], src[srcOffset + 7]));
    }
    /**
     * Decode a DevicePublicKey from the source array.
     * <para/>
     * This method help decode a DevicePublicKey object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link DevicePublicKey} object
     * @param srcOffset the offset at which the {@link DevicePublicKey} object begins
     * @return the {@link DevicePublicKey} object that has been decoded
     */
    public static final DevicePublicKey decodeDevicePublicKey(byte[] src, int srcOffset)
    {
        // All parsing is done by the DevicePublicKey constructor.
        return new DevicePublicKey(src, srcOffset);
    }
    
    /**
     * Decodes a PenDataEncrypted from the source array.
     * <para/>
     * This method help decode a PenDataEncrypted object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenDataEncrypted} object
     * @param srcOffset the offset at which the {@link PenDataEncrypted} object begins
     * @return the {@link PenDataEncrypted} object that has been decoded
     */
    public static final PenDataEncrypted decodePenDataEncrypted(byte[] src, int srcOffset)
    {
        // Sixteen bytes: a big-endian 32-bit time count, then two six-byte pen samples at offsets
        // 4 and 10.
        int timeCount = I(src[srcOffset], src[srcOffset + 1], src[srcOffset + 2], src[srcOffset + 3]);
        PenData penData = decodePenData(src, srcOffset + 4);
        PenData checkPenData = decodePenData(src, srcOffset + 10);
        return new PenDataEncrypted(timeCount, penData, checkPenData);
    }
    /**
     * Decode a PenDataEncryptedOption from the source array.
     * <para/>
     * This method help decode a PenDataEncryptedOption object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenDataEncryptedOption} object
     * @param srcOffset the offset at which the {@link PenDataEncryptedOption} object begins
     * @return the {@link PenDataEncryptedOption} object that has been decoded
     * @see decodePenData
     */
    public static final PenDataEncryptedOption decodePenDataEncryptedOption(byte[] src, int srcOffset)
    {
        // Twenty bytes: the sixteen-byte encrypted record plus two big-endian 16-bit pressures at
        // offsets 16-17 and 18-19.
        int tipPressure = I(src[srcOffset + 16], src[srcOffset + 17]);
        int eraserPressure = I(src[srcOffset + 18], src[srcOffset + 19]);
        return new PenDataEncryptedOption(decodePenDataEncrypted(src, srcOffset), tipPressure, eraserPressure);
    }
    /**
     * Decode a PenDataTimeCountSequence from the source array.
     * <para/>
     * This method help decode a PenDataTimeCountSequence object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenDataTimeCountSequence} object
     * @param srcOffset the offset at which the {@link PenDataTimeCountSequence} object begins
     * @return the {@link PenDataTimeCountSequence} object that has been decoded
     * @see decodePenData
     */
    public static final PenDataTimeCountSequence decodePenDataTimeCountSequence(byte[] src, int srcOffset)
    {
        // Ten bytes: the pen sample plus big-endian 16-bit values at offsets 6-7 and 8-9.
        return new PenDataTimeCountSequence(decodePenData(src, srcOffset), I(src[srcOffset + 6], src[srcOffset + 7]), I(src[srcOffset + 8], src[srcOffset + 9]));
    }
    /**
     * Decode a PenDataTimeCountSequenceEncrypted from the source array.
     * <para/>
     * This method help decode a PenDataTimeCountSequenceEncrypted object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link PenDataTimeCountSequenceEncrypted} object
     * @param srcOffset the offset at which the {@link PenDataTimeCountSequenceEncrypted} object begins
     * @return the {@link PenDataTimeCountSequenceEncrypted} object that has been decoded
     * @see decodePenData
     */
    public static final PenDataTimeCountSequenceEncrypted decodePenDataTimeCountSequenceEncrypted(byte[] src, int srcOffset)
    {
        // Reads the ten-byte sequence record, skips offsets 10-11, and takes a big-endian 32-bit
        // value from offsets 12-15, so the record spans 16 bytes.
        return new PenDataTimeCountSequenceEncrypted(decodePenDataTimeCountSequence(src, srcOffset), I(src[srcOffset + 12], src[srcOffset + 13], src[srcOffset + 14], src[srcOffset + 15]));
    }
    /**
     * Decode a EncryptionStatus from the source array.
     * <para/>
     * This method help decode a EncryptionStatus object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EncryptionStatus} object
     * @param srcOffset the offset at which the {@link EncryptionStatus} object begins
     * @return the {@link EncryptionStatus} object that has been decoded
     */
    public static final EncryptionStatus decodeEncryptionStatus(byte[] src, int srcOffset)
    {
        // Same field layout as getEncryptionStatus, shifted down by one, so srcOffset points at
        // what that reply holds at index 1; offset 2 is skipped.
        return new EncryptionStatus(src[srcOffset], (byte)(src[srcOffset + 1] >> 6 & 0x03), (byte)(src[srcOffset + 1] & 0x3F), src[srcOffset + 3], src[srcOffset + 4], src[srcOffset + 5], src[srcOffset + 6], (src[srcOffset + 7] & 0x4) != 0, (src[srcOffset + 7] & 0x2) != 0, (src[srcOffset + 7] & 0x1) != 0); 
    }
    /**
     * Decode a EventDataPinPad from the source array.
     * <para/>
     * This method help decode a EventDataPinPad object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataPinPad} object
     * @param srcOffset the offset at which the {@link EventDataPinPad} object begins
     * @return the {@link EventDataPinPad} object that has been decoded
     */
    public static final EventDataPinPad decodeEventDataPinPad(byte[] src, int srcOffset)
    {
        // All parsing is done by the EventDataPinPad constructor.
        return new EventDataPinPad(src, srcOffset);
    }
    /**
     * Decode a EventDataKeyPad from the source array.
     * <para/>
     * This method help decode a EventDataKeyPad object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataKeyPad} object
     * @param srcOffset the offset at which the {@link EventDataKeyPad} object begins
     * @return the {@link EventDataKeyPad} object that has been decoded
     */
    public static final EventDataKeyPad decodeEventDataKeyPad(byte[] src, int srcOffset)
    {
        return new EventDataKeyPad(src, srcOffset);
    }
    /**
     * Decode a EventDataSignature from the source array.
     * <para/>
     * This method help decode a EventDataSignature object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataSignature} object
     * @param srcOffset the offset at which the {@link EventDataSignature} object begins
     * @return the {@link EventDataSignature} object that has been decoded
     */
    public static final EventDataSignature decodeEventDataSignature(byte[] src, int srcOffset)
    {
        return new EventDataSignature(src, srcOffset);
    }
    /**
     * Decode a EventDataPinPadEncrypted from the source array.
     * <para/>
     * This method help decode a EventDataPinPadEncrypted object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataPinPadEncrypted} object
     * @param srcOffset the offset at which the {@link EventDataPinPadEncrypted} object begins
     * @return the {@link EventDataPinPadEncrypted} object that has been decoded
     * @see decodeEventDataPinPad
     */
    public static final EventDataPinPadEncrypted decodeEventDataPinPadEncrypted(byte[] src, int srcOffset)
    {
        // Byte 0 is not read, a big-endian 32-bit time count sits at offsets 1-4, offsets 5-6 are
        // skipped, and the plain pin-pad event starts at offset 7.
        int timeCount = I(src[srcOffset + 1], src[srcOffset + 2], src[srcOffset + 3], src[srcOffset + 4]);
        EventDataPinPad eventDataPinPad = decodeEventDataPinPad(src, srcOffset + 7);
        return new EventDataPinPadEncrypted(eventDataPinPad, timeCount);
    }
    /**
     * Decode a EventDataKeyPadEncrypted from the source array.
     * <para/>
     * This method help decode a EventDataKeyPadEncrypted object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataKeyPadEncrypted} object
     * @param srcOffset the offset at which the {@link EventDataKeyPadEncrypted} object begins
     * @return the {@link EventDataKeyPadEncrypted} object that has been decoded
     * @see decodeEventDataKeyPad
     */
    public static final EventDataKeyPadEncrypted decodeEventDataKeyPadEncrypted(byte[] src, int srcOffset)
    {
        // Same layout as the encrypted pin-pad event: the time count at offsets 1-4, and the plain
        // key-pad event from offset 7.
        int timeCount = I(src[srcOffset + 1], src[srcOffset + 2], src[srcOffset + 3], src[srcOffset + 4]);
        EventDataKeyPad eventDataKeyPad = decodeEventDataKeyPad(src, srcOffset + 7);
        return new EventDataKeyPadEncrypted(eventDataKeyPad, timeCount);
    }
    /**
     * Decode a EventDataSignatureEncrypted from the source array.
     * <para/>
     * This method help decode a EventDataSignatureEncrypted object from the source array.
     * <para/>
     * @param src is the source from which to decode the {@link EventDataSignatureEncrypted} object
     * @param srcOffset the offset at which the {@link EventDataSignatureEncrypted} object begins
     * @return the {@link EventDataSignatureEncrypted} object that has been decoded
     * @see decodeEventDataSignature
     */
    public static final EventDataSignatureEncrypted decodeEventDataSignatureEncrypted(byte[] src, int srcOffset)
    {
        // Same layout again, with the signature event decoded from offset 7.
        int timeCount = I(src[srcOffset + 1], src[srcOffset + 2], src[srcOffset + 3], src[srcOffset + 4]);
        EventDataSignature eventDataSignature = decodeEventDataSignature(src, srcOffset + 7);
        return new EventDataSignatureEncrypted(eventDataSignature, timeCount);
    }

    /**
     * Issues the Get ReportSize command.
     * @return the report sizes
     */
    public final int[] getReportSizeCollection() throws STUException
    {
        // The request byte is -1, sent as 0xFF, and the 512-byte buffer has room for two bytes per
        // report number 0..255.
        final int protocolSpecified = -1;
        byte[] buf = new byte[256*2];
        buf[0] = protocolSpecified;
        buf[1] = 0;
        buf = intf.get(buf);
        int []size = new int[256];
        size[0] = 0;
        // Entry i is read big-endian from bytes 2i and 2i+1, so entry 3 comes from buf[6] and
        // buf[7], and entry 255 from the last two bytes, 510 and 511. Entry 0 is set to 0 rather
        // than read.
        for (int i = 1; i <= 255; ++i)
        {
            size[i] = I(buf[0+(i<<1)], buf[1+(i<<1)]);
        }
        return size;
    }
    /**
     * The rate is a single unsigned byte, 0..255.
     */
    public final int getReportRate() throws STUException
    {
        byte[] buf = new byte[] { 13, 0 };
        buf = intf.get(buf);
        return I(buf[1]);
    }
    /**
     * Only the low byte is sent, so 256 would go out as 0.
     */
    public final void setReportRate(int reportRate) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[] { 13, B0(reportRate) };
        intf.set(buf);
    }
    /**
     * Returned as the raw byte, not mapped to a RenderingMode.
     */
    public final byte getRenderingMode() throws STUException
    {
        byte[] buf = new byte[] { 0x0E, 0x00 };
        buf = intf.get(buf);
        return buf[1];
    }
    public final void setRenderingMode(RenderingMode renderingMode) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[] { 0x0E, renderingMode.getValue() };
        intf.set(buf);
    }
    /**
     * Returned as the raw byte, not mapped to a BootScreenFlag.
     */
    public final byte getBootScreen() throws STUException
    {
        byte[] buf = new byte[] { 0x2F, 0x00 };
        buf = intf.get(buf);
        return buf[1];
    }
    public final void setBootScreen(BootScreenFlag bootScreenFlag) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[] { 0x2F, bootScreenFlag.getValue() };
        intf.set(buf);
    }
    /**
     * The whole 13-byte reply is passed to OperationMode to parse.
     */
    public final OperationMode getOperationMode() throws STUException
    {
        byte[] buf = new byte[13];
        buf[0] = (byte)0x93;
        buf = intf.get(buf);
        return new OperationMode(buf);
    }
    /**
     * Byte 1 holds the mode type and bytes 2-12 take exactly 11 bytes from getData, which must be
     * at least that long.
     */
    public final void setOperationMode(OperationMode operationMode) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[13];
        buf[0] = (byte)0x93;
        buf[1] = operationMode.getOperationModeType();
        System.arraycopy(operationMode.getData(), 0, buf, 2, 11);
        intf.set(buf);
    }
    /**
     * Seven bytes: the encoding mode, the operation mode type, a packed image byte, then three
     * bytes from getData.
     */
    public final void setRomStartImageData(RomStartImageData romStartImageData) throws NotConnectedException, SendException, TimeoutException
    {
        byte[] buf = new byte[7];
        buf[0] = (byte)0x94;
        buf[1] = romStartImageData.getEncodingMode().getValue();
        buf[2] = romStartImageData.getOperationModeType();
        // The image type goes in bit 7 and the image number in the low 7 bits: true with number 5
        // gives 0x85, and a number of 130 keeps only 2.
        buf[3] = (byte)((romStartImageData.getImageType() ? 0x80 : 0) | (romStartImageData.getImageNumber() & 0x7F));
        System.arraycopy(romStartImageData.getData(), 0, buf, 4, 3);
        intf.set(buf);
    }
    public final RomImageHash getRomImageHash() throws STUException
    {
        byte[] buf = new byte[20];
        buf[0] = (byte)0x96;
        buf = intf.get(buf);
        // Unpacks byte 2 the same way setRomStartImageData packs it, with bit 7 as the boolean and
        // the low 7 bits as the number. Byte 3 is passed raw, and the rest is read from offset 4.
        return new RomImageHash(buf[1], (buf[2] & 0x80) != 0, (byte)(buf[2] & 0x7F), buf[3], buf, 4);
    }
    public final void setRomImageHash(byte operationModeType, boolean imageType, byte imageNumber) throws NotConnectedException, SendException, TimeoutException
    {
        // Same 20-byte length as the getter; only bytes 0-2 are filled, and bytes 3-19 stay zero.
        byte[] buf = new byte[20];
        buf[0] = (byte)0x96;
        buf[1] = operationModeType;
        buf[2] = (byte)((imageType ? 0x80 : 0) | (imageNumber & 0x7F));
        intf.set(buf); 
    }
    public final void setRomImageDelete(byte operationModeType, boolean imageType, byte imageNumber) throws NotConnectedException, SendException, TimeoutException
    {
        // The same packed image byte as setRomImageHash, in a three-byte command.
        byte[] buf = new byte[] { (byte)0x97, operationModeType, (byte)((imageType ? 0x80 : 0) | (imageNumber & 0x7F)) };
        intf.set(buf);
    }
    public final Rectangle getCurrentImageArea() throws STUException
    {
        // As in getStatus, the array intf.get returns is not kept, so the four little-endian
        // coordinates in bytes 1-8 are read from this array.
        byte[] buf = new byte[9];
        buf[0] = (byte)0x98;
        intf.get(buf);
        return new Rectangle(I(buf[2], buf[1]), I(buf[4], buf[3]), I(buf[6], buf[5]), I(buf[8], buf[7]));
    }
    public final void setRomImageDisplay(byte operationModeType, boolean imageType, byte imageNumber) throws NotConnectedException, SendException, TimeoutException
    {
        // Three bytes, with the same packed image byte as setRomImageDelete.
        byte[] buf = new byte[] { (byte)0x9b, operationModeType, (byte)((imageType ? 0x80 : 0) | (imageNumber & 0x7F)) };
        intf.set(buf);
    }
}
