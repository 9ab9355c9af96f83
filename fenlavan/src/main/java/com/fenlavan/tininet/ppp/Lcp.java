package com.fenlavan.tininet.ppp;

import java.util.Vector;

/**
 * Implements a subset of the LCP protocol.  Includes the Operation and
 * the option negotiation automaton.
 *
 */
public class Lcp extends Protocol implements TimerEventListener
{

   // Whether to display debug information to the console
   private final static boolean debug = false;

   // The strings associated with each Lcp state
   private static String states[] = { "INITIAL", "STARTING", "CLOSED", "STOPPED",
                                        "CLOSING", "STOPPING", "REQ_SENT",
                                        "ACK_RCVD", "ACK_SENT", "OPENED" };

   /**
    * Our protocol number
    */
   protected final static int LCP_PROTOCOL_NUMBER = 0xC021;

   // LCP Code Fields
   private final static int CONF_REQ = 1;
   private final static int CONF_ACK = 2;
   private final static int CONF_NAK = 3;
   private final static int CONF_REJ = 4;
   private final static int TERM_REQ = 5;
   private final static int TERM_ACK = 6;
   private final static int CODE_REJ = 7;
   private final static int PROTO_REJ = 8;
   private final static int ECHO_REQ = 9;
   private final static int ECHO_REPLY = 10;
   private final static int DISCARD_REQ = 11;

   // LCP Options
   private final static int MRU_OPTION = 1;
   private final static int ACCM_OPTION = 2;
   private final static int AUTH_OPTION = 3;

   // LCP Option Lengths
   private final static int MRU_OPTION_LENGTH = 4;
   private final static int ACCM_OPTION_LENGTH = 6;

   /**
    * The number of bytes in the PAP option
    */
   private final static int PAP_OPTION_LENGTH = 4;

   /**
    * The number of bytes in the CHAP option
    */
   private final static int CHAP_OPTION_LENGTH = 5;

   /**
    * What ACCM we received in remote packets
    */
   private long accmReceivedFromPeer = 0L;


   /**
    * The ACCM we told our peer to use in LCP
    */
   private long accmSentToPeer = 0L;

   /**
    * Flag indicating whether or not we are requiring an authentication protocol
    */
   private boolean requireAuthentication = false;

   /**
    * If requireAuthentication, then if <code>true</code> chap, if <code>false</code> then pap
    */
   private boolean chapRequired = false;

   /**
    * The id of the selected Authentication Protocol
    */
   private int selectedAuthenticationProtocol = 0;

   /**
    * The default Maximum Receive Unit for LCP
    */
   private final static int DEFAULT_MRU = 1500;

   /**
    * Flag to determine if this LCP is passive, that is a timeout during
    * negotiation stops the link without signalling that the layer finished
    */
   protected boolean passive = false;



   // creates a new Lcp protocol handler object
   /**
    * Constructs an Lcp object
    */
   public Lcp()
   {
      protocolNum = LCP_PROTOCOL_NUMBER;
      state = INITIAL;
   }



   /**
    * The close event starts moving the automaton towards the CLOSED state.
    */

   public void close()
   {
      closeEvent();
   }



   // handle close event
   /**
    * Handles close events received by the Lcp.
    */

   private void closeEvent()
   {
      if (state == STARTING)
      {
         state = INITIAL;
         queueAdd(4);                  // this layer finished
      }
      else if (state == STOPPED)
      {
         state = CLOSED;
      }
      else if (state == INITIAL ||
               state == CLOSED  ||
               state == CLOSING)
      {
      }
      else if (state == STOPPING)
      {
         state = CLOSING;
      }
      else
      {
         sendTerminateReq(true);
         startTimer(this);
         if (state == OPENED)
         {
            state = CLOSING;
            queueAdd(3);               // this layer down
         }
         else
         {
            state = CLOSING;
         }
      }
   }



   // code-reject message received from peer
   /**
    * LCP protocol recv <code>CODE_REJ</code>; treated as a catastrophic
    * reject.
    */
   private void codeRej(byte[] p)
   {
      stopTimer(this);
      rxjmEvent();
   }



   // configure-ACK message received from peer
   /**
    * LCP protocol confAck.
    */
   private void confAck(byte[] p)
   {
      stopTimer(this);              // stop time-out timer
      rcaEvent();
   }



   // configure-NAK message received from peer
   /**
    * LCP protocol recv <code>CONF_NAK</code>.
    */
   protected void confNak(byte[] p)
   {
      stopTimer(this);              // stop time-out timer
      Vector o = Option.getOptions(p);
      for (int i = 0; i < o.size(); i++)
      {
         Option option = (Option)o.elementAt(i);
         if (option.type == ACCM_OPTION)
         {
            accmSentToPeer = ((option.data[0] & 0xFF) << 24);
            accmSentToPeer += ((option.data[1] & 0xFF) << 16);
            accmSentToPeer += ((option.data[2] & 0xFF) << 8);
            accmSentToPeer += (option.data[3] & 0xFF);
         }
         else if (option.type == AUTH_OPTION)
         {
            // PAP
            if ((option.data[0] & 0xFF) == 0xC0 &&
                (option.data[1] & 0xFF) == 0x23)
            {
            }
            // CHAP
            else if ((option.data[0] & 0xFF) == 0xC2 &&
                     (option.data[1] & 0xFF) == 0x23)
            {
               byte chap_algorithm = option.data[2];
            }
         }
      }
      rcnEvent();
   }



   // configure-reject received from peer
   /**
    * LCP protocol confRej.
    */
   protected void confRej(byte[] p)
   {
      stopTimer(this);              // stop time-out timer
      Vector o = Option.getOptions(p);
      for (int i = 0; i < o.size(); i++)
      {
         Option option = (Option)o.elementAt(i);
         if (option.type == ACCM_OPTION)
         {
            rxjmEvent();
         }
         else if (option.type == AUTH_OPTION)
         {
            rxjmEvent();
         }
         else
         {
            rxjpEvent();
         }
      }
   }



   // configure-request message received from peer
   /**
    * LCP protocol recv <code>CONF_REQ</code>. Utilizes
    * rcrpEvent on acceptable options and rcrmEvent on options that are
    * naked or rejected to handle result.
    */
   protected void confReq(byte[] p)
   {
      Vector badOptions = new Vector();
      Vector goodOptions = new Vector();
      Vector o = Option.getOptions(p);
      if (o.size() == 0)
      {
         rcrpEvent(formatMsg(CONF_ACK,p[3]));
         return;
      }
      for (int i = 0; i < o.size(); i++)
      {
         Option option = (Option)o.elementAt(i);
         if (option.type == MRU_OPTION ||
             option.type == ACCM_OPTION ||
             option.type == AUTH_OPTION)
         {
         }
         else
         {
            badOptions.addElement(option);
         }
      }
      if (badOptions.size() == 0)
      {
         for (int i = 0; i < o.size(); i++)
         {
            Option option = (Option)o.elementAt(i);
            if (option.type == MRU_OPTION)
            {
               int thisMRU = ((option.data[0] & 0xFF) << 8) +
                                (option.data[1] & 0xFF);
               if (thisMRU < DEFAULT_MRU)
               {
                  goodOptions.addElement(new Option(MRU_OPTION, MRU_OPTION_LENGTH,
                     new byte[] { (byte)(DEFAULT_MRU >> 8), (byte)(DEFAULT_MRU & 0xFF) }));
               }
            }
            else if (option.type == ACCM_OPTION)
            {
               accmReceivedFromPeer = ((option.data[0] & 0XFF) << 24);
               accmReceivedFromPeer += ((option.data[1] & 0XFF) << 16);
               accmReceivedFromPeer += ((option.data[2] & 0XFF) << 8);
               accmReceivedFromPeer += (option.data[3] & 0XFF);
            }
            else if (option.type == AUTH_OPTION)
            {
               if ((option.data[0] & 0xFF) == 0xC0 &&
                   (option.data[1] & 0xFF) == 0x23)
               {
                  selectedAuthenticationProtocol = Pap.PAP_PROTOCOL_NUMBER;
               }
               else if ((option.data[0] & 0xFF) == 0xC2 &&
                        (option.data[1] & 0xFF) == 0x23 &&
                        (option.data[2] & 0xFF) == 0x05)
               {
                  selectedAuthenticationProtocol = Chap.CHAP_PROTOCOL_NUMBER;
               }
               else
               {
                  goodOptions.addElement(new Option(AUTH_OPTION, CHAP_OPTION_LENGTH,
                     new byte[] { (byte)0xC2, 0x23, 0x05 }));
               }
            }
            else
            {
               goodOptions.addElement(option);
            }
         }
         if (goodOptions.size() == 0)    // accept options
         {
            rcrpEvent(formatMsg(CONF_ACK, p[3], o));
         }
         else                            // nak options
         {
            rcrmEvent(formatMsg(CONF_NAK, p[3], goodOptions));
         }
      }
      else                            // reject options
      {
         rcrmEvent(formatMsg(CONF_REJ, p[3], badOptions));
      }
   }



   // request to discard packet received from peer
   /**
    * Called on a Discard Request to IPCP or LCP
    */
   private void discardReq(byte[] p)
   {
      rxrEvent(DISCARD_REQ, null);
   }



   /**
    * Forces the Lcp layer to go down.
    */

   public void down()
   {
      downEvent();
   }



   // handle down event
   /**
    * Called on a Down Event.
    */

   private void downEvent()
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
      else if (state == CLOSED ||
               state == CLOSING)
      {
         state = INITIAL;
      }
      else if (state == STOPPED)
      {
         queueAdd(1);                  // this layer started
         state = STARTING;
      }
      else if (state == STOPPING ||
               state == REQ_SENT ||
               state == ACK_RCVD ||
               state == ACK_SENT)
      {
         state = STARTING;
      }
      else if (state == OPENED)
      {
         queueAdd(3);                  // this layer down
         state = STARTING;
      }
   }



   // echo-reply message received from peer
   /**
    * LCP echo: <code>ECHO_REPLY</code>.
    */
   private void echoReply(byte[] p)
   {
      // no event
      rxrEvent(ECHO_REPLY, null);
   }



   // echo-request message received from peer
   /**
    * LCP protocol echo request.
    */
   private void echoReq(byte[] p)
   {
      rxrEvent(ECHO_REQ, formatMsg(ECHO_REPLY, p[3], new byte[4]));
   }



   /**
    * Used by the PPP layer to get the ACCM that the LCP layer received.
    */
   public long getRemoteAccm()
   {
      return accmReceivedFromPeer;
   }



   /**
    * Called by the read thread in PPP when it has a packet for this protocol
    * to process.
    */
   public void newPacket(byte[] p)
   {
      switch (p[2] & 0xFF)
      {
         case CONF_REQ:    confReq(p); break;
         case CONF_ACK:    confAck(p); break;
         case CONF_NAK:    confNak(p);  break;
         case CONF_REJ:    confRej(p); break;
         case TERM_REQ:    termReq(p); break;
         case TERM_ACK:    termAck(p); break;
         case CODE_REJ:    codeRej(p); break;
         case PROTO_REJ:   protoRej(p); break;
         case ECHO_REQ:    echoReq(p); break;
         case ECHO_REPLY:  echoReply(p); break;
         case DISCARD_REQ: discardReq(p); break;
      }
   }



   /**
    * Initiates the LCP layer negotiation process.
    */

   public void open()
   {
      openEvent();
   }



   // handle open event (init/restart)
   /**
    * Called on an Open event.
    */

   private void openEvent()
   {
      if (state == INITIAL)
      {
         state = STARTING;
         queueAdd(1);                  // this layer started
      }
      else if (state == CLOSED)
      {
         sendConfigurationReq(true);
         startTimer(this);
         state = REQ_SENT;
      }
      else if (state == CLOSING)
      {
         state = STOPPING;
      }
   }



   // protocol-reject message received from peer
   /**
    * LCP protocol recv <code>PROTO_REJ</code>; treated as a catastrophic
    * reject.
    */
   private void protoRej(byte[] p)
   {
      rxjmEvent();
   }



   // received valid configure-ack
   /**
    * Received valid configure ack.
    */
   private void rcaEvent()
   {
      if (state == INITIAL ||
          state == STARTING ||
          state == CLOSED ||
          state == STOPPED ||
          state == CLOSING ||
          state == STOPPING)
      {
      }
      else if (state == REQ_SENT)
      {
         state = ACK_RCVD;
      }
      else if (state == ACK_SENT)
      {
         state = OPENED;
         queueAdd(2, selectedAuthenticationProtocol);    // this layer up
      }
      else                          // ACK_RCVD or OPENED
      {
         sendConfigurationReq(true);
         if (state == OPENED)
         {
            state = REQ_SENT;
            queueAdd(3);            // this layer down
         }
         state = REQ_SENT;
      }
   }



   // received invalid configure-nak or config-reject
   /**
    * LCP received configure nak or reject
    */
   protected void rcnEvent()
   {
      if (state == INITIAL ||
          state == STARTING ||
          state == CLOSED ||
          state == STOPPED ||
          state == CLOSING ||
          state == STOPPING)
      {
      }
      else
      {
         sendConfigurationReq(true);
         if (state == REQ_SENT ||
             state == ACK_SENT)
         {
            startTimer(this);
         }
         else  // ACK_RCVD or OPENED
         {
            if (state == OPENED)
            {
               state = REQ_SENT;
               queueAdd(3);         // this layer down
            }
            state = REQ_SENT;
         }
      }
   }



   // received valid configure-request, send config-nak or config-reject
   /**
    * LCP received configure request that is answered with a nak or reject.
    */
   protected void rcrmEvent(byte[] p)
   {
      if (state == INITIAL ||
          state == STARTING ||
          state == CLOSED ||
          state == CLOSING ||
          state == STOPPING)
      {
      }
      else
      {
         sendPacket(p);
         if (state != ACK_RCVD)     // REQ_SENT, ACK_SENT, STOPPED, OPENED
         {
            if (state == STOPPED || state == OPENED)
            {
               startTimer(this);
               sendConfigurationReq(true);
               if (state == OPENED)
               {
                  state = REQ_SENT;
                  queueAdd(3);      // this layer down
               }
            }
            state = REQ_SENT;
         }
      }
   }



   // received valid configure-request, send config-ack
   /**
    * LCP received valid conf req.
    */
   protected void rcrpEvent(byte[] p)
   {
      if (state == INITIAL ||
          state == STARTING ||
          state == CLOSED ||
          state == CLOSING ||
          state == STOPPING)
      {
      }
      else
      {
         sendPacket(p);
         if (state == ACK_RCVD)
         {
            state = OPENED;
            queueAdd(2, selectedAuthenticationProtocol);    // this layer up
         }
         else                        // REQ_SENT, ACK_SENT, STOPPED, OPENED
         {
            if (state != REQ_SENT &&
                state != ACK_SENT)
            {
               startTimer(this);
               sendConfigurationReq(true);
               if (state == OPENED)
               {
                  state = ACK_SENT;
                  queueAdd(3);       // this layer down
               }
            }
            state = ACK_SENT;
         }
      }
   }



   // received valid terminate-ACK
   /**
    * LCP received terminate ACK.
    */
   private void rtaEvent()
   {
      if (state == INITIAL ||
          state == STARTING ||
          state == CLOSED ||
          state == STOPPED ||
          state == REQ_SENT ||
          state == ACK_SENT)
      {
      }
      else if (state == CLOSING ||
               state == STOPPING)
      {
         if (state == CLOSING)
         {
            state = CLOSED;
         }
         else
         {
            state = STOPPED;
         }
         queueAdd(4);               // this layer finished
      }
      else                          // ACK_RCVD or OPENED
      {
         if (state == OPENED)
         {
            queueAdd(3);            // this layer down
            startTimer(this);
            sendConfigurationReq(true);
         }
         state = REQ_SENT;
      }
   }



   // received valid terminate-REQ, send terminate-ACK
   /**
    * LCP received valid terminate request.
    */
   private void rtrEvent(byte[] p)
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
      else
      {
         sendPacket(p);
         if (state == ACK_RCVD ||
             state == ACK_SENT)
         {
            state = REQ_SENT;
         }
         else
         {
            if (state == OPENED)
            {
               state = STOPPING;
               queueAdd(3);         // this layer down
            }
         }
      }
   }



   // received unexpected packet
   /**
    * LCP received Unexpected Code.
    */
   private void rucEvent()
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
   }



   // received catastrophic reject (e.g., code, protocol, ACCM or auth)
   /**
    * LCP received reject (not supported)
    */
   private void rxjmEvent()
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
      else
      {
         if (state == OPENED)
         {
            state = STOPPING;
            queueAdd(3);                  // this layer down
            startTimer(this);
            sendTerminateReq(true);
         }
         else                             // all the other states
         {
            if (state == CLOSED ||
                state == CLOSING)
            {
               state = CLOSED;
            }
            else                          // other states
            {
               state = STOPPED;
            }
            queueAdd(4);                  // this layer finished
         }                                // opened - other states
      }
   }



   // received permitted reject
   /**
    * LCP received permitted reject.
    */
   private void rxjpEvent()
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
      else if (state == ACK_RCVD)
      {
         state = REQ_SENT;
      }
   }



   // received reject-??? -- discard
   /**
    * LCP received discardable Reject.
    */
   private void rxrEvent(int code, byte[] p)
   {
      if (state == INITIAL ||
          state == STARTING)
      {
      }
      if (state == OPENED)
      {
         if (code == ECHO_REQ)
         {
            sendPacket(p);
         }
      }
   }



   // send configure request to peer -- MAY OVERLOAD with other protocol
   /**
    * LCP sent configuration Request.
    */
   protected void sendConfigurationReq(boolean sameID)
   {
      byte[] options;
      if (requireAuthentication)
      {
         if (chapRequired)
         {
            options = new byte[ACCM_OPTION_LENGTH + CHAP_OPTION_LENGTH];
         }
         else
         {
            options = new byte[ACCM_OPTION_LENGTH + PAP_OPTION_LENGTH];
         }
      }
      else
      {
         options = new byte[ACCM_OPTION_LENGTH];
      }

      int index = 0;
      options[index++] = ACCM_OPTION;     // option type
      options[index++] = ACCM_OPTION_LENGTH;
      options[index++] = (byte)((accmSentToPeer >> 24) & 0xFF);
      options[index++] = (byte)((accmSentToPeer >> 16) & 0xFF);
      options[index++] = (byte)((accmSentToPeer >> 8) & 0xFF);
      options[index++] = (byte)(accmSentToPeer & 0xFF);
      if (requireAuthentication)
      {
         if (chapRequired)
         {
            options[index++] = AUTH_OPTION;
            options[index++] = CHAP_OPTION_LENGTH;
            options[index++] = (byte)0xC2;
            options[index++] = (byte)0x23;
            options[index++] = (byte)5;
         }
         else
         {
            options[index++] = AUTH_OPTION;
            options[index++] = PAP_OPTION_LENGTH;
            options[index++] = (byte)0xC0;
            options[index++] = (byte)0x23;
         }
      }
      if (sameID) timeoutCounter = timeoutCount;
      sendPacket(formatMsg(CONF_REQ, sameID ? ++packetID : packetID, options));
   }



   // send terminate request to peer
   /**
    * LCP send termination request.
    */
   private void sendTerminateReq(boolean sameID)
   {
      if (sameID) timeoutCounter = timeoutCount;
      sendPacket(formatMsg(TERM_REQ, sameID ? ++packetID : packetID,
                "Connection closed".getBytes()));
   }



   /**
    * Prepares the LCP layer to negotiate an authentication protocol with the
    * peer.
    *
    * @param authenticate flag to signal authentication
    * @param isChap <code>true</code> if we are using CHAP
    */
   public void setAuthenticate(boolean authenticate, boolean isChap)
   {
      requireAuthentication = authenticate;
      if (!authenticate)
      {
         selectedAuthenticationProtocol = 0;     // the peer's request, if any, selects one
      }
      else if (isChap)
      {
         selectedAuthenticationProtocol = Chap.CHAP_PROTOCOL_NUMBER;
      }
      else
      {
         selectedAuthenticationProtocol = Pap.PAP_PROTOCOL_NUMBER;
      }
      chapRequired = isChap;
   }



   /**
    * Sets the ACCM that was received by our peer so that it can send it to
    * us.
    *
    * @param accm the 32 bit accm
    */
   public void setRemoteAccm(long accm)
   {
      accmSentToPeer = accm;
   }



   // received terminate acknowledgment from peer
   /**
    * LCP received terminate ACK.
    */
   private void termAck(byte[] p)
   {
      stopTimer(this);
      rtaEvent();
   }



   // received terminate request from peer
   /**
    * LCP received terminate request.
    */
   private void termReq(byte[] p)
   {
      rtrEvent(formatMsg(TERM_ACK,p[3]));
   }



   /**
    * LCP timeout handler.
    */
   public void timeout()
   {
      if (timeoutCounter-- > 0)
      {
         topEvent();
      }
      else
      {
         tomEvent();
      }
   }



   // handle timeout-max event
   /**
    * The TOM event.
    */
   private void tomEvent()
   {
      if (state == CLOSING ||
          state == STOPPING ||
          state == REQ_SENT ||
          state == ACK_RCVD ||
          state == ACK_SENT)
      {
         if (state == CLOSING)
         {
            state = CLOSED;
            queueAdd(4);       // this layer finished
         }
         else if (passive &&
                  (state == REQ_SENT ||
                   state == ACK_RCVD ||
                   state == ACK_SENT))
         {
            state = STOPPED;
         }
         else                  // STOPPING, REQ or ACK-SENT
         {
            state = STOPPED;
            queueAdd(4);       // this layer finished
         }                     // STOPPING, REQ or ACK-SENT
      }                        // CLOSING, STOPPING, REQ or ACK-SENT
   }



   // handle timeout-plus event
   /**
    * The TOP event.
    */
   private void topEvent()
   {
      if (state == CLOSING ||
          state == STOPPING)
      {
         startTimer(this);
         sendTerminateReq(false);
      }
      else if (state == REQ_SENT ||
               state == ACK_RCVD ||
               state == ACK_SENT)
      {
         startTimer(this);
         sendConfigurationReq(false);
         if (state == ACK_RCVD)
         {
            state = REQ_SENT;
         }
      }
   }



   // unknown protocol message received from peer
   /**
    * LCP protocol rejects unknown protocols.
    */
   public void unknownProtocol(byte[] p)
   {
      if (state == OPENED)
      {
         int length = p.length;
         if (p.length >= 6)
         {
            int declared = 2 + (((p[4] & 0xFF) << 8) | (p[5] & 0xFF)); // plus the protocol field
            if (declared < length)
               length = declared;
         }
         byte[] errorData = new byte[length];
         System.arraycopy(p, 0, errorData, 0, errorData.length);
         sendPacket(formatMsg(PROTO_REJ, ++packetID, errorData));
      }
   }



   /**
    * Forces the LCP layer to enter the up state if the lower layer says it
    * is up.
    */

   public void up()
   {
      upEvent();
   }



   // handle up event (lower (physical) layer up)
   /**
    * On an Up event, sends LCP packet and increments state machine.
    */

   private void upEvent()
   {
      if (state == INITIAL)
      {
         state = CLOSED;
      }
      else if (state == STARTING)
      {
         // set first: the peer's answer may be read on the read thread before the send returns
         state = REQ_SENT;
         startTimer(this);
         sendConfigurationReq(true);
      }
   }


}
