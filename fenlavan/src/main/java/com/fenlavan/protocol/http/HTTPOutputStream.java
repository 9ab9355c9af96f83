package com.fenlavan.protocol.http;

import com.fenlavan.protocol.HeaderManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of an HTTP request. What is written is buffered, so that HTTPClient.issueCommand can
 * send its length as Content-length before it sends the body after the headers.
 *
 * @see HTTPClient#getOutputStream
 */
public class HTTPOutputStream extends OutputStream
{
   /**
    * The body written so far.
    */
   ByteArrayOutputStream baos = new ByteArrayOutputStream();

   /**
    * The socket's stream, which the body is sent on.
    */
   private OutputStream out;

   /**
    * @param out the socket's stream, which the body is sent on
    * @param hm  the headers of the request that the body belongs to
    */
   public HTTPOutputStream(OutputStream out, HeaderManager hm)
   {
      this.out = out;
   }

   public void write(int b)
   {
      baos.write(b);
   }

   /**
    * Ends the body once it has been sent: the socket's stream is flushed, not closed, since the
    * response is still to be read, and the buffer is emptied for the next request.
    */
   public void close() throws IOException
   {
      out.flush();
      baos.reset();
   }
}
