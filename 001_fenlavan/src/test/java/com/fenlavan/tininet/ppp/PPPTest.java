package com.fenlavan.tininet.ppp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * fenlavan's PPP: up through a PPPDevice, its addresses, the interface table, close and finish;
 * and against the test playing the far end through the cable's FIFOs.
 */
class PPPTest extends LinkTest
{
   @Test
   void papLinkComesUpWithItsAddressesAndGoesDownOnClose() throws Exception
   {
      Link server = end(0), client = end(1);
      server.serve(false);
      client.login("alice", "secret");
      server.upDevice();
      client.up();
      assertEquals("5 1", server.event() + " " + server.event());
      assertEquals("5 1", client.event() + " " + client.event());
      assertEquals("192.0.2.2 192.0.2.1 0.0.0.0 0.0.0.0", client.addresses());
      assertEquals("192.0.2.1 192.0.2.2 0.0.0.0 0.0.0.0", server.addresses());

      String table = printed(() -> {
         client.setDefaultInterface(true);
         client.addInterface("ppp0");
         client.removeInterface("ppp0");
      });
      assertEquals("TININet: added ppp0 192.0.2.2 mask 255.255.255.0\nTININet: default ppp0\n" +
                   "TININet: removed ppp0\n", table);

      client.close();
      assertEquals(2, client.event());
      assertEquals(2, server.event());
      assertTrue(server.finish());
      assertTrue(client.finish());
   }

   /**
    * The test is the far end: it naks IPCP's address and DNS requests with addresses, then
    * sends an LCP echo request and a packet of a protocol that PPP does not know.
    */
   @Test
   void farEndGivesAddressesAndDnsAndLcpAnswersEchoAndUnknownProtocols() throws Exception
   {
      Link client = end(1);
      client.login("alice", "secret");
      client.up();
      try (DataInputStream in = new DataInputStream(new FileInputStream(HOME + "/serial1"));
           OutputStream out = new FileOutputStream(HOME + "/serial0"))
      {
         byte[] request = expect(in, 0xC021, 1);
         request[2] = 2;                                     // Configure-Ack
         send(out, request);
         send(out, packet(0xC021, 1, 1));
         expect(in, 0xC021, 2);

         request = expect(in, 0x8021, 1);
         assertArrayEquals(packet(0x8021, 1, request[3], 3, 6, 0, 0, 0, 0, 129, 6, 0, 0, 0, 0,
                                  131, 6, 0, 0, 0, 0), request);
         send(out, packet(0x8021, 3, request[3], 3, 6, 192, 0, 2, 2, 129, 6, 198, 51, 100, 1,
                          131, 6, 198, 51, 100, 2));
         request = expect(in, 0x8021, 1);
         request[2] = 2;
         send(out, request);
         send(out, packet(0x8021, 1, 1, 3, 6, 192, 0, 2, 1));
         expect(in, 0x8021, 2);
         assertEquals("5 1", client.event() + " " + client.event());
         assertEquals("192.0.2.2 192.0.2.1 198.51.100.1 198.51.100.2", client.addresses());

         send(out, packet(0xC021, 9, 42, 0, 0, 0, 0));
         assertEquals(42, expect(in, 0xC021, 10)[3]);

         byte[] unknown = packet(0x8057, 1, 7);
         send(out, unknown);
         byte[] reject = expect(in, 0xC021, 8);
         assertArrayEquals(unknown, Arrays.copyOfRange(reject, 6, reject.length));
      }
   }

   /** A packet: protocol, code, id, length and data. */
   static byte[] packet(int protocol, int code, int id, int... data)
   {
      byte[] p = new byte[6 + data.length];
      p[0] = (byte)(protocol >> 8);
      p[1] = (byte)protocol;
      p[2] = (byte)code;
      p[3] = (byte)id;
      p[5] = (byte)(4 + data.length);
      for (int i = 0; i < data.length; i++)
         p[6 + i] = (byte)data[i];
      return p;
   }

   /** Sends a packet on the cable, as a 2-byte length and its bytes, in one write. */
   static void send(OutputStream out, byte[] p) throws IOException
   {
      byte[] frame = new byte[2 + p.length];
      frame[1] = (byte)p.length;
      System.arraycopy(p, 0, frame, 2, p.length);
      out.write(frame);
   }

   /** Reads packets off the cable until one of the protocol and code comes. */
   static byte[] expect(DataInputStream in, int protocol, int code) throws IOException
   {
      for (;;)
      {
         byte[] p = new byte[in.readUnsignedShort()];
         in.readFully(p);
         if (((p[0] & 0xFF) << 8 | (p[1] & 0xFF)) == protocol && p[2] == code)
            return p;
      }
   }
}
