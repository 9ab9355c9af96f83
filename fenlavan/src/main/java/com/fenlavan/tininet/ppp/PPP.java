package com.fenlavan.tininet.ppp;

import com.fenlavan.system.Debug;
import com.fenlavan.tininet.TININet;

import java.util.TooManyListenersException;

import javax.comm.SerialPort;

/**
 * Controls the PPP protocol stack.
 *
 */
public class PPP extends Thread implements QueueEventListener
{

   /**
    * This PPP interface number (used to get native ID's from the system)
    */
   private int interfaceNumber;



   // Create the protocol handlers
   /**
    * The Timer object.
    */
   Timer timer = new Timer();

   /**
    * The Queue object.
    */
   Queue queue = new Queue();


   /**
    * The LCP protocol.
    */
   private Lcp lcp = new Lcp();

   /**
    * The PAP protocol.
    */
   private Pap pap = new Pap();

   /**
    * The CHAP protocol.
    */
   private Chap chap = new Chap();

   /**
    * The IPCP protocol.
    */
   private Ipcp ipcp = new Ipcp();



   /**
    * The local accm, set in the QueueEvent when the up event happens from LCP
    */
   private long localAccm = 0L;

   /**
    * Whether or not the read thread will run
    */
   boolean readThreadRun = true;

   /**
    * The single PPPEventListener allowed for this class.
    */
   PPPEventListener eventListener;


   /**
    * Simple method to get the next available native interface number
    * (used for indexing into device ID's)
    */
   private static native int getNextInterface();

   /**
    * Simple method to free the native memory allocated to this interface
    * number.
    */
   private static native void freeNativeInterface(int interfaceNumber);

   /**
    * Passes in the device ID's for this interface to the native layer.
    */
   private static native void setPortIDs(int port_number, int recv,
      int transmit, int interfaceNumber);

   /**
    * Waits for a packet to come from the PPP network
    */
   private static native int waitForPacket(byte[] buf, int interfaceNumber);

   /**
    * Sets the ACCM of the device.  This is passed to the native land so that
    * characters that must be escaped can be.
    */
   private static native void setLocalACCM(long accm, int interfaceNumber);

   /**
    * Wake the interface which is waiting for a packet so that it can
    * finish.
    */
   private static native void wakeThreadAndTerminate(int interfaceNumber);

   /**
    * Get the transmitter address of this interface from the native layer.
    *
    * @return the transmitter address
    */
   private static native int GetTransmitterAddress(int interfaceNumber);

   /**
    * Set the port as taken or free.
    *
    * @param portOwned true if we have taken ownership of the port;
    * false for off
    */
   private static native void setPortOwnership(boolean portOwned,
      int interfaceNumber);



   /**
    * Whether this should also set up a default route or be a secondary interface
    */
   boolean defaultInterface = false;


   /**
    * Whether I am a server or client, set by setAuthenticate
    */
   boolean isServer = false;



   /**
    * Constructs the PPP object that implements the PPP stack.
    */
   public PPP()
   {
      try
      {
         synchronized (this)
         {
            interfaceNumber = getNextInterface();
         }
      }
      catch (Exception exc)
      {
         System.out.println("getNextInterface exception " + exc);
      }

      // give these protocols a copy of the library objects
      Protocol.interfaceNumber = interfaceNumber;
      Protocol.timer = timer;
      Protocol.queue = queue;

      // Listen to protocol events
      try
      {
         queue.addEventListener(this);
      }
      catch (TooManyListenersException exc)
      {
         System.out.println("Exception in PPP()" + exc);
      }
      // Start the read thread
      setDaemon(true);
      start();
   }



   /**
    * Handles events queued by the protocol layers. Event 1 means a layer
    * started, 2 that it is up, 3 that it is down and 4 that it finished.
    *
    * @param e the ProtocolEvent
    */
   public void QueueEvent(ProtocolEvent e)
   {
      switch (e.protocol)
      {
         case Ipcp.IPCP_PROTOCOL_NUMBER:

            if (e.event == 4)
            {
               setLocalACCM(-1, interfaceNumber);
            }
            else if (e.event == 2)
            {
               eventListener.pppEvent(new PPPEvent(this, 1, 0));
               System.gc();
            }
            break;

         case Lcp.LCP_PROTOCOL_NUMBER:

            if (e.event == 1)
            {
               eventListener.pppEvent(new PPPEvent(this, 5, 0));
            }
            else if (e.event == 3 || e.event == 4)
            {
               lcp.close();
               lcp.down();
               eventListener.pppEvent(new PPPEvent(this, 2, 0));
               pap.close();
               chap.close();
               ipcp.down();
               freePort();
               setLocalACCM(-1, interfaceNumber);
            }
            else if (e.event == 2)
            {
               // combined ACCM for the link
               setLocalACCM(localAccm | lcp.getRemoteAccm(), interfaceNumber);

               if (e.intData == Pap.PAP_PROTOCOL_NUMBER)
               {
                  pap.open();
                  // set myself up as a server or a client, depending only
                  // on what authentication option I should be negotiating
                  if (isServer)
                     pap.up(2);
                  else
                     pap.up(3);
                  break;
               }
               else if (e.intData == Chap.CHAP_PROTOCOL_NUMBER)
               {
                  chap.open();
                  // set myself up as a server or a client, depending only
                  // on what authentication option I should be negotiating
                  if (isServer)
                     chap.up(2);
                  else
                     chap.up(3);
                  break;
               }

               ipcp.clearDnsAddrs();
               ipcp.open();
               ipcp.up();
            }
            break;

         case Pap.PAP_PROTOCOL_NUMBER:

            if (e.event == 4)
            {
               setLocalACCM(-1, interfaceNumber);
               lcp.close();
            }
            else if (e.event == 2)
            {
               ipcp.clearDnsAddrs();
               ipcp.open();
               ipcp.up();
            }
            break;

         case Chap.CHAP_PROTOCOL_NUMBER:

            if (e.event == 4)
            {
               setLocalACCM(-1, interfaceNumber);
               lcp.close();
            }
            else if (e.event == 2)
            {
               ipcp.clearDnsAddrs();
               ipcp.open();
               ipcp.up();
            }
            else if (e.event == 3)
            {
               setLocalACCM(-1, interfaceNumber);
               lcp.close();
            }
            break;
      }
   }



   /**
    * Adds a new listener to this object to listen to PPP up and down events.
    */
   public void addEventListener(PPPEventListener listener)
      throws TooManyListenersException
   {
      if (eventListener != null)
         throw new TooManyListenersException();
      else
         eventListener = listener;
   }



   /**
    * Adds our networking interface at the given index to the networking
    * stack.
    *
    * @param index of the interface
    *
    */
   public void addInterface(String index)
   {
      addInterface(index, 256, 128);
   }



   /**
    * Adds our networking interface at the given index to the networking
    * stack with the given sizes of receive and transmit buffers.
    *
    * @param index of the interface
    * @param rcvSize the desired receive buffer size
    * @param transmitSize the desired transmit buffer size
    *
    */
   public void addInterface(String index, int rcvSize, int transmitSize)
   {
      // The link layer type
      byte type = 67; // 'C' for  C_PPP

      // Indicates number of bytes in network & destination addresses
      byte addrLen = 2;

      // The information that lets us tell the mask based on the network addr
      byte[] mask = new byte[4];
      mask[0] = (byte)0xFF;

      // Our ipAddress from the ipcp layer (which got it from the peer)
      byte[] ourAddress = ipcp.getLocalAddress();
      if (((ourAddress[0]) & 0xC0) == 0x80)       // Class B
         mask[1] = (byte)0xFF;
      else if (((ourAddress[0]) & 0xC0) == 0xC0)  // Class C
      {
         mask[1] = (byte)0xFF;
         mask[2] = (byte)0xFF;
      }

      byte[] Zeros = new byte[4];

      // Send in the table entry
      try
      {
         TININet.addInterfaceEntry(index.getBytes(), ourAddress, mask, Zeros,
                                     type, addrLen, GetTransmitterAddress(interfaceNumber),
                                     rcvSize, transmitSize);
      }
      catch (Exception te)
      {
         System.out.println(te);
      }

      // set this interface as the default interface
      if (defaultInterface)
      {
         try
         {
            TININet.setDefaultInterface(index.getBytes());
         }
         catch (Exception te)
         {
            System.out.println(te);
         }
      }
   }



   /**
    * It makes sense to close the link before we close the streams, so this
    * provides a convenient way to do it.  All this does is reset the local
    * ACCM and send a close event to the LCP handler.
    */
   public void close()
   {
      setLocalACCM(-1, interfaceNumber);
      lcp.close();  // start closing procedure
   }



   /**
    * Stops the read thread, the timer and the event queue.
    */
   public void finish()
   {
      // make the read thread die
      wakeThreadAndTerminate(interfaceNumber);
      timer.stopTimer();
      queue.interrupt();
   }



   /**
    * Frees the native structures associated with this objects device ID(s).
    */
   public void freeNativeInterface()
   {
      freeNativeInterface(interfaceNumber);
   }



   /**
    * Gives up ownership of the port.
    */
   public void freePort()
   {
      setPortOwnership(false, interfaceNumber);
   }



   /**
    * The local IP address of this PPP interface.
    *
    * @return the byte array representation of the IP address
    */
   public byte[] getLocalAddress()
   {
      return ipcp.getLocalAddress();
   }



   /**
    * Get the primary DNS (domain name server) address
    *
    * @return the String representation of the last returned or manually
    * set primary DNS address.
    */
   public String getPrimaryDNS()
   {
      byte[] primary = ipcp.getPrimaryDNS();

      String sprimary = "" +
                        (primary[0]&0xFF) + "." +
                        (primary[1]&0xFF) + "." +
                        (primary[2]&0xFF) + "." +
                        (primary[3]&0xFF);

      return sprimary;
   }



   /**
    * The remote IP address of this PPP interface.
    *
    * @return the byte array representation of the IP address
    */
   public byte[] getRemoteAddress()
   {
      return ipcp.getRemoteAddress();
   }



   /**
    * Get the secondary DNS (domain name server) address
    *
    * @return the String representation of the last returned or manually
    * set secondary DNS address.
    */
   public String getSecondaryDNS()
   {
      byte[] secondary = ipcp.getSecondaryDNS();

      String ssecondary = "" +
                          (secondary[0]&0xFF) + "." +
                          (secondary[1]&0xFF) + "." +
                          (secondary[2]&0xFF) + "." +
                          (secondary[3]&0xFF);

      return ssecondary;
   }



   /**
    * The open method sends an open event to LCP.
    *
    */
   public void open()
   {
      lcp.open();
   }



   /**
    * Removes an event listener.
    */
   public void removeEventListener(PPPEventListener listener)
   {
      if (eventListener == listener) eventListener = null;
   }



   /**
    * Removes our networking interface with the given index/number from the
    * networking stack.
    *
    * @param index of the interface
    *
    */
   public void removeInterface(String index)
   {
      try
      {
         TININet.removeInterfaceEntry(index.getBytes());
      }
      catch (Exception te)
      {
         System.out.println(te);
      }
   }



   /**
    * This thread blocks waiting for a packet to arrive from the peer, or
    * until native code unblocks it.  This thread will exit when
    * waitForPacket returns a negative number.
    *
    */
   public void run()
   {
      byte[] buf = new byte[300];

      while (readThreadRun)
      {
         int length = waitForPacket(buf, interfaceNumber);

         if (length < 0)          // Wake up thread signal
            break;                // Just exit

         else if (length > 0)
         {
            byte[] packet = new byte[length];
            System.arraycopy(buf, 0, packet, 0, packet.length);

            int protocolNumber = ((packet[0] & 0xFF) << 8) +
                                    (packet[1] & 0xFF);

            switch (protocolNumber)
            {
               case Ipcp.IPCP_PROTOCOL_NUMBER:
                  ipcp.newPacket(packet);
                  break;
               case Lcp.LCP_PROTOCOL_NUMBER:
                  lcp.newPacket(packet);
                  break;
               case Pap.PAP_PROTOCOL_NUMBER:
                  pap.newPacket(packet);
                  break;
               case Chap.CHAP_PROTOCOL_NUMBER:
                  chap.newPacket(packet);
                  break;
               default:
                  lcp.unknownProtocol(packet);
                  break;
            }//switch
         }//else if
      }//while
   }



   /**
    * Passes the Authenticate parameters down to the Lcp layer.
    *
    * @param server flag to signal that I am a server (the authenticator)
    *
    * @param usingCHAP flag to signal that I am using CHAP as the
    * authentication protocol (otherwise its PAP)
    */
   public void setAuthenticate(boolean server, boolean usingCHAP)
   {
      // a client's LCP takes the protocol that the peer asks for; a server set back is told so
      if (server || isServer)
      {
         lcp.setAuthenticate(server, usingCHAP);
         isServer = server;
      }
   }



   /**
    * Set this PPP interface as the default interface
    *
    * @param b true if this should be the default interface
    *
    */
   public void setDefaultInterface(boolean b)
   {
      defaultInterface = b;
   }



   /**
    * Sets the local ACCM.  It is combined with the peer's ACCM when LCP
    * comes up.
    */
   public void setLocalAccm(long accm)
   {
      localAccm = accm;
   }



   /**
    * Set the local IP address of this PPP interface. The address must be
    * four bytes long.
    *
    * @param addr the byte array representation of the IP address
    */
   public void setLocalAddress(byte[] addr)
   {
      ipcp.setLocalAddress(addr);
   }



   /**
    * Sets the LCP layer passive.
    *
    * @param passive flag that determines whether a negotiation timeout stops
    * the LCP layer without signalling that it finished
    */
   public void setPassive(boolean passive)
   {
      lcp.passive = passive;
   }



   /**
    * Sets the password for authentication
    */
   public void setPassword(String password)
   {
      pap.setPassword(password);
      chap.setPassword(password);
   }



   /**
    * Sets the remote ACCM into the LCP layer.
    */
   public void setRemoteAccm(long accm)
   {
      lcp.setRemoteAccm(accm);
   }



   /**
    * Set the remote IP address of this PPP interface. The address must be
    * four bytes long.
    *
    * @param addr the byte array representation of the IP address
    */
   public void setRemoteAddress(byte[] addr)
   {
      ipcp.setRemoteAddress(addr);
   }



   /**
    * Sets the username for authentication
    */
   public void setUsername(String username)
   {
      pap.setUsername(username);
      chap.setUsername(username);
   }



   /**
    * Wakes up the PPP layer described by the PPP device argument.
    */
   public void up(PPPDevice device)
   {
      Debug.dump("up()");

      try
      {
         // set the port IDs
         setPortIDs(device.getDeviceNumber(),
                    device.getInputHandle(),
                    device.getOutputHandle(), interfaceNumber);
         // set the port ownership
         setPortOwnership(true, interfaceNumber);
      }
      catch (Exception e)
      {
         System.out.println(e.toString());
      }

      lcp.open();
      lcp.up();
   }



   /**
    * Sets the port IDs and the port ownership according to this SerialPort,
    * which must also be a PPPDevice.
    */
   public void up(SerialPort serialPort)
   {

      try
      {
         // set the port IDs
         setPortIDs(((PPPDevice)serialPort).getDeviceNumber(),
                    ((PPPDevice)serialPort).getInputHandle(),
                    ((PPPDevice)serialPort).getOutputHandle(), interfaceNumber);

         // set the port ownership
         setPortOwnership(true, interfaceNumber);
      }
      catch (Exception e)
      {
         System.out.println(e.toString());
      }

      lcp.open();
      lcp.up();
   }


} // PPP
