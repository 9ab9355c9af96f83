package com.fenlavan.tininet;

/**
 * The board's network interface table.
 */
public class TININet
{
   /**
    * Adds an interface to the table.
    *
    * @param name          the interface's name, such as "ppp0"
    * @param address       its IP address, four bytes
    * @param mask          its network mask, four bytes
    * @param destination   the address of the far end, four bytes (zeros for none)
    * @param type          the link layer type, such as 'C' for PPP
    * @param addressLength number of bytes in the link layer's addresses
    * @param transmitter   the link layer's transmitter address
    * @param receiveSize   the receive buffer size, or MTU
    * @param transmitSize  the transmit buffer size, or metric
    */
   public static native void addInterfaceEntry(byte[] name, byte[] address, byte[] mask,
      byte[] destination, byte type, byte addressLength, int transmitter, int receiveSize,
      int transmitSize);

   /**
    * Makes an interface of the table the default one.
    *
    * @param name the interface's name
    */
   public static native void setDefaultInterface(byte[] name);

   /**
    * Removes an interface from the table.
    *
    * @param name the interface's name
    */
   public static native void removeInterfaceEntry(byte[] name);
}
