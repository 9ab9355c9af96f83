/*
 * Runs an HTTPServer on a port the OS picks, kept busy by a daemon thread that calls
 * serviceRequests() in an endless loop, and checks it by writing raw requests to a socket and
 * comparing the whole reply text. Each test gets a fresh temporary folder whose webroot holds
 * index.html, a.gif and SomeHandler.html, with outside.txt placed one level above the root. A form
 * POST to /SomeHandler reaches SomeHandler, which adds its arguments to the static posted queue,
 * so tests poll that queue with a timeout instead of reading it at once. Every reply is read until
 * the server closes the connection.
 */
package com.fenlavan.tininet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPServer on a free port of 127.0.0.1, driven as an application drives it: a loop on
 * serviceRequests(). Requests go out as they are written, without a client's clean-up of the
 * path.
 */
public class HTTPServerTest
{
   /** What SomeHandler was given. */
   public static final BlockingQueue<Vector> posted = new LinkedBlockingQueue<>();

   /**
    * Its length is the expected Content-length, 18 characters.
    */
   static final String INDEX = "<html>index</html>";

   @TempDir
   Path folder;
   Path root;
   HTTPServer server;

   @BeforeEach
   void serve() throws IOException
   {
      root = Files.createDirectory(folder.resolve("webroot"));
      Files.writeString(root.resolve("index.html"), INDEX);
      Files.writeString(root.resolve("a.gif"), "GIF89a");
      Files.writeString(root.resolve("SomeHandler.html"), "<html>thanks</html>");
      Files.writeString(folder.resolve("outside.txt"), "secret");
      // Port 0 lets the OS choose a free port, which request() reads back through getLocalPort().
      server = new HTTPServer(0);
      server.setHTTPRoot(root.toString());
      // The loop has no exit, so the thread is a daemon to keep it from holding the JVM open.
      Thread loop = new Thread(() -> {
         while (true)
            server.serviceRequests();
      });
      loop.setDaemon(true);
      loop.start();
   }

   @AfterEach
   void stop() throws IOException
   {
      server.httpServerSocket.close();
   }

   /** Sends the request, then each later piece 100 ms after the one before. */
   String request(String request, String... later) throws IOException
   {
      try (Socket socket = new Socket("127.0.0.1", server.httpServerSocket.getLocalPort()))
      {
         socket.getOutputStream().write(request.getBytes());
         for (String piece : later)
         {
            // The 100 ms (100_000_000 ns) pause puts each piece in a separate read, so the server
            // has to join a request split across reads.
            LockSupport.parkNanos(100_000_000);
            socket.getOutputStream().write(piece.getBytes());
         }
         InputStream in = socket.getInputStream();
         // readAllBytes() blocks until the server closes the connection, so a server that closes
         // without answering gives an empty string.
         return new String(in.readAllBytes());
      }
   }

   String get(String path) throws IOException
   {
      return request("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
   }

   String post(String path, String type, String body) throws IOException
   {
      // body.length() counts characters, which equals the byte count only because every body here
      // is ASCII.
      return request("POST " + path + " HTTP/1.0\r\nContent-Type: " + type + "\r\nContent-Length: " +
                     body.length() + "\r\n\r\n" + body);
   }

   @Test
   void getServesFilesFromTheRoot() throws IOException
   {
      assertEquals("HTTP/1.0 200 OK\r\nDate: 00000000\r\nServer: Java/0.0\r\nContent-type: text/html\r\n" +
                   "Content-length: " + INDEX.length() + "\r\n\r\n" + INDEX, get("/"));
      assertTrue(get("/a.gif").contains("Content-type: image/gif\r\n"));
      // The request line is split after its first letter, "G" then "ET / ...", and still must be
      // served.
      assertTrue(request("G", "ET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\n"));
   }

   @Test
   void missingAndOutsideFilesAreRefused() throws IOException
   {
      assertTrue(get("/missing.html").startsWith("HTTP/1.0 404 Not Found\r\n"));
      // The "/../" part climbs above the webroot to outside.txt, and the server must answer 403
      // rather than send the file.
      assertTrue(get("/../outside.txt").startsWith("HTTP/1.0 403 Forbidden\r\n"));
   }

   @Test
   void formPostRunsThePostScriptOfThePath() throws Exception
   {
      String reply = post("/SomeHandler", "application/x-www-form-urlencoded", "a=1&b=x%20y");
      assertTrue(reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.endsWith("<html>thanks</html>"));
      // poll() gives null after 5 seconds with nothing posted, and fields.size() then fails the
      // test.
      Vector fields = posted.poll(5, TimeUnit.SECONDS);
      assertEquals(2, fields.size());
      PostElement a = (PostElement)fields.get(0), b = (PostElement)fields.get(1);
      // The urlencoded "x%20y" must arrive decoded as "x y".
      assertEquals("a=1 b=x y", a.field + "=" + a.value + " " + b.field + "=" + b.value);

      // a blank field keeps its place
      post("/SomeHandler", "application/x-www-form-urlencoded", "a=&b=2");
      fields = posted.poll(5, TimeUnit.SECONDS);
      a = (PostElement)fields.get(0);
      b = (PostElement)fields.get(1);
      assertEquals("2: a= b=2", fields.size() + ": " + a.field + "=" + a.value + " " + b.field + "=" + b.value);

      // as HTTPClient sends it: in pieces, the request line first, header names in another case
      reply = request("POST /SomeHandler HTTP/1.0\r\n", "Content-type: application/x-www-form-urlencoded\r\n" +
                      "Content-length: ", "3\r\n\r\nc=2");
      assertTrue(reply.startsWith("HTTP/1.0 200 OK\r\n"), reply);
      PostElement c = (PostElement)posted.poll(5, TimeUnit.SECONDS).get(0);
      assertEquals("c=2", c.field + "=" + c.value);

      assertTrue(post("/NoPage", "application/x-www-form-urlencoded", "a=1")
                 .startsWith("HTTP/1.0 404 Not Found\r\n"));
      // A body that is not form-encoded gets no reply at all, so the read returns an empty string.
      assertEquals("", post("/SomeHandler", "text/plain", "a=1"));
   }

   @Test
   void requestsAreLogged() throws IOException
   {
      Path log = folder.resolve("http.log");
      server.setLogFilename(log.toString());
      server.setLogging(true);
      get("/");
      post("/SomeHandler", "application/x-www-form-urlencoded", "a=1");
      String logged = Files.readString(log);
      // A log line is "address, method, name", and a GET of "/" is logged under the index page's
      // name.
      assertTrue(logged.contains("127.0.0.1, GET, index.html\n"), logged);
      assertTrue(logged.contains("127.0.0.1, POST, SomeHandler\n"), logged);
   }

   @Test
   void settingsTakeEffect() throws IOException
   {
      Files.writeString(root.resolve("home.html"), "home");
      server.setIndexPage("home.html");
      assertTrue(get("/").endsWith("\r\n\r\nhome"));

      Files.writeString(root.resolve("b.bmp"), "BM");
      // The setter is static and changes every server, so the finally block puts "image/bmp" back
      // for later tests.
      HTTPServer.setBitmapMimeType("image/x-ms-bmp");
      try
      {
         assertTrue(get("/b.bmp").contains("Content-type: image/x-ms-bmp\r\n"));
      }
      finally
      {
         HTTPServer.setBitmapMimeType("image/bmp");
      }

      // About 1,240 bytes of header is too big for the default buffer and gets no reply, but it
      // fits once the buffer is 2000.
      String large = "GET /a.gif HTTP/1.0\r\nX-Padding: " + "x".repeat(1200) + "\r\n\r\n";
      assertEquals("", request(large));
      server.setBufferSize(2000);
      assertTrue(request(large).startsWith("HTTP/1.0 200 OK\r\n"));
   }
}
