package com.fenlavan.tininet.ppp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
      Files.writeString(HOME.resolve("passwd"), "bob:hunter2\nalice:secret\n");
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
}
