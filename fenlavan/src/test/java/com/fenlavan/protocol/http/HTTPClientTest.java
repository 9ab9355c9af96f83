/*
 * Exercises HTTPClient against a LoopbackServer that parses each request's header lines and reads
 * a body of the announced Content-Length. The server records the request in requests and then
 * writes the reply the test gave. The tests check the request line and headers sent, a POST body
 * and its length, and the response headers stored in the HeaderManager. They also cover
 * reconnecting, a reply that is not HTTP, a server that closes at once, and how analyze maps
 * status codes.
 */
package com.fenlavan.protocol.http;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlavan.protocol.HeaderManager;
import com.fenlavan.protocol.LoopbackServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * HTTPClient against an HTTP/1.0 server on 127.0.0.1 that records each request and answers
 * with the reply that the test gives.
 */
class HTTPClientTest
{
   /**
    * The X-Where value holds a colon, so a header must split at its first colon only, giving key
    * X-Where and value host:80.
    */
   static final String OK = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-Where: host:80\r\n\r\nhello";

   final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

   LoopbackServer server(String reply) throws IOException
   {
      return new LoopbackServer((in, out) -> {
         StringBuilder request = new StringBuilder();
         int length = 0;
         // Header lines are gathered until the blank line or end of stream; readLine strips CRLF
         // and each line is stored with '\n'.
         for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
         {
            request.append(line).append('\n');
            // The match ignores case, and substring(15) skips the 15 characters of
            // "content-length:", so "Content-length: 7" gives 7.
            if (line.toLowerCase().startsWith("content-length:"))
               length = Integer.parseInt(line.substring(15).trim());
         }
         char[] body = new char[length];
         // read may return fewer chars than asked, so the loop adds up counts until the whole body
         // is in.
         for (int n = 0; n < length; )
            n += in.read(body, n, length - n);
         // The recorded form is the headers, a blank line, then the body, which is the shape the
         // tests compare.
         requests.add(request.append('\n').append(body).toString());
         out.write(reply.getBytes());
      });
   }

   HTTPClient client(LoopbackServer server) throws IOException
   {
      HeaderManager request = new HeaderManager();
      // Each request carries this Host header, which the recorded requests show right after the
      // request line.
      request.add("Host", "127.0.0.1");
      HTTPClient client = new HTTPClient("127.0.0.1", server.port());
      client.setRequestHeaderManager(request);
      return client;
   }

   static String read(InputStream in) throws IOException
   {
      return new String(in.readAllBytes());
   }

   @Test
   void getFillsTheHeaderManagerAndLeavesTheBody() throws Exception
   {
      try (LoopbackServer server = server(OK))
      {
         HTTPClient client = client(server);
         assertEquals("hello", read(client.issueCommand("GET /index.html HTTP/1.0\r\n")));
         assertEquals("GET /index.html HTTP/1.0\nHost: 127.0.0.1\n\n", requests.take());
         HeaderManager hm = client.getHeaderManager();
         assertEquals(3, hm.count());
         // Entry 0 is the status line, with a null key; the two headers follow in order, for a
         // count of 3.
         assertNull(hm.getKey(0));
         assertEquals("HTTP/1.0 200 OK", hm.get(0));
         assertEquals("Content-Type: text/plain", hm.getKey(1) + ": " + hm.get(1));
         assertEquals("X-Where: host:80", hm.getKey(2) + ": " + hm.get(2));
      }
   }

   @Test
   void postSendsItsBodyAfterTheHeaders() throws Exception
   {
      try (LoopbackServer server = server(OK))
      {
         HTTPClient client = client(server);
         // The body is buffered before issueCommand, which sends it after the headers with a
         // Content-length worked out from it: 7 for "a=1&b=2".
         client.getOutputStream().write("a=1&b=2".getBytes());
         assertEquals("hello", read(client.issueCommand("POST /form HTTP/1.0\r\n")));
         assertEquals("POST /form HTTP/1.0\nHost: 127.0.0.1\nContent-length: 7\n\na=1&b=2",
                      requests.take());

         // the next request's length is its own body's; with no request manager it is still sent
         assertTrue(client.reConnect());
         client.getOutputStream().write("c=3".getBytes());
         assertEquals("hello", read(client.issueCommand("POST /form HTTP/1.0\r\n")));
         assertEquals("POST /form HTTP/1.0\nHost: 127.0.0.1\nContent-length: 3\n\nc=3",
                      requests.take());
         assertTrue(client.reConnect());
         client.setRequestHeaderManager(null);
         client.getOutputStream().write("d=4".getBytes());
         assertEquals("hello", read(client.issueCommand("POST /form HTTP/1.0\r\n")));
         assertEquals("POST /form HTTP/1.0\nContent-length: 3\n\nd=4", requests.take());
      }
   }

   @Test
   void reConnectThenSendAgain() throws Exception
   {
      try (LoopbackServer server = server(OK))
      {
         HTTPClient client = client(server);
         assertEquals("hello", read(client.issueCommand("GET / HTTP/1.0\r\n")));
         assertTrue(client.reConnect());
         // Even after clearHeaderManagers, the second reply still fills the response manager with
         // its 3 entries.
         client.clearHeaderManagers();
         assertEquals("hello", read(client.issueCommand("GET / HTTP/1.0\r\n")));
         assertEquals(3, client.getHeaderManager().count());
      }
   }

   @Test
   void replyThatIsNotHttpComesBackRaw() throws Exception
   {
      try (LoopbackServer server = server("220 ready\r\n"))
      {
         HTTPClient client = client(server);
         // A reply that does not look like HTTP comes back whole, status line included, and no
         // headers are stored.
         assertEquals("220 ready\r\n", read(client.issueCommand("HELO\r\n")));
         assertEquals(0, client.getHeaderManager().count());
      }
   }

   @Test
   void serverThatClosesAtOnceFails() throws Exception
   {
      try (LoopbackServer server = new LoopbackServer((in, out) -> {}))
      {
         HTTPClient client = client(server);
         // The empty conversation closes the connection without replying, which issueCommand
         // reports as IOException.
         assertThrows(IOException.class, () -> client.issueCommand("GET / HTTP/1.0\r\n"));
      }
   }

   @Test
   void analyzeTurnsResponseCodesIntoErrors() throws Exception
   {
      try (LoopbackServer server = server(OK))
      {
         HTTPClient client = client(server);
         // 404 gets a message of its own; other 4xx codes such as 418, and 5xx codes such as 504,
         // get a message for their class, while 200 and 303 pass.
         assertEquals("HTTP: 404 Not Found", assertThrows(IOException.class, () -> client.analyze(404)).getMessage());
         assertEquals("HTTP: Bad Request Syntax/Client Error",
                      assertThrows(IOException.class, () -> client.analyze(418)).getMessage());
         assertEquals("HTTP: Server Failure",
                      assertThrows(IOException.class, () -> client.analyze(504)).getMessage());
         assertDoesNotThrow(() -> client.analyze(200));
         assertDoesNotThrow(() -> client.analyze(303));
      }
   }
}
