package com.fenlavan.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A server on 127.0.0.1 for the client tests: each connection, one after the other, is handed
 * to the test's conversation, then closed.
 */
public class LoopbackServer implements AutoCloseable
{
   public interface Conversation
   {
      void talk(BufferedReader in, OutputStream out) throws IOException;
   }

   private final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());

   public LoopbackServer(Conversation conversation) throws IOException
   {
      Thread server = new Thread(() -> {
         while (!socket.isClosed())
         {
            try (Socket connection = socket.accept())
            {
               conversation.talk(new BufferedReader(new InputStreamReader(
                  connection.getInputStream(), StandardCharsets.ISO_8859_1)),
                  connection.getOutputStream());
            }
            catch (IOException e)
            {
               // the test closed the server, or the client went away
            }
         }
      });
      server.setDaemon(true);
      server.start();
   }

   public int port()
   {
      return socket.getLocalPort();
   }

   public void close() throws IOException
   {
      socket.close();
   }
}
