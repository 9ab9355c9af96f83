package com.fenlavan.system;

/**
 * Access to the board's operating system.
 */
public class TINIOS
{
   /**
    * Gets the type of the board's CPU, which decides the native libraries that the drivers load
    * (0x186, 0x190, 0x19A or 0x19B).
    *
    * @return the CPU type
    */
   public static native int getCPU();
}
