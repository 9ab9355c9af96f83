package com.fenlavan.tininet.ppp;

import java.util.Arrays;
import java.util.Vector;

/**
 * Implements the IP Control Protocol (IPCP, RFC 1332) with the DNS address options of RFC 1877.
 * IPCP negotiates with the same automaton as LCP, which it takes from Lcp; this class handles
 * its options: the IP address and the primary and secondary DNS addresses.
 *
 */
public class Ipcp extends Lcp
{

   /**
    * Our protocol number
    */
   protected final static int IPCP_PROTOCOL_NUMBER = 0x8021;

   // IPCP Code Fields
   private final static int CONF_REQ = 1;
   private final static int CONF_ACK = 2;
   private final static int CONF_NAK = 3;
   private final static int CONF_REJ = 4;

   // IPCP Options
   private final static int ADDRESS_OPTION = 3;
   private final static int PRIMARY_DNS_OPTION = 129;
   private final static int SECONDARY_DNS_OPTION = 131;

   /**
    * Our address, 0.0.0.0 until set or until the peer gives one
    */
   private byte[] localAddress = new byte[4];

   /**
    * The peer's address: the one we give a peer that asks for 0.0.0.0, or the one it asked for
    */
   private byte[] remoteAddress = new byte[4];

   private byte[] primaryDNS = new byte[4];
   private byte[] secondaryDNS = new byte[4];

   /**
    * The option types that the peer rejected, which we no longer ask for
    */
   private boolean[] rejected = new boolean[256];



   /**
    * Constructs an Ipcp object
    */
   public Ipcp()
   {
      protocolNum = IPCP_PROTOCOL_NUMBER;
   }



   /**
    * Forgets the DNS addresses, so that they are asked for again when the layer next opens.
    */
   public void clearDnsAddrs()
   {
      primaryDNS = new byte[4];
      secondaryDNS = new byte[4];
      rejected[PRIMARY_DNS_OPTION] = false;
      rejected[SECONDARY_DNS_OPTION] = false;
   }



   // configure-NAK message received from peer
   /**
    * IPCP protocol recv <code>CONF_NAK</code>: takes the addresses that the peer suggests.
    */
   protected void confNak(byte[] p)
   {
      stopTimer(this);              // stop time-out timer
      Vector o = Option.getOptions(p);
      for (int i = 0; i < o.size(); i++)
      {
         Option option = (Option)o.elementAt(i);
         byte[] address = requested(option.type);
         if (address != null && option.data.length == 4)
         {
            System.arraycopy(option.data, 0, address, 0, 4);
         }
      }
      rcnEvent();
   }



   // configure-reject received from peer
   /**
    * IPCP protocol recv <code>CONF_REJ</code>: stops asking for the rejected options.
    */
   protected void confRej(byte[] p)
   {
      stopTimer(this);              // stop time-out timer
      Vector o = Option.getOptions(p);
      for (int i = 0; i < o.size(); i++)
      {
         rejected[((Option)o.elementAt(i)).type] = true;
      }
      rcnEvent();
   }



   // configure-request message received from peer
   /**
    * IPCP protocol recv <code>CONF_REQ</code>. A peer that asks for 0.0.0.0 is given our remote
    * address when one is set; DNS requests are answered with the addresses we know, and
    * rejected when we know none, as are options we do not know.
    */
   protected void confReq(byte[] p)
   {
      Vector rejectOptions = new Vector();
      Vector nakOptions = new Vector();
      Vector o = Option.getOptions(p);
      for (int i = 0; i < o.size(); i++)
      {
         Option option = (Option)o.elementAt(i);
         if (option.data.length != 4)
         {
            rejectOptions.addElement(option);
         }
         else if (option.type == ADDRESS_OPTION)
         {
            if (isZero(option.data) && !isZero(remoteAddress))
               nakOptions.addElement(new Option(ADDRESS_OPTION, 6, remoteAddress));
            else
               remoteAddress = option.data;
         }
         else if (option.type == PRIMARY_DNS_OPTION ||
                  option.type == SECONDARY_DNS_OPTION)
         {
            byte[] dns = requested(option.type);
            if (isZero(dns))
               rejectOptions.addElement(option);
            else if (!Arrays.equals(dns, option.data))
               nakOptions.addElement(new Option(option.type, 6, dns));
         }
         else
         {
            rejectOptions.addElement(option);
         }
      }
      if (rejectOptions.size() > 0)
         rcrmEvent(formatMsg(CONF_REJ, p[3], rejectOptions));
      else if (nakOptions.size() > 0)
         rcrmEvent(formatMsg(CONF_NAK, p[3], nakOptions));
      else
         rcrpEvent(formatMsg(CONF_ACK, p[3], o));
   }



   /**
    * Our IP address, as negotiated
    */
   public byte[] getLocalAddress()
   {
      return localAddress;
   }



   /**
    * The last primary DNS address the peer gave, 0.0.0.0 for none
    */
   public byte[] getPrimaryDNS()
   {
      return primaryDNS;
   }



   /**
    * The peer's IP address
    */
   public byte[] getRemoteAddress()
   {
      return remoteAddress;
   }



   /**
    * The last secondary DNS address the peer gave, 0.0.0.0 for none
    */
   public byte[] getSecondaryDNS()
   {
      return secondaryDNS;
   }



   private static boolean isZero(byte[] address)
   {
      return (address[0] | address[1] | address[2] | address[3]) == 0;
   }



   /**
    * The address that an option of our requests carries: ours, or a DNS address; null for any
    * other option.
    */
   private byte[] requested(int type)
   {
      if (type == ADDRESS_OPTION)
         return localAddress;
      else if (type == PRIMARY_DNS_OPTION)
         return primaryDNS;
      else if (type == SECONDARY_DNS_OPTION)
         return secondaryDNS;
      return null;
   }



   // send configure request to peer
   /**
    * IPCP sent configuration Request: our address (0.0.0.0 asks the peer for one) and the DNS
    * addresses, less what the peer rejected.
    */
   protected void sendConfigurationReq(boolean sameID)
   {
      Vector options = new Vector();
      int[] types = { ADDRESS_OPTION, PRIMARY_DNS_OPTION, SECONDARY_DNS_OPTION };
      for (int i = 0; i < types.length; i++)
      {
         if (!rejected[types[i]])
            options.addElement(new Option(types[i], 6, requested(types[i])));
      }
      if (sameID) timeoutCounter = timeoutCount;
      sendPacket(formatMsg(CONF_REQ, sameID ? ++packetID : packetID, options));
   }



   /**
    * Sets our IP address; four bytes.
    */
   public void setLocalAddress(byte[] addr)
   {
      localAddress = (byte[])addr.clone();
   }



   /**
    * Sets the address we give a peer that asks for one; four bytes.
    */
   public void setRemoteAddress(byte[] addr)
   {
      remoteAddress = (byte[])addr.clone();
   }
}
