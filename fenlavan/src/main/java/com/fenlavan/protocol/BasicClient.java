package com.fenlavan.protocol;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * BasicClient provides a general purpose template for building a circuit-switched client,
 * in a command-response format.  Some protocol has been implemented when issuing 
 * commands to the remote host.  The clients that extend this class are usually command line.
 *
 * @see HTTPClient
 */
public class BasicClient {

   /**
    * Socket for the Control connection.
    */
   protected Socket control;

   /**
    * Socket for the Data connection.
    */
   protected Socket data;

   /**
    * The server that the Control connection is currently connected to.
    */
   protected String controlServer;

   /**
    * The server that the Data connection is currently connected to.
    */
   protected String dataServer;

   /**
    * The port that the Control connection is currently connected to.
    */
   protected int controlPort;

   /**
    * The port that the Data connection is currently connected to.
    */
   protected int dataPort;

   /**
    * Input stream for Control connection.
    */
   protected InputStream cin;

   /**
    * Output stream for Control connection.
    */
   protected OutputStream cout;

   /**
    * Input stream for Data connection.
    */
   protected InputStream din;

   /**
    * Output stream for Data connection.
    */
   protected OutputStream dout;
   
   /**
    * Default timout value to be used for newly a newly created client.
    */
   private static final int DEFAULT_SOCKET_TIMEOUT = 10000;
   

   /**
    * Constructs a BasicClient object.  The server and port given are that which the Control 
    * connection will connect to.  If the input steam did not open successfully, this 
    * object creation will throw an IOException.  Note that by default, the Control connection
    * timeout is set to DEFAULT_SOCKET_TIMEOUT.
    *
    * @param server the Server that the connection is connecting to.
    * @param port the Port that the connection is conecting to.
    * @exception IOException if either of the streams do not open successfully.
    */
   public BasicClient(String server, int port) throws IOException {
      // Every stream and socket field starts as null. dataPort starts at 20 until setupDataSocket
      // replaces it.
      control = null;
      data = null;
      dataPort = 20;             // default
      controlServer = null;
      dataServer = null;
      cin = null;
      cout = null;
      din = null;
      dout = null;

      // If the connect itself throws, nothing is open and the exception passes straight out. Only
      // failures after the connect reach the catch below.
      control = new Socket(server, port);
      try {
         // set socket timeout to default value
         control.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
         // cin is buffered. cout is a DataOutputStream so that command() can take its writeBytes
         // path.
         cin  = new BufferedInputStream(control.getInputStream());
         cout = new DataOutputStream(control.getOutputStream());
         // controlPort and controlServer are recorded only once both streams exist, and reConnect
         // reuses them.
         controlPort = port;
         controlServer = server;
      }
      catch (IOException e) {
         // The socket is closed so a failed construction leaves nothing open, and the original
         // exception is rethrown unchanged.
         control.close();
         throw e;
      }
   }

   /**
    * Sends a command via the Control connection argument string contains the 
    * command and params, for exampel "put index.html", passed to the 
    * command(String,boolean) method.
    *
    * @param str String containing the command to be sent to the remote side.
    *
    * @return InputStream the Socket's input stream containing the response.
    *
    * @exception IOException If there is an error on the I/O Socket.
    */
   public InputStream command(String str) throws IOException {
      // The default interprets the response. In this class the flag has no effect either way.
      return command(str, true);
   }

   /**
    * Sends a command via the Control connection the argument string contains the 
    * command and params, for exampel "put index.html".  The interpret param signals
    * the client to interpret the response string & its current status, ie get response code
    * and respond accordingly.
    *
    * @param str String containing the command to be sent to the remote side.
    * @param interpret Only used by extending classes.
    *
    * @return InputStream the Socket's input stream containing the response.
    *
    * @exception IOException If there is an error on the I/O Socket.
    */
   public InputStream command(String str, boolean interpret) throws IOException {
      // A null or empty command sends nothing and skips the flush. cin is still returned, so a
      // caller can read a pending response.
      if ((str != null) && (str.length() > 0)) {
         // writeBytes keeps only the low byte of each char, while getBytes uses the platform
         // charset. The two paths can therefore send different bytes for non-ASCII text.
         if (cout instanceof DataOutputStream) {
            ((DataOutputStream)cout).writeBytes(str);
         }
         else {
            cout.write(str.getBytes());
         }
         // The flush pushes the command out before the caller blocks reading the response.
         cout.flush();
      }
      return cin;
   }

   /**
    * Gets the current socket timeout.
    *
    * @return the timeout in milliseconds, 0 if no timeout set.
    * @see #setTimeout
    */
   public int getTimeout() {
      try {
         return control.getSoTimeout();
      }
      catch (SocketException e) {}
      // -1 means the timeout could not be read, which is distinct from 0 meaning no timeout.
      return -1;
   }

   /**
    * Reads the data socket's InputStream.  Waits if no data bytes are
    * available.  The data socket must be created for this to work.
    *
    * @return InputStream the data socket's input stream.
    *
    * @exception IOException If there is an error on the my Socket's input stream, or the 
    * data socket has not been created.
    *
    * @see setupDataSocket
    */
   protected InputStream readDataStream() throws IOException {
      // is the data socket created?
      if (data == null) {
         // data stays null until setupDataSocket has been called.
         throw new IOException("Data Socket not created!");
      }

      return din;
   }

   /**
    * Sets the connection's timeout value.  When the socket times out, another connect 
    * must be preformed before any more commands can be sent.  Timeout only applies
    * to the control socket.
    *
    * @param timeOut_ms the time out value in milliseconds.
    *
    * @see #getTimeout
    */
   public void setTimeout(int timeOut_ms) {
      try {
         // A failure is ignored and the previous timeout stays in force. Only the control socket
         // changes; an open data socket keeps the value it copied when it was created.
         control.setSoTimeout(timeOut_ms);
      }
      catch (SocketException e) {}
   }

   /**
    * Sets up a second connection to be used exclusively for data transfer.  This 
    * new server:port maybe the same as the Control connection, or may be a third
    * party connection.  If the input & outputs streams did not open successfully, 
    * this method will throw an IOException.  Note that the timeout value of this
    * socket will be the same as the Control socket.
    *
    * @param server the Server the new data connection will be connecting to.
    * @param port the Port the new data connection will be conecting to.
    * @exception IOException if either of the streams do not open successfully.
    */
   public void setupDataSocket(String server, int port) throws IOException {
      data = new Socket(server, port);
      try {
         // The data streams are used unbuffered, unlike cin.
         din  = data.getInputStream();
         dout = data.getOutputStream();
         dataPort = port;
         dataServer = server;
         // use the control socket's timeout
         data.setSoTimeout(control.getSoTimeout());
      }
      catch (IOException e) {
         data.close();
         throw e;
      }

   }

}
