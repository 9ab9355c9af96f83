package com.fenlavan.comm;

import com.fenlavan.system.TINIOS;

/**
 *
 *  Controls local access to the onboard CANbus controller.
 *
 */

public class CanBus
{
   // private data
   private byte portNum;
   /**
    * Set only after the native open succeeds and cleared only after the native close succeeds, so
    * open() and close() can be called again safely and a failed close can be retried.
    */
   private boolean isOpen = false;
   /**
    * One frame shared by sendDataFrame and sendRemoteFrameRequest. Each of them fills and sends it
    * while holding its lock, so two senders cannot mix their fields.
    */
   private CanFrame transmitFrame = new CanFrame();
   /**
    * Static, so the native library is loaded by the first successful constructor only. It stays
    * false if loading fails, and the next constructor tries again.
    */
   private static boolean libLoaded = false;
   /**
    * Shared four-byte scratch buffer for canNative arguments. Every write and the native call that
    * reads it happen inside synchronized(paramArray). Multi-byte values are stored most
    * significant byte first.
    */
   private byte[] paramArray = new byte[4];

   // Constants for passing as cmd parameter to canNative
   private static final int CMD_Open = 0;
   private static final int CMD_Close = 1;
   private static final int CMD_EnableController = 2;
   private static final int CMD_DisableController = 3;
   private static final int CMD_ResetController = 4;
   private static final int CMD_SetBaudRatePrescaler = 5;
   private static final int CMD_SetSJW = 6;
   private static final int CMD_SetSMP = 7;
   private static final int CMD_SetTSEG1 = 8;
   private static final int CMD_SetTSEG2 = 9;
   private static final int CMD_SetMediaIDMask = 10;
   private static final int CMD_SetMediaIDArbitration = 11;
   private static final int CMD_Set11BitGlobalIDMask = 12;
   private static final int CMD_Set29BitGlobalIDMask = 13;
   private static final int CMD_Set11BitMC15IDMask = 14;
   private static final int CMD_Set29BitMC15IDMask = 15;
   private static final int CMD_GetTXErrorCount = 16;
   private static final int CMD_GetRXErrorCount = 17;
   private static final int CMD_SetSiestaMode = 18;
   private static final int CMD_EnableTransmit = 19;
   private static final int CMD_DisableTransmit = 20;
   private static final int CMD_EnableMessageCenter = 21;
   private static final int CMD_DisableMessageCenter = 22;
   private static final int CMD_Set11BitMCArbitrationID = 23;
   private static final int CMD_Set29BitMCArbitrationID = 24;
   private static final int CMD_SetMCWriteOverEnable = 25;
   private static final int CMD_SetMCRXTXMode = 26;
   private static final int CMD_SetMCIDMaskEnable = 27;
   private static final int CMD_SetMCMediaIDMaskEnable = 28;
   private static final int CMD_SetAutoAnswerRFR = 29;
   private static final int CMD_Receive = 30;
   private static final int CMD_ReceivePoll = 31;
   private static final int CMD_SendFrame = 32;
   private static final int CMD_SetReceiveQueueLimit = 33;
   private static final int CMD_FramesAvailable = 34;
   private static final int CMD_SetTransmitQueueLimit = 35;
   // Negative status codes returned by canNative
   private static final int ERROR_BUSOFF = -1;
   /**
    * Each code is one below the previous: BUSOFF -1, TIMEOUT -2, OPEN_ALREADYOPEN -3,
    * CLOSE_NOTOWNER -4, PORT_ENABLED -5, ALLOCATION_ERROR -6, BIT_STUFF -7, FORMAT -8,
    * TRANSMIT_NO_ACK -9, BIT_ONE -10, BIT_ZERO -11, CRC -12, COUNT_EXCEEDED -13, PORT_DISABLED
    * -14. Inserting a constant in the middle renumbers every code after it.
    */
   private static final int ERROR_TIMEOUT = ERROR_BUSOFF -1;
   private static final int ERROR_OPEN_ALREADYOPEN = ERROR_TIMEOUT -1;
   private static final int ERROR_CLOSE_NOTOWNER = ERROR_OPEN_ALREADYOPEN -1;
   private static final int ERROR_PORT_ENABLED = ERROR_CLOSE_NOTOWNER -1;
   private static final int ERROR_ALLOCATION_ERROR = ERROR_PORT_ENABLED -1;
   private static final int ERROR_BIT_STUFF = ERROR_ALLOCATION_ERROR -1;
   private static final int ERROR_FORMAT = ERROR_BIT_STUFF -1;
   private static final int ERROR_TRANSMIT_NO_ACK = ERROR_FORMAT -1;
   private static final int ERROR_BIT_ONE = ERROR_TRANSMIT_NO_ACK -1;
   private static final int ERROR_BIT_ZERO = ERROR_BIT_ONE -1;
   private static final int ERROR_CRC = ERROR_BIT_ZERO -1;
   private static final int ERROR_COUNT_EXCEEDED = ERROR_CRC -1;
   private static final int ERROR_PORT_DISABLED = ERROR_COUNT_EXCEEDED -1;

   /** Use this for portNum */
   public static final byte CANBUS0 = 0x00;

   /** Use this for portNum */
   public static final byte CANBUS1 = 0x01;

   /**
    * Leaves portNum at 0 and isOpen false, and loads no library. Every method that checks isOpen
    * throws until open() succeeds.
    */
   protected CanBus()
   {
      // Protected constructor so its not instantiated
   }

   /**
    *  Constructor for the controller access Class. Loads the native
    *  library for the CPU type, then opens and resets the controller.
    *
    * @param portNum  identification byte for this instance of a CanBus
    *                 controller (CANBUS0 or CANBUS1).
    * @exception CanBusException on an open error
    */

   public CanBus(byte portNum)
      throws CanBusException
   {
      // load the correct lib for the CPU type
	   if (!libLoaded)
	   {
		   // Only the CPU ids 0x186, 0x190 and 0x19A are accepted. Any other id throws
		   // UnsatisfiedLinkError before portNum is stored or the port is opened.
		   int cpu = TINIOS.getCPU();
		   switch(cpu) {
		   case 0x186:
		     System.loadLibrary("mod_can.tlib");
		     // Set only after loadLibrary returns, so a load that throws leaves the flag false.
		     libLoaded = true;
		     break;
		   case 0x190:
		   case 0x19A:
			 System.loadLibrary("mod_can_400.tlib");
			 libLoaded = true;
			 break;
		   default:
			 throw new UnsatisfiedLinkError("Load lib error, bad CPU type: " + cpu);
		   }
	   }

      // data
      this.portNum = portNum;

      // open the CAN bus controller
      open();
      // Runs only if open() did not throw. Its checkOpen therefore passes, and the native status
      // of the reset is not examined.
      resetController();
   }

   /**
    * Not supported on CanBus; always throws.
    *
    * @param  id             Base ID of transmitted message (11/29-bits)
    * @param  mode           Extended Data Frame or Broadcast Frame
    * @param  data           Data bytes to transmit (Max 8 for data frames)
    * @exception CanBusException always
    */
   public void autoAnswerRemoteFrameRequest(int id, int mode, byte[] data)
   throws CanBusException {
      // Always throws with code 0, and nothing reaches the controller.
      throw new CanBusException("Don't use CanBus:autoAnswerRemoteFrameRequest()",0);
   }

   /**
   * Native interface to CAN functionality.
   *
   *    @param portnum - portnum
   *    @param cmd - command
   *    @param mcNum - MC number
   *    @param params - extra parameters
   *    @param frame - frame to send or receive into
   *
   */
  private static native int canNative(int portnum, int cmd, int mcNum, byte[] params, CanFrame frame);

  /**
   * Verify that the CAN controller is opened, if not throw exception
   *
   * @exception CanBusException if CAN controller is not opened
   */
  private void checkOpen() throws CanBusException
  {
      if (!isOpen)
      {
          // Code 9 means not open. receive, receivePoll and sendFrame throw the same message and
          // code from their own inline checks.
          throw new CanBusException("Controller not open", 9);
      }
  }

  /**
   *  Closes the can controller port. A programmer must close a port
   *  when they are done using it so that other applications can use
   *  it. Does nothing if the port is already closed.
   *
   * @exception CanBusException If the port could not be closed
   */
  public void close() throws CanBusException
  {
     if (isOpen)
     {
        // A negative status leaves isOpen true, so the instance still counts as open and close can
        // be called again. The exception carries code 11.
        if (canNative(portNum, CMD_Close, 0, null, null) < 0)
           throw new CanBusException("Cannot close CAN Controller", 11);
        else
           isOpen = false;
     }
  }

  /**
   * Turns off the associated Media Access Controller.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void disableController()
      throws CanBusException
  {
      checkOpen();
      // The native status is ignored here, so a failure in the native layer is not reported to the
      // caller.
      canNative(portNum, CMD_DisableController, 0, null, null);
  }

  /**
   * Disable the MessageCenter associated with the parameter.
   *
   * @param  messageCenter  associated with the message center that
   *                        requires disabling.
   * @exception CanBusException If the controller is not open.
   */
  public void disableMessageCenter(int messageCenter)
      throws CanBusException
  {
      checkOpen();
      // messageCenter is passed to the native layer as mcNum without any range check.
      canNative(portNum, CMD_DisableMessageCenter, messageCenter, null, null);
  }

  /**
   * Turns on the associated Media Access Controller.
   * 
   * <p>This function also enables the CAN Transceiver.
   * 
   * @exception CanBusException If the controller is not open.
   * @see #enableControllerPassive
   */
  public void enableController()
      throws CanBusException
  {
      // The transceiver is enabled first, then the controller.
      checkOpen();
      // enable the transceiver
      canNative(portNum, CMD_EnableTransmit, 0, null, null);
      // Then enable the CAN controller
      canNative(portNum, CMD_EnableController, 0, null, null);
  }

  /**
   * Turns on the associated Media Access Controller.
   * 
   * <p>This function does not enable the CAN Transceiver chip, which will 
   * remain disabled.
   * 
   * @exception CanBusException If the controller is not open.
   * 
   * @see #enableController()
   */
  public void enableControllerPassive()
      throws CanBusException
  {
      checkOpen();
      // Transmit is turned off before the controller is enabled. A transceiver left on by an
      // earlier enableController is off by the time the controller starts.
      canNative(portNum, CMD_DisableTransmit, 0, null, null);
      canNative(portNum, CMD_EnableController, 0, null, null);
  }

  /**
   * Enables the MessageCenter specified by the parameter for
   * receiving Messages.
   * 
   * @param  messageCenter  associated with the message center that
   *                        requires enabling.
   * @exception CanBusException If the controller is not open.
   */
  public void enableMessageCenter(int messageCenter)
      throws CanBusException
  {
      checkOpen();
      canNative(portNum, CMD_EnableMessageCenter, messageCenter, null, null);
  }

  /**
   * Returns the last bus error code. Currently always 0.
   *
   * @return  0
   *
   * @exception CanBusException If the controller is not open.
   */
  private int getLastBusError()
      throws CanBusException
  {
      checkOpen();
      // Returns 0 whatever the bus state, once the open check passes.
      return 0;
  }

  /**
   * Gets the Receive Error Count (REC).
   *
   * @return the RXErrorCount for the attached network
   *
   * @exception CanBusException If the controller is not open.
   */
  public int getRXErrorCount()
      throws CanBusException
  {
      checkOpen();
      // The native result is returned as is. A negative status would come back as the count and
      // not as an exception.
      return canNative(portNum, CMD_GetRXErrorCount, 0, null, null);
  }

  /**
   * Gets the Transmit Error Count (TEC).
   *
   * @return the TXErrorCount for the attached network
   *
   * @exception CanBusException If the controller is not open.
   */
  public int getTXErrorCount()
      throws CanBusException
  {
      checkOpen();
      return canNative(portNum, CMD_GetTXErrorCount, 0, null, null);
  }

  /**
   * Opens the Can controller port and makes it ready for use by this
   * class. A programmer must open a port before that port can be
   * used. Failure to do so will result in throwing of an
   * exception. Does nothing if the port is already open.
   *
   * @exception CanBusException If the port could not be opened
   *
   */
  public void open()
      throws CanBusException
  {
     if (!isOpen)
     {
        // isOpen becomes true only when the native open returns a non-negative status. Otherwise
        // the exception carries code 10.
        if (canNative(portNum, CMD_Open, 0, null, null) < 0)
           throw new CanBusException("Cannot open CAN Controller", 10);
        else
           isOpen = true;
     }
  }

  /**
   * Receives a Message from the associated controller
   *
   * @param  f            Can frame container
   *
   * @exception CanBusException If the controller is not open or
   *                              the receive failed
   */
  public void receive(CanFrame f) throws CanBusException
  {
      if (isOpen == false)
         throw new CanBusException("Controller not open", 9);
      else
      {
         // A negative status throws. Bus-off and port-disabled both use code 8, and any other
         // negative status uses code 0 with the raw status in the message.
         int status = canNative(portNum, CMD_Receive, 0, null, f);
         if (status < 0)
            if (status == ERROR_BUSOFF)
               throw new CanBusException("Receive Failed: BusOff", 8);
            else if (status == ERROR_PORT_DISABLED)
               throw new CanBusException("Receive Failed: Controller Disabled", 8);
            else
               throw new CanBusException("failed in receive " + status, 0);
      }
  }

  /**
   * Returns the number of received CAN frames available in the receive buffer.
   *
   * @return the number of complete CAN frames that can be immediately read from
   * the buffer using 'receive'.
   *
   * @exception CanBusException If the controller is not open.
   */
  public int receiveFramesAvailable()
      throws CanBusException
  {
      checkOpen();
      int retVal;
      // The native call writes the count into paramArray[0], so the lock is held until the value
      // has been read back.
      synchronized(paramArray) {
         canNative(portNum, CMD_FramesAvailable, 0, paramArray, null);
         // Masking reads the byte as unsigned, so 0xFF gives 255 instead of -1; the range is 0 to
         // 255. The canNative return value is not checked.
         retVal = paramArray[0]&0xff;
      }
      return retVal;
  }

  /**
   * Check the receive queue for the associated controller.
   *
   * @param  f            Can frame container
   *
   * @exception CanBusException If the controller is not open or
   *                              the receive failed
   *  @return true if there is a CAN frame waiting in the receive queue.
   *         false otherwise.
   */
  public boolean receivePoll(CanFrame f) throws CanBusException
  {
      if (isOpen == false)
         throw new CanBusException("Controller not open", 9);
      else
      {
         // A positive status means a frame was stored in f and returns true. Zero means no frame
         // and returns false. A negative status throws.
         int status = canNative(portNum, CMD_ReceivePoll, 0, null, f);
         if (status > 0)
            return true;
         else if (status < 0)
            if (status == ERROR_BUSOFF)
               throw new CanBusException("ReceivePoll Failed: BusOff", 8);
            else if (status == ERROR_PORT_DISABLED)
               throw new CanBusException("Receive Failed: Controller Disabled", 8);
            else
               throw new CanBusException("failed in receive " + status, 0);
         else
        	 return false;
      }
  }

  /**
   * Resets the associated CAN controller.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void resetController() throws CanBusException
  {
          checkOpen();
          // The native status is ignored.
          canNative(portNum, CMD_ResetController, 0, null, null);
  }

  /**
   * Send a frame over the associated CAN bus controller.
   *
   * @param  id             Identifier of transmitted message
   *                        (11/29-bits)
   * @param  extendedID     True if Extended ID False if Base ID.
   * @param  data           Data bytes to transmit
   *
   * @exception CanBusException If the controller is not open or
   *                              the send failed
   */
  public void sendDataFrame(int id, boolean extendedID, byte[] data) throws CanBusException
  {
     // The whole fill-and-send runs under the frame's lock, including the blocking sendFrame call.
     // A second sender waits until the first send finishes or throws.
     synchronized(transmitFrame)
     {
        transmitFrame.ID = id;
        transmitFrame.extendedID = extendedID;
        // The message's data may be shorter than the frame's data array.
        System.arraycopy(data, 0,
                         transmitFrame.data, 0, data.length);
        // The length comes from data, and bytes past data.length keep whatever the previous frame
        // left there. A null data throws NullPointerException, and data longer than the frame's
        // array makes arraycopy throw. In both cases ID and extendedID have already been changed.
        transmitFrame.length = data.length;
        // Frames sent through these helpers always use message center 0.
        transmitFrame.messageCenter = 0;
        transmitFrame.remoteFrameRequest = false;
        sendFrame(transmitFrame);
     }
  }

  /**
   * Send a CAN frame over the associated CAN bus controller. The
   * frame must be created prior to a call to this method.
   *
   * @param  f            Can frame container
   *
   * @exception CanBusException If the controller is not open or
   *                              the send failed
   */
  public void sendFrame(CanFrame f) throws CanBusException
  {
      if (isOpen == false)
         throw new CanBusException("Controller not open", 9);
      else
      {
         // Errors map to codes: bus-off and port-disabled 8, no ack 3, bit one 4, bit zero 5, any
         // other negative status 0.
         int status = canNative(portNum, CMD_SendFrame, 0, null, f);
         if (status < 0)
            if (status == ERROR_BUSOFF)
               throw new CanBusException("Send Failed: BusOff", 8);
            else if (status == ERROR_PORT_DISABLED)
               throw new CanBusException("Send Failed: Controller Disabled", 8);
            else if (status == ERROR_TRANSMIT_NO_ACK)
               throw new CanBusException("Send Failed: No Ack", 3);
            else if (status == ERROR_BIT_ONE)
               throw new CanBusException("Send Failed: Bit One", 4);
            else if (status == ERROR_BIT_ZERO)
               throw new CanBusException("Send Failed: Bit Zero", 5);
            else
               throw new CanBusException("failed in send " + status, 0);
      }
  }

  /**
   * Transmits a Remote Frame Request over to the CAN bus.
   *
   * @param  id             Base ID of transmitted message
   *                        (11/29-bits)
   * @param  extendedID     True if Extended ID False if Base ID.
   * @param  data           Data bytes to transmit
   *
   * @exception CanBusException If the controller is not open or
   *                              the send failed
   */
  public void sendRemoteFrameRequest(int id, boolean extendedID, byte[] data)
     throws CanBusException
  {
     synchronized(transmitFrame)
     {
        transmitFrame.ID = id;
        transmitFrame.extendedID = extendedID;
        // A remote frame request still copies data and sets length to data.length, with the same
        // null and size behaviour as sendDataFrame.
        System.arraycopy(data, 0,
                         transmitFrame.data, 0, data.length);
        transmitFrame.length = data.length;
        transmitFrame.messageCenter = 0;
        transmitFrame.remoteFrameRequest = true;
        sendFrame(transmitFrame);
     }
  }

  /**
   * Sets the 11-bit global receive ID mask. See also
   * setMessageCenterMessageIDMaskEnable which activates this mask for a
   * messageCenter.
   *
   * @param  mask           Integer value describing the new 11-bit
   *                        ID mask.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set11BitGlobalIDMask(int mask)
      throws CanBusException
  {
      checkOpen();

      synchronized(paramArray)
      {
         // All 32 bits are packed high byte first, and nothing limits them to 11 bits. For example
         // 0x7FF becomes {0x00, 0x00, 0x07, 0xFF}.
         paramArray[0] = (byte)(mask >>> 24);
         paramArray[1] = (byte)(mask >>> 16);
         paramArray[2] = (byte)(mask >>>  8);
         paramArray[3] = (byte)(mask);
         canNative(portNum, CMD_Set11BitGlobalIDMask, 0, paramArray, null);
      }
  }

  /**
   * Sets the 11-bit ID mask of message center 15.
   *
   * @param  mask           Integer value describing the new 11-bit
   *                        ID mask.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set11BitMessageCenter15IDMask(int mask)
      throws CanBusException
  {
      checkOpen();

      synchronized(paramArray)
      {
         paramArray[0] = (byte)(mask >>> 24);
         paramArray[1] = (byte)(mask >>> 16);
         paramArray[2] = (byte)(mask >>>  8);
         paramArray[3] = (byte)(mask);
         canNative(portNum, CMD_Set11BitMC15IDMask, 0, paramArray, null);
      }
  }

  /**
   * Sets the 11-bit arbitration ID of the given messageCenter.
   *
   * @param  messageCenter  The MessageCenter number.
   * @param  id             Integer value describing the new 11-bit
   *                        ID.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set11BitMessageCenterArbitrationID(int messageCenter, int id)
      throws CanBusException
  {
      checkOpen();

      synchronized(paramArray)
      {
         // Same high-byte-first layout as the masks, with no 11-bit limit. For example 0x123
         // becomes {0x00, 0x00, 0x01, 0x23}.
         paramArray[0] = (byte)(id >>> 24);
         paramArray[1] = (byte)(id >>> 16);
         paramArray[2] = (byte)(id >>>  8);
         paramArray[3] = (byte)(id);
         canNative(portNum, CMD_Set11BitMCArbitrationID, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets the 29-bit global receive ID mask. See also
   * setMessageCenterMessageIDMaskEnable which activates this mask for a
   * messageCenter.
   *
   * @param  mask           Integer value describing the new 29-bit
   *                        ID mask.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set29BitGlobalIDMask(int mask)
      throws CanBusException
   {
      checkOpen();
      synchronized(paramArray)
      {
         // No 29-bit limit is applied. For example 0x1FFFFFFF becomes {0x1F, 0xFF, 0xFF, 0xFF}.
         paramArray[0] = (byte)(mask >>> 24);
         paramArray[1] = (byte)(mask >>> 16);
         paramArray[2] = (byte)(mask >>>  8);
         paramArray[3] = (byte)(mask);
         canNative(portNum, CMD_Set29BitGlobalIDMask, 0, paramArray, null);
      }
   }

  /**
   * Sets the 29-bit ID mask of message center 15.
   *
   * @param  mask           Integer value describing the new 29-bit
   *                        ID mask.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set29BitMessageCenter15IDMask(int mask)
      throws CanBusException
   {
      checkOpen();
      synchronized(paramArray)
      {
         paramArray[0] = (byte)(mask >>> 24);
         paramArray[1] = (byte)(mask >>> 16);
         paramArray[2] = (byte)(mask >>>  8);
         paramArray[3] = (byte)(mask);
         canNative(portNum, CMD_Set29BitMC15IDMask, 0, paramArray, null);
      }
   }

  /**
   * Sets the 29-bit arbitration ID of the given messageCenter.
   *
   * @param  messageCenter  The MessageCenter number.
   * @param  id             Integer value describing the new 29-bit
   *                        ID.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void set29BitMessageCenterArbitrationID(int messageCenter, int id)
      throws CanBusException
  {
      checkOpen();

      synchronized(paramArray)
      {
         // The messageCenter goes in mcNum and the id goes in the buffer, high byte first.
         paramArray[0] = (byte)(id >>> 24);
         paramArray[1] = (byte)(id >>> 16);
         paramArray[2] = (byte)(id >>>  8);
         paramArray[3] = (byte)(id);
         canNative(portNum, CMD_Set29BitMCArbitrationID, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets the Baud Rate pre-scale value of the CAN bit timing
   * registers.
   *
   * @param  divisor        New value used, 1 <= divisor <= 256.
   *
   * @exception CanBusException If the controller is not open.
   * @exception IllegalArgumentException If the divisor is out of range.
   */
  public void setBaudRatePrescaler(int divisor)
      throws CanBusException
  {
      checkOpen();
      // Checked after checkOpen, so an unopened port throws CanBusException even for a bad
      // divisor.
      if ((divisor < 1) || (divisor > 256))
         throw new IllegalArgumentException("Argument out of range.");

      synchronized(paramArray)
      {
         // Only one byte is sent. Divisors 1 to 255 keep their value, and 256 is sent as 0.
         paramArray[0] = (byte)(divisor);
         canNative(portNum, CMD_SetBaudRatePrescaler, 0, paramArray, null);
      }
  }

  /**
   * Sets the Media ID Arbitration identifier. See also
   * setMediaIDMask()
   *
   * @param  mediaID        New Media ID arbitration value.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMediaIDArbitration(int mediaID)
      throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         // Only the low 16 bits are sent, high byte first; 0x1234 becomes {0x12, 0x34}. Any bits
         // above 16 are dropped.
         paramArray[0] = (byte) (mediaID >>> 8);
         paramArray[1] = (byte) mediaID;
         canNative(portNum, CMD_SetMediaIDArbitration, 0, paramArray, null);
      }
  }

  /**
   * Sets the MediaID Mask. See also setMediaIDArbitration() and
   * setMessageCenterMediaIDMaskEnable()
   *
   * @param  mediaID        New mask applied to received
   *                        messages.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMediaIDMask(int mediaID)
      throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         // Same two-byte layout as setMediaIDArbitration. Bits above 16 are dropped.
         paramArray[0] = (byte) (mediaID >>> 8);
         paramArray[1] = (byte) mediaID;
         canNative(portNum, CMD_SetMediaIDMask, 0, paramArray, null);
      }
  }

  /**
   * Sets the MediaID mask enable for a messageCenter. See also
   * setMediaIDMask().
   *
   * @param  messageCenter  The MessageCenter number.
   *
   * @param  enable         True enables applying the MediaID mask
   *                        to this messageCenter.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMessageCenterMediaIDMaskEnable(int messageCenter, boolean enable)
     throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         // The flag is passed as 1 for true and 0 for false.
         if (enable == true)
            paramArray[0] = 1;
         else
            paramArray[0] = 0;
         canNative(portNum, CMD_SetMCMediaIDMaskEnable, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets the ID mask enable for a messageCenter. See also
   * set11BitGlobalIDMask() and set29BitGlobalIDMask().
   *
   * @param  messageCenter  The messageCenter number.
   *
   * @param  enable  True enables applying the ID mask to this
   *                 messageCenter.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMessageCenterMessageIDMaskEnable(int messageCenter, boolean enable)
      throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         if (enable == true)
            paramArray[0] = 1;
         else
            paramArray[0] = 0;
         canNative(portNum, CMD_SetMCIDMaskEnable, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets a messageCenter's Mode to Receive.
   *
   * @param  messageCenter  The MessageCenter number.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMessageCenterRXMode(int messageCenter)
      throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         // Mode 0 selects receive. The same command with 1 selects transmit.
         paramArray[0] = 0;
         canNative(portNum, CMD_SetMCRXTXMode, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets a messageCenter's Mode to Transmit. Message center 15
   * cannot be set to transmit.
   *
   * @param  messageCenter  The MessageCenter number.
   *
   * @exception CanBusException If the controller is not open.
   * @exception IllegalArgumentException If messageCenter is 15.
   */
  public void setMessageCenterTXMode(int messageCenter)
      throws CanBusException
  {
      checkOpen();
      // Only 15 is rejected here. Every other number, including negative ones, goes to the native
      // layer unchecked.
      if (messageCenter == 15)
         throw new IllegalArgumentException("Argument out of range.");
      synchronized(paramArray)
      {
         paramArray[0] = 1;
         canNative(portNum, CMD_SetMCRXTXMode, messageCenter, paramArray, null);
      }
  }

  /**
   * Sets the write-over enable flag of a messageCenter.
   *
   * @param  messageCenter  The MessageCenter number.
   *
   * @param  enable  New value of the write-over enable flag.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setMessageCenterWriteOverEnable(int messageCenter, boolean enable)
     throws CanBusException
  {
      checkOpen();
      synchronized(paramArray)
      {
         if (enable == true)
            paramArray[0] = 1;
         else
            paramArray[0] = 0;
         canNative(portNum, CMD_SetMCWriteOverEnable, messageCenter, paramArray, null);
      }
  }

  /**
   * Set the maximum message count allowed in the Receive Queue.
   *
   * @param  limit  maximum message count, 0 <= limit < 256.
   *
   * @exception CanBusException If the controller is not open or the
   *                              queue could not be allocated.
   */
  public void setReceiveQueueLimit(int limit)
      throws CanBusException
  {
      checkOpen();
      // The limit must fit in one unsigned byte. 255 is stored as the byte 0xFF.
      if (limit>=256 || limit<0)
         throw new IllegalArgumentException("Argument out of range.");
      synchronized(paramArray)
      {
         paramArray[0] = (byte)limit;
         // Unlike most setters, this checks the native status. A negative status throws code 12.
         if (canNative(portNum, CMD_SetReceiveQueueLimit, 0, paramArray, null) < 0)
            throw new CanBusException("Could not allocate queue", 12);
      }
  }

  /**
   * Programmable sample rate of the bit in the Can bus period
   *
   * @param  sampleRate        1 for 1 time per Bit Period. 3 for 3 times per Bit Period.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setSampleRate(int sampleRate)
      throws CanBusException
  {
      checkOpen();
      // Only 1 and 3 are accepted, and they are sent unchanged.
      if (sampleRate != 1 && sampleRate != 3)
    	  throw new IllegalArgumentException("Argument out of range.");

      synchronized(paramArray)
      {
    	 paramArray[0] = (byte) sampleRate;
         canNative(portNum, CMD_SetSMP, 0, paramArray, null);
      }
  }

  /**
   * Causes the associated Controller to be placed in a low power state.
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setSiestaMode()
      throws CanBusException
  {
      checkOpen();
      canNative(portNum, CMD_SetSiestaMode, 0, null, null);
  }

  /**
   * Sets the Synchronization Jump Width value of the CAN bit timing
   * registers.
   *
   * @param  jumpWidth      New value of the CAN bit timing register,
   *                        1 <= jumpWidth <= 4
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setSynchronizationJumpWidth(int jumpWidth)
      throws CanBusException
  {
      checkOpen();
      // The value is sent unchanged, so the register receives 1 to 4 and not 0 to 3.
      if ((jumpWidth < 1) || (jumpWidth > 4))
    	 throw new IllegalArgumentException("Argument out of range.");

      synchronized(paramArray)
      {
         paramArray[0] = (byte) jumpWidth;
         canNative(portNum, CMD_SetSJW, 0, paramArray, null);
      }
  }

  /**
   * Sets the Time Segment 1 value of the CAN bit timing
   * registers.
   *
   * @param  tseg1      New value of the CAN bit timing register,
   *                        1 <= TSEG1 <= 16
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setTSEG1(int tseg1)
      throws CanBusException
  {
      checkOpen();
      // Sent unchanged, in the range 1 to 16.
      if ((tseg1 < 1) || (tseg1 > 16))
    	 throw new IllegalArgumentException("Argument out of range.");

      synchronized(paramArray)
      {
         paramArray[0] = (byte) tseg1;
         canNative(portNum, CMD_SetTSEG1, 0, paramArray, null);
      }
  }

  /**
   * Sets the Time Segment 2 value of the CAN bit timing
   * registers.
   *
   * @param  tseg2      New value of the CAN bit timing register,
   *                        1 <= TSEG2 <= 8
   *
   * @exception CanBusException If the controller is not open.
   */
  public void setTSEG2(int tseg2)
      throws CanBusException
  {
      checkOpen();
      // Sent unchanged, in the range 1 to 8.
      if ((tseg2 < 1) || (tseg2 > 8))
    	 throw new IllegalArgumentException("Argument out of range.");

      synchronized(paramArray)
      {
         paramArray[0] = (byte) tseg2;
         canNative(portNum, CMD_SetTSEG2, 0, paramArray, null);
      }
  }

  /**
   * Set the maximum message count allowed in the Transmit Queue.
   *
   * @param  limit  maximum message count, 0 <= limit < 256.
   *
   * @exception CanBusException If the controller is not open or the
   *                              queue could not be allocated.
   */
  public void setTransmitQueueLimit(int limit)
      throws CanBusException
  {
      checkOpen();
      if (limit>=256 || limit<0)
          throw new IllegalArgumentException("Argument out of range.");
      synchronized(paramArray)
      {
         paramArray[0] = (byte)limit;
         // Checked the same way as the receive queue: a negative status throws code 12.
         if (canNative(portNum, CMD_SetTransmitQueueLimit, 0, paramArray, null) < 0)
            throw new CanBusException("Could not allocate queue", 12);
      }
  }
}
