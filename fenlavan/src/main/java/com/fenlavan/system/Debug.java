package com.fenlavan.system;

/**
 * The board's debug output.
 */
public class Debug
{
   /**
    * Writes a message to the debug port.
    *
    * @param message the message
    */
   public static native void dump(String message);
}
