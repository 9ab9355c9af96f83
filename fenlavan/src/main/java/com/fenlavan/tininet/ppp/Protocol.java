package com.fenlavan.tininet.ppp;

import java.util.Vector;

/**
 * The base of the PPP protocol layers (LCP, PAP, CHAP and IPCP): their state, packet ids and
 * retry counts, and the services that they share: the event queue, the timer, packets out to
 * the board and the board's user table.
 *
 * @see com.fenlavan.tininet.ppp.PPP
 */
public abstract class Protocol
{
   /** The board's number of the PPP interface, set by PPP. */
   static int interfaceNumber;

   /** The timer of the PPP interface, set by PPP. */
   static Timer timer;

   /** The event queue of the PPP interface, set by PPP. */
   static Queue queue;

   // The states of the option negotiation automaton (RFC 1661)
   protected final static int INITIAL = 0;
   protected final static int STARTING = 1;
   protected final static int CLOSED = 2;
   protected final static int STOPPED = 3;
   protected final static int CLOSING = 4;
   protected final static int STOPPING = 5;
   protected final static int REQ_SENT = 6;
   protected final static int ACK_RCVD = 7;
   protected final static int ACK_SENT = 8;
   protected final static int OPENED = 9;

   /** Seconds before a request is sent again. */
   private final static int RESTART_SECONDS = 3;

   /** The layer's state. */
   protected int state;

   /** The layer's protocol number, which its packets and events carry. */
   protected int protocolNum;

   /** The id of the layer's requests, counted up as new ones go out. */
   protected int packetID = 0;

   /** How many more times a request is sent again before the layer gives up. */
   protected int timeoutCounter;

   /** How many times a request is sent again before the layer gives up. */
   protected int timeoutCount = 10;

   /**
    * Queues an event of this layer for PPP.
    *
    * @param event 1 started, 2 up, 3 down, 4 finished
    */
   protected void queueAdd(int event)
   {
      queue.add(new ProtocolEvent(protocolNum, event, 0, null));
   }

   /**
    * Queues an event of this layer for PPP, with data.
    */
   protected void queueAdd(int event, int intData)
   {
      queue.add(new ProtocolEvent(protocolNum, event, intData, null));
   }

   /**
    * Queues an event of this layer for PPP, with a message.
    */
   protected void queueAdd(int event, String message)
   {
      queue.add(new ProtocolEvent(protocolNum, event, 0, message));
   }

   /**
    * Calls the listener's timeout after the restart time. A listener that calls this from its
    * timeout gets a new slot of the timer.
    */
   protected void startTimer(TimerEventListener listener)
   {
      timer.addEventListener(listener, RESTART_SECONDS);
   }

   /**
    * Cancels the listener's pending timeouts.
    */
   protected void stopTimer(TimerEventListener listener)
   {
      timer.removeEventListener(listener);
   }

   /**
    * Sends a packet, protocol field first, out of the interface's port.
    */
   protected void sendPacket(byte[] packet)
   {
      send(packet, interfaceNumber);
   }

   /**
    * Builds a packet with no data.
    */
   protected byte[] formatMsg(int code, int id)
   {
      return formatMsg(code, id, new byte[0]);
   }

   /**
    * Builds a packet of this protocol: protocol (2 bytes), code, id, length (2 bytes, counting
    * from the code) and data.
    */
   protected byte[] formatMsg(int code, int id, byte[] data)
   {
      byte[] p = new byte[6 + data.length];
      p[0] = (byte)(protocolNum >> 8);
      p[1] = (byte)protocolNum;
      p[2] = (byte)code;
      p[3] = (byte)id;
      p[4] = (byte)((4 + data.length) >> 8);
      p[5] = (byte)(4 + data.length);
      System.arraycopy(data, 0, p, 6, data.length);
      return p;
   }

   /**
    * Builds a packet whose data is a Vector of Option.
    */
   protected byte[] formatMsg(int code, int id, Vector options)
   {
      int length = 0;
      for (int i = 0; i < options.size(); i++)
         length += ((Option)options.elementAt(i)).length;
      byte[] data = new byte[length];
      int index = 0;
      for (int i = 0; i < options.size(); i++)
      {
         Option option = (Option)options.elementAt(i);
         data[index] = (byte)option.type;
         data[index + 1] = (byte)option.length;
         System.arraycopy(option.data, 0, data, index + 2, option.length - 2);
         index += option.length;
      }
      return formatMsg(code, id, data);
   }

   /**
    * Looks a user up in the board's user table.
    *
    * @param user the user's name
    * @return the user's password, or null for an unknown user
    */
   protected static native String findPassword(String user);

   /**
    * Writes a packet out of the port of the interface.
    */
   private static native void send(byte[] packet, int interfaceNumber);
}
