package com.fenlavan.protocol.http;

import com.fenlavan.protocol.BasicClient;
import com.fenlavan.protocol.HeaderManager;
import com.fenlavan.system.ArrayUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * HTTPClient implements the client side functionality of the 
 * HypertText Transfer Protocol (HTTP).  
 * This class may be used to create a client to interact with a 
 * server via HTTP, it sends commands together with their request
 * headers and interprets the server's response headers and
 * response codes.  It is a higher level class than it's more
 * basic parent, BasicClient.
 * <p>
 * Any command may be issued to the remote server using
 * arbitrary Strings, for example "PUT".  Data written to the
 * stream from getOutputStream() is sent after the headers
 * when issueCommand is called.
 * <p>
 * HTTPClient generates it's error message accourding to HTTP 
 * server response codes.
 * <br> The  Error codes (301,302,304,400,401,403,404,500,501,502,503) 
 * have extended messages, but other error codes 
 * have generic (simple) error messages.
 *
 * @see BasicClient
 */
public class HTTPClient extends BasicClient {

   /**
    * Name of the property for setting the HTTP socket timeout.
    */
   public static final String TIMEOUT_PROPERTY_STRING =
      "HTTP_PROTOCOL_HANDLER_SOTIMEOUT";

   /**
    * String to search for to see if the beginning of the response from the remote server
    * is a valid HTTP/1.x response.
    * @see #issueCommand
    */
   public final static byte[] HTTP1_STRING = "HTTP/1.".getBytes();

   /**
    * HeaderManager that maintains the Headers sent from the server.
    *
    * @supplierCardinality 1 
    */
   HeaderManager hm = null;
   /**
    * HeaderManager that maintains the Headers sent to the server.
    *
    * @supplierCardinality 1 
    */
   HeaderManager reqHm = null;
   /**
    * Keeps track of the HTTPOutputStream being used to send data to the remote side.
    */
   private HTTPOutputStream hout = null;


   /**
    * Constructs a HTTPClient object.  The server and default port (80) given are that which the Control 
    * connection will connect to.  If the input steam did not open successfully, this 
    * object creation will throw an IOException.  A new header manager is created
    * with no headers set inside it.  
    *
    * @param server the Server that the connection is connecting to.
    * @exception IOException if the inputstreams do not open successfully.
    */
   public HTTPClient(String server) throws IOException {
      // Port 80 is the default HTTP port.
      this(server, 80, new HeaderManager());
   }

   /**
    * Constructs a HTTPClient object.  The server and port given are that which the Control 
    * connection will connect to.  If the input steam did not open successfully, this 
    * object creation will throw an IOException.  A new header manager is created
    * with no headers set inside it.  
    *
    * @param server the Server that the connection is connecting to.
    * @param port the port on which the connection is connecting to.
    * @exception IOException if the inputstreams do not open successfully.
    */
   public HTTPClient(String server, int port) throws IOException {
      this(server, port, new HeaderManager());
   }

   /**
    * Constructs a HTTPClient object.  The server and port given are that which the Control 
    * connection will connect to.  If the input steam did not open successfully, this 
    * object creation will throw an IOException.  The HeaderManager hm given is the HeaderManager
    * that will be used by this HTTPClient.  Not null.
    *
    * @param server the Server that the connection is connecting to.
    * @param port the Port that the connection is conecting to.
    * @param hm the HeaderManager that will be used to hold all headers.
    * @exception IOException if the inputstreams do not open successfully.
    */
   public HTTPClient(String server, int port, HeaderManager hm)
      throws IOException {

      // The superclass opens the control socket with its 10000 ms timeout, which the property
      // below may replace.
      super(server, port);
      this.hm = hm;

      // check for a timeout property
      String timeout_prop = System.getProperty(TIMEOUT_PROPERTY_STRING);
      // The property is read only here, at construction. A non-integer value is ignored, keeping
      // the default. A negative value makes setSoTimeout throw IllegalArgumentException, which is
      // not caught here.
      if (timeout_prop != null) {
         try {
            int val = Integer.parseInt(timeout_prop);
            control.setSoTimeout(val);
         }
         catch (NumberFormatException ne) { 
            // property value was not an integer
         }
      }
      
   }

   /**
    * Constructs a HTTPClient object.  The server and port given are that which the Control 
    * connection will connect to.  If the input steam did not open successfully, this 
    * object creation will throw an IOException.  The HeaderManager hm given is the HeaderManager
    * that will be used by this HTTPClient.  Not null.
    *
    * @param server the Server that the connection is connecting to.
    * @param hm the HeaderManager that will be used to hold all headers.
    * @exception IOException if the inputstreams do not open successfully.
    */
   public HTTPClient(String server, HeaderManager hm) throws IOException {
      this(server, 80, hm);
   }

   /**
    * Analyzes the Response code that is given and generates an exception message.
    * If the response code given is 200 (okay), no exception is generated, 
    * and no analysis is done.
    * @param response_code The integer code that is given by the server when responding to a command.
    * 
    * @exception IOException If the response code given signals a failure.
    */
   public void analyze(int response_code) throws IOException {

      String str = null;
      
      // Only the codes listed get their own message. Any other code falls through to the range
      // checks below.
      switch (response_code) {

         // error codes with an extended message
         case 301:
            str = "HTTP: 301 Moved Permanently";
            break;
         case 302:
            str = "HTTP: 302 Moved Temporarily";
            break;
         case 304:
            str = "HTTP: 304 Not Modified";
            break;
         case 400:
            str = "HTTP: 400 Bad Request";
            break;
         case 401:
            str = "HTTP: 401 Unauthorized";
            break;
         case 403:
            str = "HTTP: 403 Forbidden";
            break;
         case 404:
            str = "HTTP: 404 Not Found";
            break;
         case 500:
            str = "HTTP: 500 Internal Server Error";
            break;
         case 501:
            str = "HTTP: 501 Not Implemented";
            break;
         case 502:
            str = "HTTP: 502 Bad Gateway";
            break;
         case 503:
            str = "HTTP: 503 Service Unavailable";
            break;

         // other codes don't have an error message, so just state general ones.
      }
      
      // Examples: 418 gives "Bad Request Syntax/Client Error", 504 gives "Server Failure", and 303
      // or 200 throw nothing. Every unlisted code below 400 passes silently.
      if (str == null) {
         if (response_code > 499) {
            str = "HTTP: Server Failure";
         }
         else if ((response_code < 500) && (response_code > 399)) {
            str = "HTTP: Bad Request Syntax/Client Error";
         }
      }

      if (str != null) {
         throw new IOException(str);
      }
      
   }

   /**
    * Sets the Header manager to a new HeaderManager object.
    */
   public void clearHeaderManagers() {
      // Only the response manager is replaced. reqHm is left as it is.
      hm = new HeaderManager();
   }

   /**
    * Gets the Response Header manager, which holds all headers sent from the server.
    * @return HeaderManager 
    */
   public HeaderManager getHeaderManager() {
      return hm;
   }

   /**
    * Gets a readable input stream, from associated with the Control socket, associated with
    * this HTTPClient object.
    * @return InputStream
    */
   public InputStream getInputStream() {
      return cin;
   }

   /**
    * Gets a writable output stream, to the Control socket, associated with
    * this HTTPClient object.  This is a HTTPOutputStream, which allows 
    * writing of special data to the remote server.
    * This method does not actually send any commands, but prepares it to 
    * be sent.  The output stream gets written & closed when issueCommand
    * is called to let the remote side know the command is over.
    * @return HTTPOutputStream 
    *
    * @see HTTPOutputStream
    */
   public HTTPOutputStream getOutputStream() {
      // The stream is created once for each request. It is built with the reqHm current at the
      // first call, so a later setRequestHeaderManager does not reach it.
      if (hout == null) {
         hout = new HTTPOutputStream(cout, reqHm);
      }
      return hout;
   }

   /**
    * Issues a command to the remote side, and gets a input stream for any data that has been
    * gathered as a response from the server to the client.
    * This command is meant to be used to issue commands with headers, ie. POST, GET,
    * but may be used to issue commands of any type, like i.e. PUT.
    * <p>
    * 1)  If the command is not null, command(str) is called.<br>
    * 2)  Any headers that are found in the reqHm are added to this connection.<br>
    * 3)  The <return> character is sent to signal end of command.<br>
    * 4)  a  readable input stream is returned to the caller.
    * @param cmd The command to send to the server
    * @return InputStream The Input stream supplied by the client
    *
    * @see #command(String str)
    */
   public InputStream issueCommand(String cmd) throws IOException {
      // With no command, the response still to come on the control connection is read.
      InputStream is = cin;

      try {
         if (cmd != null) {
            // The request line is written exactly as given and nothing appends a line end. cmd
            // must therefore carry its own "\r\n".
            command(cmd, false);

            // A Content-length added below is for this request alone: it is taken out once sent.
            int held = (reqHm == null) ? 0 : reqHm.count();
            if (hout != null) {
               // The length is the size of the buffered body, e.g. 12 bytes written gives "12". A
               // Content-length the caller already set is kept.
               if (reqHm == null) {
                  reqHm = new HeaderManager();
               }
               reqHm.setIfNotSet("Content-length", Integer.toString(hout.baos.size()));
            }
            else if (reqHm != null && cmd.startsWith("POST")) {
               // we have a post without Content-length specified, just in case
               reqHm.setIfNotSet("Content-length", "0");
            }

            if (reqHm != null) {
               // Each header goes out as one "key: value\r\n" line, in index order.
               for(int i = 0; i < reqHm.count(); ++i) {
                  command(reqHm.getKey(i) + ": " + reqHm.get(i) + "\r\n", false);
               }
               if (reqHm.count() > held) {
                  reqHm.remove(held);
               }
            }
            // write newline to signal end of request
            is = command("\r\n");

            // The body may only follow the blank line that ends the headers. hout is closed once
            // its bytes are written, and the next body needs a new one from getOutputStream.
            if (hout != null) {
               hout.baos.writeTo(cout);
               hout.close();
               hout = null;
            }
         }

         // check for valid HTTP/1.x response before continuing
         BufferedInputStream bis = new BufferedInputStream(is);
         // The pushback capacity of 7 equals the length of HTTP1_STRING, so every peeked byte can
         // be put back.
         PushbackInputStream pbInputStream = new PushbackInputStream(bis, 7);

         byte[] buf = new byte[7];
         // One read may return fewer than 7 bytes even when more are on the way, so a reply that
         // starts as "HTTP/1." does is read on until all 7 are in.
         int read_ok = pbInputStream.read(buf);
         while (read_ok > 0 && read_ok < 7 &&
                ArrayUtils.arrayComp(buf, 0, HTTP1_STRING, 0, read_ok)) {
            int more = pbInputStream.read(buf, read_ok, 7 - read_ok);
            if (more == -1) break;
            read_ok += more;
         }

         // -1 here means the stream ended before a single byte arrived.
         if (read_ok == -1) {
            // assume server has closed connection
            try { 
               pbInputStream.close(); 
            }
            catch (IOException e) {}
            throw new IOException("Error: HTTP socket has closed");
         }

         // The peeked bytes are put back so the returned stream still starts at the status line.
         pbInputStream.unread(buf, 0, read_ok);
         
         // sanity check - check that the first 7 bytes are "HTTP/1."
         boolean valid_start = false;
         if (read_ok == 7) {
            if (ArrayUtils.arrayComp(buf, 0, HTTP1_STRING, 0, 7)) {
               valid_start = true;
            }
         }
         
         // A reply that does not start with "HTTP/1." is returned raw, and hm is left untouched.
         if (valid_start == false) {
            // if not a valid start, return input stream of received data as is
            return pbInputStream;
         }
         
         int colonIndex = -1;
         boolean empty = false;
         StringBuffer sb = new StringBuffer();

         // read header lines until an empty line is found
         do {
            // Per-line state is reset at the start of every header line.
            colonIndex = -1;
            empty = false;
            sb.setLength(0);
                                              
            // Reading one byte at a time consumes nothing past the blank line. The body is left in
            // the stream for the caller.
            int ch = pbInputStream.read();
            int cnt = 0;
            while (true) {
               if (ch != -1) {
                  if (ch == '\n') {
                     break;
                  }
                  else {
                     // Only the first colon splits the line. "Host: a:8080" gives key "Host" and
                     // value "a:8080".
                     if (ch == ':' && colonIndex == -1) colonIndex = cnt;
                     cnt++;
                     sb.append((char) ch);
                  }
               }
               else {
                  // If the stream ends in the middle of a header line, the reply is rejected. The
                  // catch below then closes the control socket.
                  throw new IOException("Bad HTTP Response");
               }
               ch = pbInputStream.read();
            }

            // trim() removes the '\n' appended here and any '\r' before it. A bare "\r\n" line
            // therefore becomes "", which ends the headers.
            sb.append((char) ch);
            String header_str = sb.toString().trim();
            if (header_str.equals("")) empty = true;
            else {
               // A line with no colon, such as "HTTP/1.1 200 OK", is stored with a null key.
               if (colonIndex < 0) {
                  // line without a key, ie the status line
                  hm.add(null, header_str);
               }
               else {
                  String key = header_str.substring(0, colonIndex);
                  String value = header_str.substring(colonIndex+1).trim();
                  hm.add(key, value);
               }
            }
         } while (!empty);
         // The stream is now positioned at the first body byte.
         return pbInputStream;
      }
      catch (IOException e) {
         // Any I/O failure closes the control socket. reConnect must succeed before another
         // command can be sent.
         control.close();
         throw e;
      }
   }

   /**
    * Creates a new cin and cout InputStreams and OutputStreams respectfully.
    * This essentially creates the client again.
    * @return boolean returns true if the client is successfully connected again.
    */
   public boolean reConnect() {
      try {
         // The timeout is read before closing so the new socket gets the same value.
         int i_timeout = control.getSoTimeout();
         cin.close();
         cout.close();
         control.close();
         // The socket reconnects to the server and port saved by the constructor.
         control = new Socket(controlServer, controlPort);
         control.setSoTimeout(i_timeout);
         cin  = new BufferedInputStream(control.getInputStream());
         cout = new DataOutputStream(control.getOutputStream());
         return true;
      }
      catch (IOException e) {
         // On failure the old streams may already be closed, and cin and cout still refer to them.
         return false;
      }
   }

   /**
    * Sets the request HeaderManager for the Client.
    * @param hm a HeaderManager with the required headers.
    */
   public void setRequestHeaderManager(HeaderManager hm) {
      // A null manager is allowed. issueCommand then sends no headers but the Content-length
      // of a body written to getOutputStream.
      this.reqHm = hm;
   }

}
