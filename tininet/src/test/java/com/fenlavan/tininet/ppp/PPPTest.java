package com.fenlavan.tininet.ppp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * tininet's PPP, over SerialPorts named serial0 and serial1; LinkTest adds CHAP, wrong
 * credentials, PAP's checks and resend, and a server set back to a client.
 */
class PPPTest extends LinkTest
{
   @Test
   void papLinkComesUpAsTheDefaultInterfaceAndGoesDownOnClose() throws Exception
   {
      Link server = end(0), client = end(1);
      server.serve(false);
      client.login("alice", "secret");
      server.up();
      client.up();
      assertEquals("5 1", server.event() + " " + server.event());
      assertEquals("5 1", client.event() + " " + client.event());

      String table = printed(() -> {
         client.addInterface("ppp0");
         client.removeInterface("ppp0");
      });
      assertEquals("TININet: added ppp0 192.0.2.2 mask 255.255.255.0\nTININet: default ppp0\n" +
                   "TININet: removed ppp0\n", table);

      server.close();
      assertEquals(2, server.event());
      assertEquals(2, client.event());
      assertTrue(client.finish());
      assertTrue(server.finish());
   }
}
