package com.fenlavan.comm;

/**
 * One CAN frame, as sent and received by CanBus.
 */
public class CanFrame
{
   /** Identifier of the message (11 or 29 bits). */
   public int ID;

   /** True for a 29-bit extended ID, false for an 11-bit base ID. */
   public boolean extendedID;

   /** The data bytes; only the first length bytes count. */
   public byte[] data = new byte[8];

   /** Number of data bytes, 0 to 8. */
   public int length;

   /** The message center that sends or received the frame. */
   public int messageCenter;

   /** True for a remote frame request, false for a data frame. */
   public boolean remoteFrameRequest;
}
