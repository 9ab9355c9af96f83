package com.fenlavan.tininet.ppp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
      // Each end hears 5, sent when LCP reports its event 1, and then 1, sent when IPCP reports
      // its event 2, as PPP.QueueEvent maps them.
      assertEquals("5 1", server.event() + " " + server.event());
      assertEquals("5 1", client.event() + " " + client.event());
      assertEquals("192.0.2.2 192.0.2.1 0.0.0.0 0.0.0.0", client.addresses());
      assertEquals("192.0.2.1 192.0.2.2 0.0.0.0 0.0.0.0", server.addresses());

      String table = printed(() -> {
         client.setDefaultInterface(true);
         client.addInterface("ppp0");
         client.removeInterface("ppp0");
      });
      // 192 has both top bits set, so PPP.addInterface builds mask 255.255.255.0.
      assertEquals("TININet: added ppp0 192.0.2.2 mask 255.255.255.0\nTININet: default ppp0\n" +
                   "TININet: removed ppp0\n", table);

      client.close();
      // close brings LCP down, and each end then hears 2.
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
         // With no options in the test's LCP request, no authentication is negotiated, so the
         // client starts IPCP at once.
         openLcp(in, out);

         byte[] request = expect(in, 0x8021, 1);
         // The client's first IPCP request carries options 3, 129 and 131, each with zero
         // addresses.
         assertArrayEquals(packet(0x8021, 1, request[3], 3, 6, 0, 0, 0, 0, 129, 6, 0, 0, 0, 0,
                                  131, 6, 0, 0, 0, 0), request);
         // Code 3 naks the request and supplies the addresses, which the client adopts in its next
         // request.
         send(out, packet(0x8021, 3, request[3], 3, 6, 192, 0, 2, 2, 129, 6, 198, 51, 100, 1,
                          131, 6, 198, 51, 100, 2));
         request = expect(in, 0x8021, 1);
         // The retried request is acked by turning its code into 2.
         request[2] = 2;
         send(out, request);
         send(out, packet(0x8021, 1, 1, 3, 6, 192, 0, 2, 1));
         expect(in, 0x8021, 2);
         assertEquals("5 1", client.event() + " " + client.event());
         assertEquals("192.0.2.2 192.0.2.1 198.51.100.1 198.51.100.2", client.addresses());

         // Code 9 is an echo request with id 42 and four zero data bytes; the reply, code 10, must
         // keep id 42.
         send(out, packet(0xC021, 9, 42, 0, 0, 0, 0));
         assertEquals(42, expect(in, 0xC021, 10)[3]);

         byte[] unknown = packet(0x8057, 1, 7);
         send(out, unknown);
         byte[] reject = expect(in, 0xC021, 8);
         // The code-8 reject carries the whole unknown packet, protocol number included, after its
         // own 6-byte header.
         assertArrayEquals(unknown, Arrays.copyOfRange(reject, 6, reject.length));
      }
   }
}
