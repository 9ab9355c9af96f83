package com.fenlavan.comm;

/**
 * Thrown by CanBus when the controller refuses or fails a request. The code tells why, as the
 * CanBus methods document it (9: the controller is not open, 8: bus off or disabled, ...).
 */
public class CanBusException extends Exception
{
   private int code;

   /**
    * @param message  what failed
    * @param code     why it failed
    */
   public CanBusException(String message, int code)
   {
      super(message);
      this.code = code;
   }

   /**
    * @return the code given when the exception was thrown
    */
   public int getCode()
   {
      return code;
   }
}
