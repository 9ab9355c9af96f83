/*
 * Drives BasicClient against LoopbackServer conversations on the loopback address. The line server
 * records each line in heard and echoes it after "200 ". A silent server tests the read timeout,
 * and a second server serves a subclass's data connection. The stream returned by command carries
 * the reply, while heard shows what actually reached the server.
 */
package com.fenlavan.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * BasicClient against a line server on 127.0.0.1 that answers each line with "200 " and the
 * line.
 */
class BasicClientTest
{
   /**
    * Filled on the server's thread and drained with a bounded poll, so a line that never arrives
    * fails the test after 5 seconds instead of hanging it.
    */
   final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

   LoopbackServer lineServer() throws IOException
   {
      return new LoopbackServer((in, out) -> {
         for (String line; (line = in.readLine()) != null; )
         {
            heard.add(line);
            // CRLF ends each reply, so readLine on the client returns it without the terminator.
            out.write(("200 " + line + "\r\n").getBytes());
         }
      });
   }

   static BufferedReader reader(InputStream in)
   {
      return new BufferedReader(new InputStreamReader(in));
   }

   @Test
   void commandSendsALineAndReturnsTheReply() throws Exception
   {
      try (LoopbackServer server = lineServer())
      {
         BasicClient client = new BasicClient("127.0.0.1", server.port());
         assertEquals("200 HELLO", reader(client.command("HELLO\r\n")).readLine());
      }
   }

   @Test
   void nullOrEmptyCommandSendsNothing() throws Exception
   {
      try (LoopbackServer server = lineServer())
      {
         BasicClient client = new BasicClient("127.0.0.1", server.port());
         // Had null or the empty string sent anything, even an empty line, heard would hold it
         // first and the poll below would not return NEXT.
         client.command(null);
         client.command("");
         client.command("NEXT\r\n");
         assertEquals("NEXT", heard.poll(5, TimeUnit.SECONDS));
      }
   }

   @Test
   void readsTimeOut() throws Exception
   {
      // a server that never answers
      try (LoopbackServer server = new LoopbackServer((in, out) -> in.transferTo(Writer.nullWriter())))
      {
         BasicClient client = new BasicClient("127.0.0.1", server.port());
         // The default timeout is 10000 before any setTimeout.
         assertEquals(10000, client.getTimeout());
         client.setTimeout(300);
         assertEquals(300, client.getTimeout());
         // The silent server never replies, so read blocks past 300 ms and throws
         // SocketTimeoutException.
         assertThrows(SocketTimeoutException.class, () -> client.command("WAIT\r\n").read());
      }
   }

   static class DataClient extends BasicClient
   {
      DataClient(String server, int port) throws IOException
      {
         super(server, port);
      }

      InputStream data() throws IOException
      {
         return readDataStream();
      }
   }

   @Test
   void dataConnectionIsHandedToTheSubclass() throws Exception
   {
      try (LoopbackServer control = lineServer();
           LoopbackServer data = new LoopbackServer((in, out) -> out.write("contents\n".getBytes())))
      {
         DataClient client = new DataClient("127.0.0.1", control.port());
         // Before setupDataSocket there is no data connection, so readDataStream throws
         // IOException.
         assertThrows(IOException.class, client::data);
         client.setupDataSocket("127.0.0.1", data.port());
         // After setup, the subclass reads the second server's bytes through readDataStream.
         assertEquals("contents", reader(client.data()).readLine());
      }
   }
}
