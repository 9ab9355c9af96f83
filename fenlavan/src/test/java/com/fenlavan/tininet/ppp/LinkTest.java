package com.fenlavan.tininet.ppp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * What both parts' PPP must do on the stand-in serial cable, a server on port 0 and a client on
 * port 1; each part's PPPTest adds its own.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public abstract class LinkTest
{
   protected static final Path HOME = Path.of(System.getenv("TINI_HOME"));

   /** The ends of the running test, finished after it so that the next finds the cable free. */
   private final List<Link> ends = new ArrayList<>();

   @BeforeAll
   static void users() throws IOException
   {
      Files.createDirectories(HOME);
      Files.writeString(HOME.resolve("passwd"), "bob:hunter2\nalice:secret\njürgen:straße\n");
   }

   @AfterEach
   void finish() throws InterruptedException
   {
      for (Link end : ends)
         end.finish();
      ends.clear();
   }

   protected Link end(int port) throws Exception
   {
      Link end = Link.load(port);
      ends.add(end);
      return end;
   }

   @Test
   void chapLinkComesUp() throws Exception
   {
      Link server = end(0), client = end(1);
      server.serve(true);
      client.login("alice", "secret");
      server.up();
      client.up();
      assertEquals("5 1", server.event() + " " + server.event());
      assertEquals("5 1", client.event() + " " + client.event());
   }

   @Test
   void wrongCredentialsTakeTheLinkDown() throws Exception
   {
      // PAP with a wrong password, CHAP with a user that the table does not hold
      for (String user : new String[] { "pap alice", "chap carol" })
      {
         Link server = end(0), client = end(1);
         server.serve(user.startsWith("chap"));
         client.login(user.substring(user.indexOf(' ') + 1), "hunter2");
         server.up();
         client.up();
         assertEquals("5 2", client.event() + " " + client.event(), user);
         assertEquals("5 2", server.event() + " " + server.event(), user);
         finish();
      }
   }

   /**
    * PAP checks the credentials that the request carries: non-ASCII ones, longer in bytes than
    * in characters, and an empty password, which the server's own credentials must not fill in.
    */
   @Test
   void papChecksTheCredentialsOfTheRequest() throws Exception
   {
      for (String login : new String[] { "jürgen straße 5 1", "alice  5 2" })
      {
         String[] field = login.split(" ");
         Link server = end(0), client = end(1);
         server.serve(false);
         server.login("alice", "secret");
         client.login(field[0], field[1]);
         server.up();
         client.up();
         assertEquals(field[2] + " " + field[3], client.event() + " " + client.event(), login);
         finish();
      }
   }

   /** An end first set up as a CHAP server, then set back, is authenticated as a client. */
   @Test
   void serverSetBackAuthenticatesAsAClient() throws Exception
   {
      Link server = end(0), client = end(1);
      server.serve(false);
      client.authenticate(true, true);
      client.authenticate(false, false);
      client.login("alice", "secret");
      server.up();
      client.up();
      assertEquals("5 1", server.event() + " " + server.event());
      assertEquals("5 1", client.event() + " " + client.event());
   }

   /**
    * The test is a PAP server that sends a request of its own while the client's is waiting for
    * an answer: the client's resend still carries the client's credentials.
    */
   @Test
   void papResendsItsOwnCredentialsAfterAPeersRequest() throws Exception
   {
      Link client = end(1);
      client.login("alice", "secret");
      client.up();
      try (DataInputStream in = new DataInputStream(new FileInputStream(HOME + "/serial1"));
           OutputStream out = new FileOutputStream(HOME + "/serial0"))
      {
         openLcp(in, out, 3, 4, 0xC0, 0x23);                 // asks for PAP
         byte[] request = expect(in, 0xC023, 1);
         send(out, packet(0xC023, 1, 1, 3, 'b', 'o', 'b', 7, 'h', 'u', 'n', 't', 'e', 'r', '2'));
         byte[] again = expect(in, 0xC023, 1);
         assertArrayEquals(Arrays.copyOfRange(request, 4, request.length),
                           Arrays.copyOfRange(again, 4, again.length));
      }
   }

   /** What a piece of code prints on System.out, where the board's interface table reports. */
   protected static String printed(Runnable code)
   {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
         code.run();
      }
      finally
      {
         System.setOut(out);
      }
      return printed.toString();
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

   /** Acks the end's LCP request, then sends the test's own with these options; its ack comes. */
   static void openLcp(DataInputStream in, OutputStream out, int... options) throws IOException
   {
      byte[] request = expect(in, 0xC021, 1);
      request[2] = 2;                                     // Configure-Ack
      send(out, request);
      send(out, packet(0xC021, 1, 1, options));
      expect(in, 0xC021, 2);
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
