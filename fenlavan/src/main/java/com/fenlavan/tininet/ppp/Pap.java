package com.fenlavan.tininet.ppp;

/**
 * An implementation of Password Authentication Protocol (PAP).
 */
public class Pap extends Protocol implements TimerEventListener {

   private static final boolean debug = false;

   protected static final int PAP_PROTOCOL_NUMBER = 0xC023;

   private static final int AUTHENTICATE_REQUEST = 1;
   private static final int AUTHENTICATE_ACK = 2;
   private static final int AUTHENTICATE_NAK = 3;

   private String userId;
   private String password;

   /** Class constructor. */
   public Pap() {
      // This number lets the interface route PAP packets to this layer.
      protocolNum = PAP_PROTOCOL_NUMBER;
      state = INITIAL;
   }

   /**
    * Authenticate acknowledged event.
    * @param pktData the PAP packet from the client
    */
   private void authAck(byte[] pktData) {
      // kill our timer
      stopTimer(this);

      // call our raa event
      raaEvent(readMessage(pktData));
   }

   /**
    * Authenticate not acknowledged event.
    * @param pktData the PAP packet from the client
    */
   private void authNak(byte[] pktData) {
      // kill our timer
      stopTimer(this);

      // call our ran event
      ranEvent(readMessage(pktData));
   }

   /**
    * Read the message carried by an ack or nak packet.
    * @param pktData the PAP packet
    * @return the message, or null if there is none
    */
   private String readMessage(byte[] pktData) {
      if(pktData.length < 7) {
         return null;
      }
      // Offset 6 is the first byte after the protocol (2), code, id and length (2) fields. Masking
      // reads it as unsigned, 0 to 255.
      int msgLength = pktData[6] & 0xFF;
      // A message that does not fit in the packet is treated as absent.
      if(msgLength > 0 && 7 + msgLength <= pktData.length) {
         return new String(pktData, 7, msgLength);
      }
      return null;
   }

   /**
    * Authenticate request event. See if the user name and password match.
    * @param pktData the PAP packet from the client
    */
   private void authReq(byte[] pktData) {
      String pass = null;
      boolean success = false;
      // The peer's credentials; our own, in userId and password, are kept for our own requests.
      String userId = "";
      String password = "";

      // get the user id and password off the packet
      if(pktData.length < 8) {
         // The shortest usable request holds both length bytes, at offsets 6 and 7.
         return;
      }
      int userIdLength = pktData[6] & 0xFF;
      // This ensures the password length byte at offset 7 + userIdLength lies inside the packet
      // before it is read.
      if(7 + userIdLength >= pktData.length) {
         return;
      }
      int passwordLength = pktData[7 + userIdLength] & 0xFF;
      // The password must fit entirely within the packet, or the request is dropped without a
      // reply.
      if(8 + userIdLength + passwordLength > pktData.length) {
         return;
      }
      // A zero length leaves the field empty.
      if(userIdLength > 0) {
         userId = new String(pktData, 7, userIdLength);
      }
      if(passwordLength > 0) {
         password = new String(pktData, 8 + userIdLength, passwordLength);
      }

      // look up the expected password and compare them
      pass = findPassword(userId);
      // A null result from findPassword makes the request fail, so a nak is sent.
      success = (pass != null && pass.equals(password));
      if(success) {
         // pack up the success packet and send it
         byte[] reply = new byte[7];
         int whichByte = 0;
         reply[whichByte++] = (byte)((PAP_PROTOCOL_NUMBER >>> 8) & 0xFF);
         reply[whichByte++] = (byte)(PAP_PROTOCOL_NUMBER & 0xFF);
         reply[whichByte++] = (byte)AUTHENTICATE_ACK;
         // The reply echoes the request id so the peer can match it to its request.
         reply[whichByte++] = pktData[3]; // id of the request
         reply[whichByte++] = (byte)((reply.length >>> 8) & 0xFF);
         reply[whichByte++] = 5; // length low byte
         reply[whichByte] = 0; // message length of zero
         rarpEvent(reply);
      } else {
         // pack up the failure packet and send it
         byte[] reply = new byte[7];
         int whichByte = 0;
         reply[whichByte++] = (byte)(PAP_PROTOCOL_NUMBER >>> 8);
         reply[whichByte++] = (byte)(PAP_PROTOCOL_NUMBER);
         reply[whichByte++] = (byte)(AUTHENTICATE_NAK);
         reply[whichByte++] = pktData[3]; // id of the request
         reply[whichByte++] = (byte)((reply.length) >>> 8);
         reply[whichByte++] = 5; // length low byte
         reply[whichByte] = 0; // message length of zero
         rarmEvent(reply);
      }
   }

   /** Close down this protocol layer. */
   public void close() {
      state = INITIAL;
   }

   /** Tell this protocol that a lower layer is expected to go down. */
   public void down() {
      downEvent();
   }

   /**
    * Down event callback method.
    */
   private void downEvent() {
      if(state == CLOSED)
         state = INITIAL;
   }

   /**
    * Get the password.
    * @return the password.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Get the username.
    * @return the username.
    */
   public String getUsername() {
      return userId;
   }

   /**
    * Called by the <code>Interface</code> class if a new packet
    * with the proper protocol number has been received.
    * 
    * @param pkt The entire PPP packet from the client.
    */
   public void newPacket(byte[] pkt) {
      if(pkt == null || pkt.length < 3) {
         return;
      }
      // The code byte follows the 2-byte protocol field. Codes other than request, ack or nak are
      // ignored.
      switch(pkt[2] & 0xFF) {
      case AUTHENTICATE_REQUEST:
         authReq(pkt); // just pass it along
         break;
      case AUTHENTICATE_ACK:
         authAck(pkt); // just pass it along
         break;
      case AUTHENTICATE_NAK:
         authNak(pkt); // just pass it along
         break;
      default:
         break;
      }
   }

   /** Start this protocol layer. */
   public void open() {
      openEvent();
   }

   /**
    * Open event callback method.
    */
   private void openEvent() {
      if(state == INITIAL)
         state = STARTING;
   }

   /**
    * raa event callback method.
    */
   private void raaEvent(String rxedMessage) {
      // This mirrors rarpEvent: a received ack moves REQ_SENT to ACK_RCVD, or completes ACK_SENT
      // to OPENED.
      if(state == REQ_SENT) {
         state = ACK_RCVD;
      } else if(state == ACK_SENT) {
         // notify the upper layer
         queueAdd(2, rxedMessage);
         state = OPENED;
      }
   }

   /**
    * ran event callback method.
    */
   private void ranEvent(String rxedMessage) {
      // A nak is acted on only once authentication has started, that is, past INITIAL, STARTING
      // and CLOSED.
      if((state != INITIAL) && (state != STARTING)
            && (state != CLOSED)) {
         state = CLOSED;
         // close the connection context
         queueAdd(4, rxedMessage);
      }
   }

   /**
    * rarm event callback method.
    */
   private void rarmEvent(byte[] txPkt) {
      if((state != INITIAL) && (state != STARTING)
            && (state != CLOSED)) {
         // When OPENED no nak packet is sent, but the close is still queued and the state drops to
         // CLOSED.
         if(state != OPENED) {
            sendPacket(txPkt);
         }
         queueAdd(4);
         state = CLOSED;
      }
   }

   /**
    * rarp event callback method.
    */
   private void rarpEvent(byte[] txPkt) {
      if((state == INITIAL) || (state == STARTING)
            || (state == CLOSED)) {
         // crucial error!
         System.out.println("Illegal state");
      } else {
         // signal the sending of an authentication packet
         sendPacket(txPkt);
         // Reaching OPENED takes both a received ack (raaEvent) and a sent ack (here), in either
         // order: REQ_SENT to ACK_SENT to OPENED, or REQ_SENT to ACK_RCVD to OPENED.
         if(state == ACK_RCVD) {
            queueAdd(2);
            state = OPENED;
         } else if(state == REQ_SENT) {
            state = ACK_SENT;
         }
      }
   }

   /**
    * Send an authentication request packet
    *  
    */
   private void sendAuthenticationRequest() {
      // Pack up the authentication packet
      // Packet format:
      // protocol = 2 bytes: the PAP protocol number
      // code = 1 byte: request or ack or nak
      // id = 1 byte: 0-255
      // the id field wraps around and is used to match auth-ack and auth-nak
      // and auth-req...
      // length = 2 bytes
      // id length = 1 byte: length of the user id
      // user id = userIdByteSize bytes
      // password length = 1 byte: length of the password
      // password = passwordByteSize bytes
      byte[] userBytes = userId.getBytes();
      byte[] passwordBytes = password.getBytes();
      byte[] pktData = new byte[6 + 1 + userBytes.length + 1 + passwordBytes.length];
      int whichByte = 0;
      pktData[whichByte++] = (byte)((PAP_PROTOCOL_NUMBER >>> 8) & 0xFF);
      pktData[whichByte++] = (byte)(PAP_PROTOCOL_NUMBER & 0xFF);
      pktData[whichByte++] = (byte)AUTHENTICATE_REQUEST;
      // The id is cast to one byte, so it wraps from 255 back to 0.
      pktData[whichByte++] = (byte)(packetID++);
      whichByte++; // two blanks for the length
      whichByte++;
      pktData[whichByte++] = (byte)(userBytes.length & 0xFF);
      for(int i = 0; i < userBytes.length; ++i) {
         pktData[whichByte++] = userBytes[i];
      }
      pktData[whichByte++] = (byte)(passwordBytes.length & 0xFF);
      for(int i = 0; i < passwordBytes.length; ++i) {
         pktData[whichByte++] = passwordBytes[i];
      }
      // The length field covers code, id, length and data, but not the two protocol bytes. For
      // user "ab" and password "xyz" the array is 13 bytes, whichByte ends at 13, and len = 13 - 6
      // + 4 = 11.
      int len = whichByte - 6; // compute two byte length
      len = 4 + len;
      pktData[4] = (byte)((len >>> 8) & 0xFF);
      pktData[5] = (byte)(len & 0xFF);
      startTimer(this);
      sendPacket(pktData);
   }

   /**
    * Set the password.
    * @param pass the password.
    */
   public void setPassword(String pass) {
      password = pass;
   }

   /**
    * Set the username.
    * @param user the username.
    */
   public void setUsername(String user) {
      userId = user;
   }

   /**
    * This method is called when the auth request timer times out.
    */
   public void timeout() {
      // Post-decrement tests the value before lowering it, so with timeoutCount N the request is
      // resent N times and the next timeout gives up.
      if((timeoutCounter--) > 0) {
         topEvent();
      } else {
         tomEvent();
      }
   }

   /**
    * Timeout-m event callback method.
    */
   private void tomEvent() {
      // Retries are exhausted, so any state still short of OPENED closes the connection context.
      if((state == REQ_SENT) || (state == ACK_RCVD)
            || (state == ACK_SENT)) {
         queueAdd(4); // close the connection context
         state = CLOSED;
      }
   }

   /**
    * Timeout-p event callback method.
    */
   private void topEvent() {
      // REQ_SENT and ACK_SENT are the states still waiting for an ack to our own request, so only
      // they retransmit.
      if((state == REQ_SENT) || (state == ACK_SENT)) {
         sendAuthenticationRequest(); // send auth request
      }
   }

   /**
    * Tell this layer that a lower layer is now available.  This
    * method dispatches to the matching up event.
    * 
    * @param up The type of call to do.  [1-3]
    */
   public void up(int up) {
      switch(up) {
      case 1:
         up1Event();
         break;
      case 2:
         up2Event();
         break;
      case 3:
         up3Event();
         break;
      default:
         break;
      }
   }

   /**
    * up1 event callback method.
    */
   private void up1Event() {
      if(state == STARTING) {
         // Each new authentication starts with a full retry budget.
         timeoutCounter = timeoutCount;
         sendAuthenticationRequest();
         state = REQ_SENT;
      }
   }

   /**
    * up2 event callback method.
    */
   private void up2Event() {
      if(state == STARTING) {
         state = ACK_RCVD;
      }
   }

   /**
    * up3 event callback method.
    */
   private void up3Event() {
      if(state == STARTING) {
         timeoutCounter = timeoutCount;
         // Set first: the peer's ack may be read on the read thread before the send returns.
         state = ACK_SENT;
         sendAuthenticationRequest();
      }
   }
}
