package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.AsymmetricKeyType;
import com.ValneVel.STU.Protocol.AsymmetricPaddingType;
import com.ValneVel.STU.Protocol.BootScreenFlag;
import com.ValneVel.STU.Protocol.Capability;
import com.ValneVel.STU.Protocol.DHbase;
import com.ValneVel.STU.Protocol.DHprime;
import com.ValneVel.STU.Protocol.DefaultMode;
import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.EncryptionCommand;
import com.ValneVel.STU.Protocol.EncryptionCommandNumber;
import com.ValneVel.STU.Protocol.EncryptionCommandParameterBlockIndex;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EndImageDataFlag;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.HandwritingThicknessColor;
import com.ValneVel.STU.Protocol.HidInformation;
import com.ValneVel.STU.Protocol.IReportHandler;
import com.ValneVel.STU.Protocol.Information;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.InkingMode;
import com.ValneVel.STU.Protocol.OperationMode;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataOptionMode;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.PublicKey;
import com.ValneVel.STU.Protocol.Rectangle;
import com.ValneVel.STU.Protocol.RenderingMode;
import com.ValneVel.STU.Protocol.ReportHandler;
import com.ValneVel.STU.Protocol.ResetFlag;
import com.ValneVel.STU.Protocol.RomImageHash;
import com.ValneVel.STU.Protocol.RomStartImageData;
import com.ValneVel.STU.Protocol.SendException;
import com.ValneVel.STU.Protocol.Status;
import com.ValneVel.STU.Protocol.SymmetricKeyType;
import com.ValneVel.STU.Protocol.TlsProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * High level STU tablet interface.
 * <p>
 * Use {@link #usbConnect(UsbDevice, boolean)}, {@link #serialConnect(String, int, boolean)} or {@link #tlsConnect(TlsDevice)} to establish a connection.
 * 
 * @see com.ValneVel.STU.STUException
 */
public final class Tablet implements IInterfaceHandler, IReportHandler
{
  private Protocol protocol;
  private Status status;
  private boolean isTls;
  private int maxImageBlockSize;
  private int[] reportCountLengths;
  private IEncryptionHandler encryptionHandler;
  private IEncryptionHandler2 encryptionHandler2;
  private EncryptionType encryptionType;
  /**
   * Size of the asymmetric key in bytes; only used for v2 encryption.
   */
  private int asymmetricKeySizeBytes;
  private List<ITabletHandler> tabletHandlers;
  private InterfaceHandler interfaceHandler;
  private ReportHandler reportHandler;
  private int sessionId = 0;
  private int retries = 25;
  private long sleepBetweenRetries = 50;

  private int connect2(Interface tabletInterface)
  {
    int err = 0;

    try
    {
      isTls = tabletInterface instanceof TlsInterface;

      Protocol protocol = new Protocol(tabletInterface);
      this.status = protocol.getStatus();
      this.protocol = protocol;

      this.reportCountLengths = tabletInterface.getReportCountLengths();
      if (this.reportCountLengths != null)
      {
        // The report length table is indexed by report id; the image-data report's payload is its
        // length less 3 header bytes, e.g. a length of 256 gives blocks of 253 bytes.
        this.maxImageBlockSize = this.reportCountLengths[38] - 3;
      }
      else
      {
        // Without a length table the block size falls back to 253, the same as a 256-byte report
        // less its header.
        this.maxImageBlockSize = 253;
      }

      // bring the tablet back to the idle state if it is busy
      {
        // A nonzero status code means the tablet is mid-operation; each busy state is ended in its
        // own way before waiting for status 0.
        byte statusCode = this.status.getStatusCode();
        if (statusCode != 0)
        {
          switch (statusCode)
          {
            case 1:
              // Status 1 is an image upload in progress, so it is abandoned rather than completed.
              protocol.setEndImageData(EndImageDataFlag.Abandon);
              break;

            case 2:
              // Status 2 is a running capture, so it is ended.
              protocol.setEndCapture();
              break;

            case 4:
              // Status 4 is only waited out; there is no report that ends it, so the code sleeps
              // before polling.
              Thread.sleep(800);
              break;
          }

          try
          {
            waitForStatus((byte) 0);
          }
          catch (TimeoutException e)
          {
            // try a reset
            protocol.setReset(ResetFlag.Software);

            Thread.sleep(800);
            waitForStatus((byte) 0);
          }

          // The cached status is refreshed so later state checks see the idle tablet, not the busy
          // one read at the start.
          this.status = protocol.getStatus();
        }
      }

      // The interface handler is only started here if listeners were added before connecting;
      // otherwise addTabletHandler starts it later.
      if (!this.tabletHandlers.isEmpty())
      {
        this.interfaceHandler = new InterfaceHandler(tabletInterface.interfaceQueue());
        this.interfaceHandler.addInterfaceHandler(this);
      }
    }
    catch (STUException e)
    {
      // Errors are mapped to codes instead of thrown: -1 for tablet errors, -100 for library
      // runtime errors, -666 for anything else.
      err = -1;
    }
    catch (com.ValneVel.RuntimeException e)
    {
      err = -100;
    }
    catch (Throwable e)
    {
      err = -666;
    }
    finally
    {
      // check for exception above
      if (0 != err)
      {
        // Any failure leaves the interface disconnected, so a failed connect never keeps a
        // half-open link. The protocol field may still be set from above.
        tabletInterface.disconnect();
      }
    }
    return err;
  }

  /**
   * Interface for v1 encryption helper. Used by the v1 constructors.
   */
  public static interface IEncryptionHandler
  {
    /**
     * Notification to throw away cached information, e.g. set of supported algorithms, public keys.
     */
    void reset();

    /**
     * Notification to throw away session key
     */
    void clearKeys();

    /**
     * Check if handler needs a DH prime and base.
     * 
     * @return boolean
     */
    boolean requireDH();

    /**
     * Set the Diffie-Hellman prime and base for use in shared secret generation.
     */
    void setDH(DHprime prime, DHbase base);

    /**
     * Get a new public key for use with this tablet.
     */
    PublicKey generateHostPublicKey();

    /**
     * Set the tablet public key.
     */
    void computeSharedKey(PublicKey publicKey);

    /**
     * Called for decryption.
     */
    byte[] decrypt(byte[] data);
  }

  /**
   * Interface for v2 encryption helper.
   */
  public static interface IEncryptionHandler2
  {
    /**
     * Notification to throw away cached information, e.g. set of supported algorithms, public keys.
     * 
     */
    void reset();

    /**
     * Notification to throw away session key
     * 
     */
    void clearKeys();

    /**
     * @return SymmetricKeyType to use with this tablet
     */
    SymmetricKeyType getSymmetricKeyType();

    /**
     * @return AsymmetricPaddingType to use with this tablet
     */
    AsymmetricPaddingType getAsymmetricPaddingType();

    /**
     * @return AsymmetricKeyType to use with this tablet
     */
    AsymmetricKeyType getAsymmetricKeyType();

    /**
     * @return The public exponent to use with this tablet.
     */
    byte[] getPublicExponent();

    /**
     * @return the public key (modulus) to upload to the tablet
     */
    byte[] generatePublicKey();

    /**
     * Set the tablet session key.
     */
    void computeSessionKey(byte[] sessionKey);

    /**
     * Called for decryption.
     */
    byte[] decrypt(byte[] data);
  }

  private static enum EncryptionType
  {
    /**
     * Not yet determined
     */
    Unknown,
    /**
     * Encryption not supported
     */
    None,
    /**
     * Version 1 encryption
     */
    v1,
    /**
     * Version 2 encryption
     */
    v2
  }

  private static int unsignedValue(byte value)
  {
    // Maps a signed report id to 0–255 so it can index the length table; -109 becomes 147.
    return value & 0xFF;
  }

  /**
   * Create Tablet without an encryption handler.
   */
  public Tablet()
  {
    this.protocol = null;
    this.status = null;
    this.reportHandler = new ReportHandler();
    this.reportHandler.addReportHandler(this);
    this.maxImageBlockSize = 0;
    this.tabletHandlers = new CopyOnWriteArrayList<>();
    this.interfaceHandler = null;
    this.encryptionHandler = null;
    this.encryptionHandler2 = null;
    this.encryptionType = EncryptionType.Unknown;
    this.asymmetricKeySizeBytes = 0;
  }

  /**
   * Create Tablet with v1 encryption only
   */
  public Tablet(IEncryptionHandler encryptionHandler)
  {
    this();
    this.encryptionHandler = encryptionHandler;
    this.encryptionHandler2 = null;
  }

  /**
   * Create Tablet with v2 encryption support only
   */
  public Tablet(IEncryptionHandler2 encryptionHandler2)
  {
    this();
    this.encryptionHandler = null;
    this.encryptionHandler2 = encryptionHandler2;
  }

  /**
   * Create Tablet with v1 and v2 encryption support
   */
  public Tablet(IEncryptionHandler encryptionHandler, IEncryptionHandler2 encryptionHandler2)
  {
    this();
    this.encryptionHandler = encryptionHandler;
    this.encryptionHandler2 = encryptionHandler2;
  }

  /**
   * @return the encryptionHandler assigned to this Tablet
   */
  public final IEncryptionHandler getEncryptionHandler()
  {
    return this.encryptionHandler;
  }

  /**
   * Set the encryptionHandler to use for this Tablet. Cannot be called while connected.
   */
  public final void setEncryptionHandler(IEncryptionHandler encryptionHandler)
  {
    if (this.isConnected())
    {
      throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler while connected");
    }
    else
    {
      this.encryptionHandler = encryptionHandler;
    }
  }

  /**
   * @return the encryptionHandler2 assigned to this Tablet
   */
  public final IEncryptionHandler2 getEncryptionHandler2()
  {
    return this.encryptionHandler2;
  }

  /**
   * Set the encryptionHandler2 to use for this Tablet. Cannot be called while connected.
   */
  public final void setEncryptionHandler2(IEncryptionHandler2 encryptionHandler2)
  {
    if (this.isConnected())
    {
      throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler2 while connected");
    }
    else
    {
      this.encryptionHandler2 = encryptionHandler2;
    }
  }

  /**
   * Connect to a tablet via TLS.
   * 
   * @param tlsDevice - an object used to reference the underlying TLS device.
   * @return 0 on success
   * @throws TimeoutException
   * @throws SendException
   */
  public final int tlsConnect(TlsDevice tlsDevice) throws SendException, TimeoutException
  {
    // Any previous connection is closed first, so a Tablet holds at most one connection.
    disconnect();

    TlsInterface tabletInterface = new TlsInterface();
    int err = tabletInterface.connect(tlsDevice, InterfaceTLS.ConnectOption.SSL);
    if (0 == err)
    {
      TlsProtocol tlsProtocol = new TlsProtocol(tabletInterface);
      // The TLS link needs the protocol version sent before the regular protocol can talk to the
      // tablet.
      try
      {
        tlsProtocol.sendProtocolVersion((short) 1);
      }
      catch (STUException e)
      {
        tabletInterface.disconnect();
        throw e;
      }
      err = this.connect2(tabletInterface);
    }
    return err;
  }

  /**
   * Connect to a USB tablet.
   * 
   * @param usbDevice - an object used to reference the underlying USB device.
   * @param writeSupport - set true to enable write support.
   * @return 0 on success
   */
  public final int usbConnect(UsbDevice usbDevice, boolean writeSupport)
  {
    disconnect();

    UsbInterface tabletInterface = new UsbInterface();
    int err = tabletInterface.connect(usbDevice, writeSupport);
    if (0 == err)
    {
      err = this.connect2(tabletInterface);
    }
    return err;
  }

  /**
   * Connect to a Serial tablet.
   * 
   * @param serialPort
   *          - an object used to reference the underlying serial device.
   * @param baudRate
   *          - the baud rate to use.
   * @return 0 on success
   */
  public final int serialConnect(String serialPort, int baudRate, boolean writeSupport)
  {
    disconnect();

    SerialInterface tabletInterface = new SerialInterface();
    int err = tabletInterface.connect(serialPort, baudRate, writeSupport);
    if (0 == err)
    {
      err = this.connect2(tabletInterface);
    }
    return err;
  }

  /**
   * Connect to a Serial tablet with a default baud rate of 115200.
   * 
   * @param serialPort
   *          - an object used to reference the underlying serial device.
   * @return 0 on success
   * @deprecated Use the serialConnect() variant with a baudRate.
   */
  @Deprecated
  public final int serialConnect(String serialPort, boolean writeSupport)
  {
    return this.serialConnect(serialPort, 115200, writeSupport);
  }

  /**
   * Each call returns a new Protocol over a wrapper that clears session keys before every raw set
   * or write, so host keys never outlive direct report traffic.
   */
  public final Protocol getProtocol()
  {
    return new Protocol(new TabletInterface());
  }

  /**
   * @return {@code true} if not connected to a tablet
   */
  public final boolean isEmpty()
  {
    if (this.protocol == null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @return {@code true} if a connection is established.
   */
  public final boolean isConnected()
  {
    if (this.protocol != null && this.protocol.getInterface().isConnected())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Disconnect from the tablet.
   */
  public final void disconnect()
  {
    // The interface is closed before keys and state are cleared; handlers are reset last so
    // nothing can reuse the old session.
    if (this.protocol != null)
    {
      this.protocol.getInterface().disconnect();
    }
    this.clear();
    this.protocol = null;
    this.status = null;
    this.encryptionType = EncryptionType.Unknown;
    this.asymmetricKeySizeBytes = 0;
    this.maxImageBlockSize = 0;

    if (this.interfaceHandler != null)
    {
      this.interfaceHandler.removeInterfaceHandler(this);
      try
      {
        // Stopping the handler may throw; the exception is dropped so disconnect always completes.
        this.interfaceHandler.stop();
      }
      catch (Throwable swallowed)
      {
      }
      this.interfaceHandler = null;
    }

    if (this.encryptionHandler != null)
    {
      this.encryptionHandler.reset();
    }
    if (this.encryptionHandler2 != null)
    {
      this.encryptionHandler2.reset();
    }
  }

  /**
   * @return the InterfaceQueue associated with this tablet
   * @throws NotConnectedException
   */
  public final InterfaceQueue interfaceQueue() throws NotConnectedException
  {
    this.checkProtocol();
    return this.protocol.getInterface().interfaceQueue();
  }

  private class TabletInterface implements Interface
  {
    @Override
    public boolean isConnected()
    {
      // Every method here goes through the live connection and throws NullPointerException after
      // disconnect.
      return Tablet.this.protocol.getInterface().isConnected();
    }

    @Override
    public void disconnect()
    {
      // Clearing first ensures keys are dropped even though Tablet.disconnect also clears them.
      Tablet.this.clear();
      Tablet.this.disconnect();
    }

    @Override
    public byte[] get(byte[] report) throws STUException
    {
      return Tablet.this.protocol.getInterface().get(report);
    }

    @Override
    public void set(byte[] report) throws NotConnectedException, SendException, TimeoutException
    {
      Tablet.this.clear();
      Tablet.this.protocol.getInterface().set(report);
    }

    @Override
    public boolean supportsWrite()
    {
      return Tablet.this.protocol.getInterface().supportsWrite();
    }

    @Override
    public void write(byte[] report) throws NotConnectedException, SendException, TimeoutException
    {
      Tablet.this.clear();
      Tablet.this.protocol.getInterface().write(report);
    }

    @Override
    public InterfaceQueue interfaceQueue()
    {
      return Tablet.this.protocol.getInterface().interfaceQueue();
    }

    @Override
    public void queueNotifyAll()
    {
      Tablet.this.protocol.getInterface().queueNotifyAll();
    }

    @Override
    public int[] getReportCountLengths() throws STUException
    {
      return Tablet.this.protocol.getInterface().getReportCountLengths();
    }

    @Override
    public short getProductId()
    {
      return Tablet.this.protocol.getInterface().getProductId();
    }
  }

  /**
   * Add a TabletHandler listener to receive reports from this Tablet asynchronously.
   */
  public final void addTabletHandler(ITabletHandler tabletHandler)
  {
    // Adding a listener while connected starts the interface handler on demand; while disconnected
    // it starts at the next connect.
    this.tabletHandlers.add(tabletHandler);

    if (this.interfaceHandler == null)
    {
      if (this.protocol != null)
      {
        this.interfaceHandler = new InterfaceHandler(this.protocol.getInterface().interfaceQueue());
        this.interfaceHandler.addInterfaceHandler(this);
      }
    }
  }

  /**
   * Removes a TabletHandler listener.
   */
  public final void removeTabletHandler(ITabletHandler tabletHandler)
  {
    this.tabletHandlers.remove(tabletHandler);

    // The interface handler is stopped once the last listener is removed, so no reports are read
    // with no one to receive them.
    if (this.tabletHandlers.isEmpty())
    {
      if (this.interfaceHandler != null)
      {
        this.interfaceHandler.removeInterfaceHandler(this);
        try
        {
          this.interfaceHandler.stop();
        }
        catch (Throwable swallowed)
        {
        }
        this.interfaceHandler = null;
      }
    }
  }

  /**
   * Notifies all threads waiting on the InterfaceQueue associated with this Tablet
   * 
   * @throws NotConnectedException
   */
  public final void queueNotifyAll() throws NotConnectedException
  {
    this.checkProtocol();
    this.protocol.getInterface().queueNotifyAll();
  }

  public final boolean supportsWrite() throws NotConnectedException
  {
    this.checkProtocol();
    return this.protocol.getInterface().supportsWrite();
  }

  public final int[] getReportCountLengths() throws STUException
  {
    this.checkProtocol();
    this.reportCountLengths = this.protocol.getInterface().getReportCountLengths();
    return this.reportCountLengths;
  }

  public final short getProductId() throws NotConnectedException
  {
    this.checkProtocol();
    return this.protocol.getInterface().getProductId();
  }

  private void waitForStatusToSend(byte reportId, int opDirection) throws STUException
  {
    ProtocolHelper.waitForStatusToSend(this.protocol, reportId, opDirection, this.retries, this.sleepBetweenRetries);
  }

  /**
   * Waits for the tablet status code to be equal to the provided parameter.
   */
  private void waitForStatus(byte statusCode) throws STUException
  {
    ProtocolHelper.waitForStatus(this.protocol, statusCode, this.retries, this.sleepBetweenRetries);
  }

  private void checkErrorCode() throws STUException
  {
    // Each check also refreshes the cached status that capture and StateHandler decisions rely on.
    this.status = this.protocol.getStatus();
    if (this.status.getLastResultCode() != 0)
    {
      throw new ErrorCodeException();
    }
  }

  private void checkSupported(byte reportId) throws NotConnectedException, NotSupportedException
  {
    if (false == this.isSupported(reportId))
    {
      throw new NotSupportedException("ReportId=" + reportId);
    }
  }

  private void checkProtocol() throws NotConnectedException
  {
    if (null == this.protocol)
    {
      throw new NotConnectedException();
    }
  }

  @Override
  public final byte[] onDecrypt(byte[] data)
  {
    // Decryption is routed by the type chosen at the last startCapture; before that, or after
    // disconnect, any call throws.
    switch (this.encryptionType)
    {
      case v1:
        if (null == this.encryptionHandler)
        {
          throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler");
        }
        return this.encryptionHandler.decrypt(data);
      case v2:
        if (null == this.encryptionHandler2)
        {
          throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler2");
        }
        return this.encryptionHandler2.decrypt(data);
      default:
        throw new com.ValneVel.RuntimeException("Unexpected call to onDecrypt");
    }
  }

  /**
   * Get the boolean value of whether the tablet supports the given reportId.
   * 
   * @param reportId
   * @return boolean
   * @throws NotConnectedException
   */
  public final boolean isSupported(byte reportId) throws NotConnectedException
  {
    this.checkProtocol();

    // without reportCountLengths every report is assumed to be supported
    if ((null != this.reportCountLengths) && (0 == this.reportCountLengths[unsignedValue(reportId)]))
    {
      return false;
    }
    return true;
  }

  /**
   * 
   * @return the current {@link Status}, which is also cached
   * @throws STUException
   */
  public final Status getStatus() throws STUException
  {
    this.checkProtocol();
    this.status = protocol.getStatus();
    return this.status;
  }

  /**
   * Performs a software reset of the tablet.
   * 
   * @throws STUException
   */
  public final void reset() throws STUException
  {
    // Keys are cleared before the reset since a reset tablet no longer holds the session.
    this.clear();
    this.checkProtocol();
    this.protocol.setReset(ResetFlag.Software);

    try
    {
      // The tablet needs time to restart before its status can be read; an interrupt is reported
      // as a timeout.
      Thread.sleep(750);
    }
    catch (InterruptedException e)
    {
      throw new com.ValneVel.STU.TimeoutException("interrupted", e);
    }

    this.checkErrorCode();
  }

  /**
   * 
   * @return {@link Information} for the tablet
   * @throws STUException
   */
  public final Information getInformation() throws STUException
  {
    this.checkProtocol();

    Information info = this.protocol.getInformation();
    this.checkErrorCode();
    return info;
  }

  /**
   * 
   * @return {@link HidInformation} for the tablet
   * @throws STUException
   */
  public final HidInformation getHidInformation() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 6);

    HidInformation hidInfo = this.protocol.getHidInformation();
    this.checkErrorCode();
    return hidInfo;
  }

  /**
   * Get the default mode.
   * 
   * @throws STUException
   */
  public final byte getDefaultMode() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 12);

    byte defaultMode = this.protocol.getDefaultMode();
    this.checkErrorCode();
    return defaultMode;
  }

  /**
   * Set the default mode.
   * 
   * @throws STUException
   */
  public final void setDefaultMode(DefaultMode mode) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 12, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setDefaultMode(mode);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * 
   * @return get the {@link Capability} of the tablet
   * @throws STUException
   */
  public final Capability getCapability() throws STUException
  {
    this.checkProtocol();

    Capability capability = this.protocol.getCapability();
    this.checkErrorCode();
    return capability;
  }

  /**
   * 
   * @return uid.
   * @throws STUException
   */
  public final int getUid() throws STUException
  {
    this.checkProtocol();

    int uid = this.protocol.getUid();
    this.checkErrorCode();
    return uid;
  }

  /**
   * Set the uid.
   * 
   * @throws STUException
   */
  public final void setUid(int uid) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 10, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setUid(uid);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * 
   * @return uid2.
   * @throws STUException
   */
  public final String getUid2() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 11);

    String uid2 = this.protocol.getUid2();
    this.checkErrorCode();
    return uid2;
  }

  /**
   * 
   * @return {@link Tablet} e-serial number
   * @throws STUException
   */
  public final String getEserial() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 15);

    String eserial = this.protocol.getEserial();
    this.checkErrorCode();
    return eserial;
  }

  /**
   * Clear an area of the screen.
   * 
   * @param area
   * @throws STUException
   */
  public final void setClearScreenArea(Rectangle area) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 35);

    this.protocol.setClearScreenArea(area);
    this.checkErrorCode();
  }

  /**
   * Write a bitmap to an area of the tablet LCD.
   * 
   * @param encodingMode
   * @param area
   * @param image
   * @throws STUException
   */
  public final void writeImageArea(EncodingMode encodingMode, Rectangle area, byte[] image) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 36);

    try (StateHandler state = new StateHandler((byte) 36, ProtocolHelper.OpDirection_Set))
    {
      ProtocolHelper.writeImageArea(this.protocol, encodingMode, area, this.maxImageBlockSize, image, this.retries, this.sleepBetweenRetries);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Get the host {@link PublicKey}.
   * 
   * @throws STUException
   */
  public final PublicKey getHostPublicKey() throws STUException
  {
    this.checkProtocol();

    PublicKey key = this.protocol.getHostPublicKey();
    this.checkErrorCode();
    return key;
  }

  /**
   * Get the {@link DevicePublicKey}.
   * 
   * @throws STUException
   */
  public final DevicePublicKey getDevicePublicKey() throws STUException
  {
    this.checkProtocol();

    DevicePublicKey key = this.protocol.getDevicePublicKey();
    this.checkErrorCode();
    return key;
  }

  /**
   * Start the capture of data from the digitizer.
   * 
   * @param sessionId
   * @throws STUException
   */
  public final void startCapture(int sessionId) throws STUException
  {
    this.checkProtocol();
    // At least one handler is required even to find out which encryption version the tablet
    // supports.
    if ((null == this.encryptionHandler) && (null == this.encryptionHandler2))
    {
      throw new com.ValneVel.RuntimeException("cannot startCapture without an EncryptionHandler or EncryptionHandler2");
    }

    if (this.encryptionType == EncryptionType.None)
    {
      throw new NotSupportedException("ReportId.StartCapture");
    }

    // A capture already running is ended first, so a new session key is negotiated before the new
    // capture starts.
    if (this.status.getStatusCode() == 2)
    {
      this.sessionId = 0;
      this.protocol.setEndCapture();
      this.checkErrorCode();
    }

    if (this.encryptionType == EncryptionType.Unknown)
    {
      // only check the tablet support once
      this.encryptionType = EncryptionType.None;

      // The encryption status report being present in the length table marks a v2-capable tablet;
      // v2 takes precedence over v1 even when both handlers are set. Without a table every report
      // counts as supported.
      if (this.isSupported(ReportHandler.ReportId_EncryptionStatus))
      {
        // v2 encryption
        if (null == this.encryptionHandler2)
        {
          throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler2 set");
        }

        this.encryptionType = EncryptionType.v2;
      }
      else
      {
        // v1 encryption
        boolean supportsEncryption = ProtocolHelper.supportsEncryption(this.protocol);
        if (supportsEncryption)
        {
          if (null == this.encryptionHandler)
          {
            throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler set");
          }
          this.encryptionType = EncryptionType.v1;
        }
        else
        {
          throw new NotSupportedException("startCapture");
        }
      }
    }

    // initialize encryption handler and calculate shared secrets/session
    if (this.encryptionType == EncryptionType.v2)
    {
      this.initializeEncryption2();
    }
    else
    {
      this.initializeEncryption1();
    }

    // Report 21 is the start-capture report; the wait is skipped when the cached status already
    // allows sending it.
    if (false == ProtocolHelper.statusCanSend(this.status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set))
    {
      this.waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);
    }

    this.protocol.setStartCapture(sessionId);
    this.checkErrorCode();
    // The session id is stored only after the tablet accepted the start, so StateHandler can
    // restart the same session later.
    this.sessionId = sessionId;

    // Returns only once the tablet reports status 2, i.e. capture is actually running.
    this.waitForStatus((byte) 2);
  }

  /**
   * Renews the encryption and restarts a capture session.
   */
  private void restartCapture(int sessionId) throws STUException
  {
    // re-initialize encryption handler and calculate shared secrets/session
    switch (this.encryptionType)
    {
      case v1:
        this.reinitializeEncryption1();
        break;
      case v2:
        this.reinitializeEncryption2();
        break;
      default:
        throw new com.ValneVel.RuntimeException("unexpected restartCapture with invalid encryptionType setting");
    }

    if (false == ProtocolHelper.statusCanSend(this.status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set))
    {
      this.waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);
    }

    this.protocol.setStartCapture(sessionId);
    this.checkErrorCode();

    this.sessionId = sessionId;

    // Same wait as startCapture, called directly on ProtocolHelper with the same retry settings.
    ProtocolHelper.waitForStatus(this.protocol, (byte) 2, this.retries, this.sleepBetweenRetries);
  }

  /**
   * End the capture of data from the digitizer.
   * 
   * @throws STUException
   */
  public final void endCapture() throws STUException
  {
    this.checkProtocol();
    // Uses the cached status; if it is stale and shows no capture, nothing is sent.
    if (this.status.getStatusCode() == 2)
    {
      this.sessionId = 0;
      this.protocol.setEndCapture();
      this.checkErrorCode();
    }
  }

  /**
   * Initialize v1 encryption
   */
  private void initializeEncryption1() throws STUException
  {
    // The DH prime and base are fetched only when the handler asks for them; a prime that signals
    // no encryption aborts the capture start.
    if (this.encryptionHandler.requireDH())
    {
      // get the DH prime number from the tablet
      {
        DHprime dhPrime = this.protocol.getDHprime();
        this.checkErrorCode();

        if (!ProtocolHelper.supportsEncryption(dhPrime))
        {
          throw new NotSupportedException("Tablet does not have encryption enabled");
        }

        DHbase dhBase = this.protocol.getDHbase();
        this.checkErrorCode();

        this.encryptionHandler.setDH(dhPrime, dhBase);
      }
    }

    this.reinitializeEncryption1();
  }

  /**
   * Renew a v1 session
   */
  private void reinitializeEncryption1() throws STUException
  {
    // get a host key and set it on the tablet
    PublicKey hostPublicKey = this.encryptionHandler.generateHostPublicKey();

    // get device public key
    this.waitForStatusToSend((byte) 19, ProtocolHelper.OpDirection_Set);
    PublicKey tabletPublicKey = ProtocolHelper.setHostPublicKeyAndPollForDevicePublicKey(this.protocol, hostPublicKey, this.retries, this.sleepBetweenRetries);
    this.checkErrorCode();

    // compute the shared key from the device public key
    this.encryptionHandler.computeSharedKey(tabletPublicKey);
  }

  /**
   * Initialize v2 encryption
   */
  private void initializeEncryption2() throws STUException
  {
    SymmetricKeyType symmetricKeyType = this.encryptionHandler2.getSymmetricKeyType();
    AsymmetricPaddingType asymmetricPaddingType = this.encryptionHandler2.getAsymmetricPaddingType();
    AsymmetricKeyType asymmetricKeyType = this.encryptionHandler2.getAsymmetricKeyType();
    // The key size in bytes fixes how many bytes of encrypted session key are read back later:
    // 1024 bits gives 128, 1536 gives 192, 2048 gives 256.
    switch (asymmetricKeyType)
    {
      case RSA1024:
        this.asymmetricKeySizeBytes = 128;
        break;
      case RSA1536:
        this.asymmetricKeySizeBytes = 192;
        break;
      case RSA2048:
        this.asymmetricKeySizeBytes = 256;
        break;
      default:
        throw new com.ValneVel.RuntimeException("asymmetricKeyType unknown");
    }

    // Report 64 is the encryption command report used for every step below.
    this.waitForStatusToSend((byte) 64, ProtocolHelper.OpDirection_Set);
    EncryptionCommand encryptionCommand = Protocol.initializeSetEncryptionType(symmetricKeyType, asymmetricPaddingType, asymmetricKeyType);
    this.protocol.setEncryptionCommand(encryptionCommand);

    // set public exponent and public key for the tablet
    byte[] exponent = this.encryptionHandler2.getPublicExponent();
    byte[] modulus = this.encryptionHandler2.generatePublicKey();

    // send exponent
    {
      encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAe, exponent);
      this.protocol.setEncryptionCommand(encryptionCommand);
    }

    // send modulus
    {
      // The modulus is sent in parameter blocks of at most 64 bytes; a 256-byte modulus goes as
      // four blocks. An empty modulus sends nothing and is left to the status check below.
      int length = modulus.length;
      int offset = 0;
      while (length != 0)
      {
        int sending = (length > 64) ? 64 : length;
        byte[] data = new byte[sending];
        System.arraycopy(modulus, offset, data, 0, sending);

        encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAn, data);
        this.protocol.setEncryptionCommand(encryptionCommand);

        length -= sending;
        offset += sending;
      }
    }

    // check status
    EncryptionStatus encryptionStatus = this.protocol.getEncryptionStatus();
    // Both the exponent and modulus must report status 0 before a session key is requested.
    if ((encryptionStatus.getStatusCodeRSAe() != 0) || (encryptionStatus.getStatusCodeRSAn() != 0))
    {
      throw new com.ValneVel.RuntimeException("failed to upload public exponent and public key to tablet");
    }

    // renew our session keys with the tablet
    this.reinitializeEncryption2();
  }

  /**
   * Renew a session key with a v2 tablet
   */
  private void reinitializeEncryption2() throws STUException
  {
    // instruct tablet to generate a session key, encrypt it with public key and generate an EncryptionStatus
    EncryptionStatus encryptionStatus = ProtocolHelper.generateSymmetricKeyAndWaitForEncryptionStatus(this.protocol, this.retries, this.sleepBetweenRetries, this.retries * this.sleepBetweenRetries);
    if (encryptionStatus.getLastResultCode() != 0)
    {
      throw new com.ValneVel.RuntimeException("EncryptionStatus.lastResultCode != ErrorCodeRSA_None after generateSymmetricKeyAndWaitForEncryptionStatus()");
    }
    if (encryptionStatus.getStatusCodeRSAc() != 0)
    {
      throw new com.ValneVel.RuntimeException("EncryptionStatus.statusCodeRSAc != StatusCodeRSA.Ready after generateSymmetricKeyAndWaitForEncryptionStatus()");
    }

    // obtain encrypted session key
    {
      // The encrypted session key has exactly the RSA key size; blocks are read by index until it
      // is filled.
      byte[] encryptedSessionKey = new byte[this.asymmetricKeySizeBytes];
      byte blockIndex = 0;
      int pos = 0;
      while (pos < encryptedSessionKey.length)
      {
        EncryptionCommand encryptionCommand = Protocol.initializeGetParameterBlock(EncryptionCommandParameterBlockIndex.RSAc, blockIndex);
        this.protocol.setEncryptionCommand(encryptionCommand);

        encryptionCommand = this.protocol.getEncryptionCommand(EncryptionCommandNumber.GetParameterBlock);
        byte[] data = encryptionCommand.getData();

        // An empty block would never advance pos, so it is rejected to avoid an endless loop.
        if ((null == data) || (0 == data.length))
        {
          throw new com.ValneVel.RuntimeException("EncryptionCommand.data returned zero-length byte array");
        }

        // A block larger than the remaining space throws IndexOutOfBoundsException; the key is
        // never overfilled.
        System.arraycopy(data, 0, encryptedSessionKey, pos, data.length);
        pos += data.length;

        // blockIndex is a byte, so more than 127 blocks would wrap negative; a 256-byte key at 64
        // bytes per block needs only 4.
        blockIndex += 1;
      }

      this.encryptionHandler2.computeSessionKey(encryptedSessionKey);
    }
  }

  /**
   * Dropping the session id and all handler keys makes any capture session invalid from this
   * point; called before every raw set or write.
   */
  private void clear()
  {
    this.sessionId = 0;
    if (null != this.encryptionHandler)
    {
      this.encryptionHandler.clearKeys();
    }
    if (null != this.encryptionHandler2)
    {
      this.encryptionHandler2.clearKeys();
    }
  }

  /**
   * Brings the tablet to a state that accepts a report and, if a capture had to be ended, restarts
   * it with the saved session id on restore or close.
   */
  private class StateHandler implements AutoCloseable
  {
    private boolean encryptionEnabled = false;
    private int sessionId = 0;

    /**
     * Brings the tablet into a state in which the given report can be sent, ending a running capture if necessary.
     * <p>
     * Used in a try-with-resources statement; closing it restarts a capture that was ended here.
     * 
     * @param nextReportId - the report that is about to be sent.
     * @throws STUException
     */
    public StateHandler(byte nextReportId, int opDirection) throws STUException
    {
      Tablet.this.checkProtocol();

      // The status may be null after disconnect, so it is fetched on demand.
      if (Tablet.this.status == null)
      {
        Tablet.this.status = Tablet.this.protocol.getStatus();
      }
      if (!ProtocolHelper.statusCanSend(Tablet.this.status.getStatusCode(), nextReportId, opDirection))
      {
        // we are in a state that is incompatible with the report that we are about to send.
        // we need to set the tablet into a state that is compatible.
        if (Tablet.this.status.getStatusCode() == 2)
        {
          // Only an interrupted capture is remembered; image data abandoned here is not resumed.
          this.encryptionEnabled = true;
          this.sessionId = Tablet.this.sessionId;

          // endCapture resets Tablet.sessionId to 0, which is why the id is copied first.
          Tablet.this.endCapture();
        }
        else if (Tablet.this.status.getStatusCode() == 1)
        {
          Tablet.this.protocol.setEndImageData(EndImageDataFlag.Abandon);
        }
        else if (Tablet.this.status.getStatusCode() == 4)
        {
          try
          {
            // An interrupt during this wait is ignored; the status polling that follows still
            // bounds the wait.
            Thread.sleep(500);
          }
          catch (InterruptedException e)
          {
          }
        }

        Tablet.this.waitForStatusToSend(nextReportId, opDirection);
      }
    }

    /**
     * Restarts the capture session if it was ended by this handler.
     * 
     * @throws STUException
     */
    public void restore() throws STUException
    {
      if (this.encryptionEnabled)
      {
        // Cleared before restarting so close() after an explicit restore() does not restart twice,
        // and a failed restart is not retried on close.
        this.encryptionEnabled = false;

        Tablet.this.restartCapture(this.sessionId);
      }
    }

    /**
     * Calls {@link #restore()}.
     */
    @Override
    public void close() throws STUException
    {
      this.restore();
    }
  }

  public final DHprime getDHprime() throws STUException
  {
    this.checkProtocol();

    DHprime dhPrime = this.protocol.getDHprime();
    this.checkErrorCode();
    return dhPrime;
  }

  public final void setDHprime(DHprime dhPrime) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 26, ProtocolHelper.OpDirection_Set))
    {
      if (null != this.encryptionHandler)
      {
        // A new DH prime invalidates the v1 handler's cached parameters, so it is reset before the
        // tablet changes them.
        this.encryptionHandler.reset();
      }
      this.protocol.setDHprime(dhPrime);
      this.checkErrorCode();
      state.restore();
    }
  }

  public final DHbase getDHbase() throws STUException
  {
    this.checkProtocol();

    DHbase dhBase = this.protocol.getDHbase();
    this.checkErrorCode();
    return dhBase;
  }

  public final void setDHbase(DHbase dhBase) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 27, ProtocolHelper.OpDirection_Set))
    {
      if (null != this.encryptionHandler)
      {
        // Same reason as the prime: the handler must fetch the new base on the next capture.
        this.encryptionHandler.reset();
      }
      this.protocol.setDHbase(dhBase);
      this.checkErrorCode();
      state.restore();
    }
  }

  /** 
   * Clear the LCD screen.
   * 
   * @throws STUException
   */
  public final void setClearScreen() throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 32, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setClearScreen();
      this.checkErrorCode();
      state.restore();
    }
  }

  public final byte getInkingMode() throws STUException
  {
    this.checkProtocol();

    byte inkingMode = this.protocol.getInkingMode();
    this.checkErrorCode();
    return inkingMode;
  }

  public final void setInkingMode(InkingMode inkingMode) throws STUException
  {
    this.checkProtocol();

    protocol.setInkingMode(inkingMode);
    this.checkErrorCode();
  }

  public final InkThreshold getInkThreshold() throws STUException
  {
    this.checkProtocol();

    InkThreshold inkThreshold = this.protocol.getInkThreshold();
    this.checkErrorCode();
    return inkThreshold;
  }

  public final void setInkThreshold(InkThreshold inkThreshold) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 34, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setInkThreshold(inkThreshold);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Write a bitmap that completely fills the tablet LCD.
   * 
   * @param encodingMode
   * @param image
   * @throws STUException
   * @see #setClearScreen()
   */
  public final void writeImage(EncodingMode encodingMode, byte[] image) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set))
    {
      ProtocolHelper.writeImage(this.protocol, encodingMode, this.maxImageBlockSize, image, this.retries, this.sleepBetweenRetries);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Write a bitmap that completely fills the tablet LCD.
   * 
   * @deprecated Use {@link #writeImage(EncodingMode, byte[])} instead.
   * @throws STUException
   */
  @Deprecated
  public final void writeImage(int encodingMode, byte[] image) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set))
    {
      ProtocolHelper.writeImage(this.protocol, encodingMode, image, this.retries, this.sleepBetweenRetries);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Abandon the writing of data to the tablet LCD.
   * 
   * @throws STUException
   */
  public final void endImageData() throws STUException
  {
    this.checkProtocol();
    // Only abandons when the cached status shows an upload in progress; otherwise nothing is sent.
    if (this.status.getStatusCode() == 1)
    {
      this.protocol.setEndImageData(EndImageDataFlag.Abandon);
      this.checkErrorCode();
    }
  }

  public final HandwritingThicknessColor getHandwritingThicknessColor() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 40);

    HandwritingThicknessColor handwritingThicknessColor = this.protocol.getHandwritingThicknessColor();
    this.checkErrorCode();
    return handwritingThicknessColor;
  }

  public final void setHandwritingThicknessColor(HandwritingThicknessColor handwritingThicknessColor) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 40);

    this.protocol.setHandwritingThicknessColor(handwritingThicknessColor);
    this.checkErrorCode();
  }

  public final int getBackgroundColor() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 41);

    int backgroundColor = this.protocol.getBackgroundColor();
    this.checkErrorCode();
    return backgroundColor;
  }

  public final void setBackgroundColor(int backgroundColor) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 41);

    this.protocol.setBackgroundColor(backgroundColor);
    this.checkErrorCode();
  }

  public final Rectangle getHandwritingDisplayArea() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 42);

    Rectangle handwritingDisplayArea = this.protocol.getHandwritingDisplayArea();
    this.checkErrorCode();
    return handwritingDisplayArea;
  }

  public final void setHandwritingDisplayArea(Rectangle handwritingDisplayArea) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 42);

    this.protocol.setHandwritingDisplayArea(handwritingDisplayArea);
    this.checkErrorCode();
  }

  public final int getBacklightBrightness() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 43);

    int backlightBrightness = this.protocol.getBacklightBrightness();
    this.checkErrorCode();
    return backlightBrightness;
  }

  public final void setBacklightBrightness(int backlightBrightness) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 43);

    // wait until the tablet can accept this report
    this.waitForStatusToSend((byte) 43, ProtocolHelper.OpDirection_Set);
    this.protocol.setBacklightBrightness(backlightBrightness);
    this.checkErrorCode();
  }

  public final int getScreenContrast() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 44);

    int screenContrast = this.protocol.getScreenContrast();
    this.checkErrorCode();
    return screenContrast;
  }

  public final void setScreenContrast(int screenContrast) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 44);

    // wait until the tablet can accept this report
    this.waitForStatusToSend((byte) 44, ProtocolHelper.OpDirection_Set);
    this.protocol.setScreenContrast(screenContrast);
    this.checkErrorCode();
  }

  public final byte getPenDataOptionMode() throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 50);

    byte mode = this.protocol.getPenDataOptionMode();
    this.checkErrorCode();
    return mode;
  }

  /**
   * Set the pen data option mode.
   * 
   * @see Protocol#setPenDataOptionMode(PenDataOptionMode)
   * @throws STUException
   */
  public final void setPenDataOptionMode(PenDataOptionMode penDataOptionMode) throws STUException
  {
    this.checkProtocol();
    this.checkSupported((byte) 50);

    this.protocol.setPenDataOptionMode(penDataOptionMode);
    this.checkErrorCode();
  }

  /**
   * 
   * @return the {@link EncryptionStatus} for a device
   * @throws STUException
   */
  public final EncryptionStatus getEncryptionStatus() throws STUException
  {
    this.checkProtocol();
    this.checkSupported(ReportHandler.ReportId_EncryptionStatus);

    EncryptionStatus encryptionStatus = this.protocol.getEncryptionStatus();
    this.checkErrorCode();
    return encryptionStatus;
  }

  /**
   * 
   * @return get the configured report rate
   * @throws STUException
   */
  public final int getReportRate() throws STUException
  {
    int ret;
    // Reads are checked in the Get direction and writes in the Set direction when checking whether
    // the report can be sent.
    try (StateHandler state = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Get))
    {
      ret = this.protocol.getReportRate();
      this.checkErrorCode();
      state.restore();
    }
    return ret;
  }

  /**
   * Set the report rate.
   * 
   * @throws STUException
   */
  public final void setReportRate(int reportRate) throws STUException
  {
    try (StateHandler state = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setReportRate(reportRate);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Set the rendering mode.
   * 
   * @throws STUException
   */
  public final void setRenderingMode(RenderingMode mode) throws STUException
  {
    this.checkSupported((byte) 14);

    try (StateHandler state = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setRenderingMode(mode);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * 
   * @return get the configured rendering mode.
   * @throws STUException
   */
  public final byte getRenderingMode() throws STUException
  {
    byte ret;

    this.checkSupported((byte) 14);

    try (StateHandler state = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Get))
    {
      ret = this.protocol.getRenderingMode();
      this.checkErrorCode();
      state.restore();
    }

    return ret;
  }

  public final void setBootScreen(BootScreenFlag bootScreenFlag) throws STUException
  {
    this.checkSupported((byte) 47);

    try (StateHandler state = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setBootScreen(bootScreenFlag);
      this.checkErrorCode();
      state.restore();
    }
  }

  public final byte getBootScreen() throws STUException
  {
    byte bootScreenFlag;

    this.checkSupported((byte) 47);

    try (StateHandler state = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Get))
    {
      bootScreenFlag = this.protocol.getBootScreen();
      this.checkErrorCode();
      state.restore();
    }

    return bootScreenFlag;
  }

  /**
   * Set the tablet operation mode.
   */
  public final void setOperationMode(OperationMode operationMode) throws STUException
  {
    // Report ids above 0x7F are negative as bytes; unsignedValue maps them back to table indexes,
    // e.g. 0x93 indexes 147.
    this.checkSupported((byte) 0x93);

    try (StateHandler state = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setOperationMode(operationMode);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Get the operation mode.
   */
  public final OperationMode getOperationMode() throws STUException
  {
    OperationMode operationMode;

    this.checkSupported((byte) 0x93);

    try (StateHandler state = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Get))
    {
      operationMode = this.protocol.getOperationMode();
      this.checkErrorCode();
      state.restore();
    }

    return operationMode;
  }

  /**
   * Write an image to the tablet ROM.
   */
  public final void writeRomImage(RomStartImageData romStartImageData, byte[] image) throws STUException
  {
    this.checkSupported((byte) 0x94);

    try (StateHandler state = new StateHandler((byte) 0x94, ProtocolHelper.OpDirection_Set))
    {
      // Unlike connect, this guards against a length of 3 or less, and falls back to 253 for that
      // and for a missing length table.
      int blockSize = ((null != this.reportCountLengths) && (this.reportCountLengths[38] > 3)) ? this.reportCountLengths[38] - 3 : 253;
      ProtocolHelper.writeRomImage(this.protocol, romStartImageData, blockSize, image, this.retries, this.sleepBetweenRetries);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Set the ROM image hash.
   */
  public final void setRomImageHash(byte imageId, boolean format, byte charNum) throws STUException
  {
    this.checkSupported((byte) 0x96);

    try (StateHandler state = new StateHandler((byte) 0x96, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setRomImageHash(imageId, format, charNum);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * 
   * @return the {@link RomImageHash}
   */
  public final RomImageHash getRomImageHash() throws STUException
  {
    RomImageHash ret;

    this.checkSupported((byte) 0x96);

    try (StateHandler state = new StateHandler((byte) 0x96, ProtocolHelper.OpDirection_Get))
    {
      ret = this.protocol.getRomImageHash();
      this.checkErrorCode();
      state.restore();
    }

    return ret;
  }

  /**
   * Delete a ROM image.
   */
  public final void setRomImageDelete(byte imageId, boolean format, byte charNum) throws STUException
  {
    this.checkSupported((byte) 0x97);

    try (StateHandler state = new StateHandler((byte) 0x97, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setRomImageDelete(imageId, format, charNum);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * 
   * @return the current image area
   * @throws STUException
   */
  public final Rectangle getCurrentImageArea() throws STUException
  {
    Rectangle ret;

    this.checkSupported((byte) 0x98);

    try (StateHandler state = new StateHandler((byte) 0x98, ProtocolHelper.OpDirection_Get))
    {
      ret = this.protocol.getCurrentImageArea();
      this.checkErrorCode();
      state.restore();
    }

    return ret;
  }

  /**
   * Display a ROM image.
   */
  public final void setRomImageDisplay(byte imageId, boolean format, byte charNum) throws STUException
  {
    this.checkSupported((byte) 0x9B);

    try (StateHandler state = new StateHandler((byte) 0x9B, ProtocolHelper.OpDirection_Set))
    {
      this.protocol.setRomImageDisplay(imageId, format, charNum);
      this.checkErrorCode();
      state.restore();
    }
  }

  /**
   * Reads a report and passes it to the report handler; unhandled data is forwarded to the tablet handlers.
   */
  @Override
  public final void onReport(Report report)
  {
    byte[] rep = null;

    // report the exception to the tablet handlers and carry on
    try
    {
      rep = report.getReport();
    }
    catch (STUException e)
    {
      // A read failure is passed to listeners and the report is dropped; this method never throws.
      this.onGetReportException(e);
    }

    if (null != rep)
    {
      // The TLS flag tells the report handler how the raw report is framed.
      byte[] unhandledReportData = this.reportHandler.handleReport(rep, this.isTls);
      if (null != unhandledReportData)
      {
        this.onUnhandledReportData(unhandledReportData);
      }
    }
  }

  @Override
  public final void onPenData(PenData penData)
  {
    // A listener that throws is skipped so the others still receive the data; the same holds for
    // every callback below.
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenData(penData);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onPenDataOption(PenDataOption penDataOption)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenDataOption(penDataOption);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onPenDataEncrypted(PenDataEncrypted penDataEncrypted)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenDataEncrypted(penDataEncrypted);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenDataEncryptedOption(penDataEncryptedOption);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenDataTimeCountSequence(penDataTimeCountSequence);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onPenDataTimeCountSequenceEncrypted(penDataTimeCountSequenceEncrypted);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataPinPad(EventDataPinPad eventDataPinPad)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataPinPad(eventDataPinPad);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataKeyPad(EventDataKeyPad eventDataKeyPad)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataKeyPad(eventDataKeyPad);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataSignature(EventDataSignature eventDataSignature)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataSignature(eventDataSignature);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventDataPinPadEncrypted)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataPinPadEncrypted(eventDataPinPadEncrypted);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventDataKeyPadEncrypted)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataKeyPadEncrypted(eventDataKeyPadEncrypted);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventDataSignatureEncrypted)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEventDataSignatureEncrypted(eventDataSignatureEncrypted);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onDevicePublicKey(DevicePublicKey devicePublicKey)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onDevicePublicKey(devicePublicKey);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  @Override
  public final void onEncryptionStatus(EncryptionStatus encryptionStatus)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onEncryptionStatus(encryptionStatus);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  /**
   * Called when an exception occurs whilst getReport is running
   */
  public final void onGetReportException(STUException stue)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onGetReportException(stue);
      }
      catch (Throwable swallowed)
      {
      }
    }
  }

  /**
   * Called with report data that the report handler did not handle
   */
  public final void onUnhandledReportData(byte[] unhandledReportData)
  {
    for (ITabletHandler tabletHandler : this.tabletHandlers)
    {
      try
      {
        tabletHandler.onUnhandledReportData(unhandledReportData.clone());
      }
      catch (Throwable swallowed)
      {
      }
    }
  }
}
