package com.fenlavan.tininet.ppp;

import java.util.EventObject;

/**
 * A change of a PPP link, as PPP tells its listener: 1 up, 2 down, 5 starting.
 */
public class PPPEvent extends EventObject
{
   /** What happened. */
   public int event;

   /** Data that goes with the event. */
   public int intData;

   /**
    * @param source  the PPP whose link changed
    * @param event   what happened
    * @param intData data that goes with the event
    */
   public PPPEvent(Object source, int event, int intData)
   {
      super(source);
      this.event = event;
      this.intData = intData;
   }
}
