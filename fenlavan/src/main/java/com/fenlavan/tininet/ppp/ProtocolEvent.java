package com.fenlavan.tininet.ppp;

/**
 * An event queued by a protocol layer: 1 started, 2 up, 3 down, 4 finished.
 */
public class ProtocolEvent
{
   /** The number of the protocol that queued the event, such as 0xC021 for LCP. */
   public int protocol;

   /** What happened. */
   public int event;

   /** Data that goes with the event, such as the authentication protocol chosen by LCP. */
   public int intData;

   /** The message that goes with the event, or null. */
   public String message;

   ProtocolEvent(int protocol, int event, int intData, String message)
   {
      this.protocol = protocol;
      this.event = event;
      this.intData = intData;
      this.message = message;
   }
}
