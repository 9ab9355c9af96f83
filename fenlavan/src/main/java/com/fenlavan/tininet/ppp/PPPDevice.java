package com.fenlavan.tininet.ppp;

/**
 * A serial device that a PPP link runs over, as the board knows it.
 *
 * @see PPP#up(PPPDevice)
 */
public interface PPPDevice
{
   /**
    * @return the number of the device's serial port
    */
   int getDeviceNumber();

   /**
    * @return the board's handle of the device's input
    */
   int getInputHandle();

   /**
    * @return the board's handle of the device's output
    */
   int getOutputHandle();
}
