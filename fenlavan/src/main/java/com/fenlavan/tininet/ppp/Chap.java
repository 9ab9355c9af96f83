package com.fenlavan.tininet.ppp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * An implementation of the Challenge Handshake Authentication Protocol (CHAP, RFC 1994) with
 * MD5. As the server it challenges the peer and checks the response against the board's user
 * table; as the client it answers the peer's challenge with its username and password.
 */
public class Chap extends Protocol implements TimerEventListener {

   protected static final int CHAP_PROTOCOL_NUMBER = 0xC223;

   private static final int CHALLENGE = 1;
   private static final int RESPONSE = 2;
   private static final int SUCCESS = 3;
   private static final int FAILURE = 4;

   /** Number of bytes in a challenge value. */
   private static final int CHALLENGE_LENGTH = 16;

   private static final SecureRandom random = new SecureRandom();

   private String userId;
   private String password;

   /** The value of the challenge sent last, as the server. */
   private byte[] challenge;

   /** Class constructor. */
   public Chap() {
      protocolNum = CHAP_PROTOCOL_NUMBER;
      state = INITIAL;
   }

   /** Close down this protocol layer. */
   public void close() {
      state = INITIAL;
   }

   /**
    * Called by PPP's read thread with a packet of this protocol.
    *
    * @param pkt The entire PPP packet from the peer.
    */
   public void newPacket(byte[] pkt) {
      if(pkt == null || pkt.length < 6) {
         return;
      }
      switch(pkt[2] & 0xFF) {
      case CHALLENGE:
         challengeReceived(pkt);
         break;
      case RESPONSE:
         responseReceived(pkt);
         break;
      case SUCCESS:
      case FAILURE:
         // The client's authentication ends: up on success, finished on failure.
         if(state == ACK_SENT) {
            boolean success = (pkt[2] & 0xFF) == SUCCESS;
            state = success ? OPENED : CLOSED;
            queueAdd(success ? 2 : 4);
         }
         break;
      default:
         break;
      }
   }

   /**
    * As the client, answers a challenge with MD5 of its id, the password and the challenge
    * value, followed by the username.
    */
   private void challengeReceived(byte[] pkt) {
      byte[] value = readValue(pkt);
      if(state != ACK_SENT || value == null) {
         return;
      }
      byte[] hash = digest(pkt[3], password, value);
      byte[] name = userId.getBytes();
      byte[] data = new byte[1 + hash.length + name.length];
      data[0] = (byte)hash.length;
      System.arraycopy(hash, 0, data, 1, hash.length);
      System.arraycopy(name, 0, data, 1 + hash.length, name.length);
      sendPacket(formatMsg(RESPONSE, pkt[3], data));
   }

   /**
    * As the server, checks the response to the current challenge against the secret that the
    * user table holds for the response's name, and answers success or failure.
    */
   private void responseReceived(byte[] pkt) {
      byte[] value = readValue(pkt);
      if(state != REQ_SENT || pkt[3] != (byte)packetID || value == null) {
         return;
      }
      // The name runs from the value to the end that the length field gives.
      int end = Math.min(pkt.length, 2 + (((pkt[4] & 0xFF) << 8) | (pkt[5] & 0xFF)));
      int nameStart = 7 + value.length;
      String name = new String(pkt, nameStart, Math.max(0, end - nameStart));
      String secret = findPassword(name);
      boolean success = secret != null &&
                        MessageDigest.isEqual(value, digest(pkt[3], secret, challenge));
      stopTimer(this);
      sendPacket(formatMsg(success ? SUCCESS : FAILURE, pkt[3]));
      state = success ? OPENED : CLOSED;
      queueAdd(success ? 2 : 4);
   }

   /**
    * Reads the value of a challenge or response: its size is at offset 6, after the protocol
    * (2), code, id and length (2) fields.
    *
    * @return the value, or null if it does not fit in the packet
    */
   private static byte[] readValue(byte[] pkt) {
      if(pkt.length < 7 || 7 + (pkt[6] & 0xFF) > pkt.length) {
         return null;
      }
      byte[] value = new byte[pkt[6] & 0xFF];
      System.arraycopy(pkt, 7, value, 0, value.length);
      return value;
   }

   /**
    * The CHAP MD5 response: MD5 of the id, the secret and the challenge value.
    */
   private static byte[] digest(byte id, String secret, byte[] value) {
      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(id);
         md5.update(secret.getBytes());
         return md5.digest(value);
      } catch(NoSuchAlgorithmException e) {
         throw new IllegalStateException(e.toString());
      }
   }

   /** Start this protocol layer. */
   public void open() {
      if(state == INITIAL)
         state = STARTING;
   }

   /**
    * Sends the current challenge and times the response.
    */
   private void sendChallenge() {
      byte[] data = new byte[1 + challenge.length];
      data[0] = (byte)challenge.length;
      System.arraycopy(challenge, 0, data, 1, challenge.length);
      startTimer(this);
      sendPacket(formatMsg(CHALLENGE, packetID, data));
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
    * Called when the response has not come in time: the challenge is sent again, and once the
    * retries are used up the layer finishes.
    */
   public void timeout() {
      if(state != REQ_SENT) {
         return;
      }
      if((timeoutCounter--) > 0) {
         sendChallenge();
      } else {
         state = CLOSED;
         queueAdd(4);
      }
   }

   /**
    * Tell this layer that LCP is up.
    *
    * @param up 2 to authenticate the peer (the server), 3 to be authenticated (the client)
    */
   public void up(int up) {
      if(state != STARTING) {
         return;
      }
      if(up == 2) {
         timeoutCounter = timeoutCount;
         challenge = new byte[CHALLENGE_LENGTH];
         random.nextBytes(challenge);
         packetID++;
         state = REQ_SENT;
         sendChallenge();
      } else if(up == 3) {
         // the client waits for the server's challenge
         state = ACK_SENT;
      }
   }
}
