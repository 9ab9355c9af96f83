package com.fenlavan.tininet.http;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * simple http server.
 */

public class HTTPServer
{

    /** default constructor */
    public HTTPServer()
        throws HTTPServerException
    {
        this( DEFAULT_HTTP_PORT, false );
    }

    /** 
     * creates and HTTP Server listening on the specified port.
     */
    public HTTPServer( int port )
        throws HTTPServerException
    {
        this( port, false );
    }

    /**
     * creates and HTTP Server listening on the specified port, with logging
     * enabled or disabled.
     */
    public HTTPServer( int port, boolean enableLogging )
        throws HTTPServerException
    {
        setPortNumber(port);
        setLogging( enableLogging );
    }

    /**
     * returns the directory that the HTTP service is using as it's
     * root.  By default this is /webroot
     */
    public String getHTTPRoot() 
    {
        return httpRoot;
    }

    /**
     * gets the current HTTP service index page.  This defaults to 
     * index.html.
     */
    public String getIndexPage() 
    {
        return indexPage;
    }

    /**
     * returns the filename currently being used for logging.  This 
     * defaults to default.log
     */
    public String getLogFilename() 
    {
        return logFileName;
    }

    /**
     * whether logging is enabled.  Default is false
     */
    public boolean getLogging() 
    {
        return logEnabled;
    }

    /**
     * retrieves the current port number used by the HTTP service.
     * Default is port 80.
     */
    public int getPortNumber() 
    {
        return  httpPort;
    }

    /**
     * logs a message (without carraige return).
     * Does nothing if logging is disabled.
     */
    void logMessage( String message  )  
        throws HTTPServerException
    {
        if( logEnabled ) {    
            // only create logger if we actually need to log
            try {
                if( logFileWriter == null )
                    logFileWriter = 
                        new BufferedWriter(new FileWriter(logFileName, true));
                logFileWriter.write( message );
            }
            catch (IOException ioe) {
                throw new HTTPServerException( "Log file write failed");
            }
        }
    }

    /**
     * appends a message to the log file, followed by a line break and a
     * flush (if requested).  Does nothing if logging is disabled.
     */
    void logMessage( String message, boolean timeStampIt )  
        throws HTTPServerException
    {
        logMessage( message );

        if( logEnabled && timeStampIt ) {
            try {
                logFileWriter.newLine();
                logFileWriter.flush();
            }
            catch (IOException ioe) {
                throw new HTTPServerException( "Log file write failed");
            }
        }
    }

    /**
     * logs a message from an InetAddress (without carraige return).
     * Does nothing if logging is disabled.
     */
    void logMessage( InetAddress address ) 
        throws HTTPServerException
    {
      if( logEnabled && address != null )
        logMessage( address.getHostAddress() );
    }

    /**
     * accepts one HTTP request and hands it to a worker thread.
     * @return always 0.  An IO error on the server socket is thrown as an exception.
     */    
    public int serviceRequests() throws HTTPServerException
    {
        return serviceRequests( new Object() );        
    }
    
    /**
     * accepts one HTTP request and hands it to a worker thread (locks object during use).
     * @return always 0.  An IO error on the server socket is thrown as an exception.
     */    
    public int serviceRequests( Object serviceLock ) throws HTTPServerException
    {
        try {
            socket = httpServerSocket.accept();
            (new Thread(new HTTPWorker(socket, this, serviceLock) ) ).start();
        }
        catch ( IOException ioe ) {
            throw new HTTPServerException( "ServerSocket accept failure");
        }
        return 0;
    }

    // Change the MIME type for file extension ".bmp" in case server is used with a browser that wants
    // it otherwise.
    public static void setBitmapMimeType(String mimeType) {
        MIME_IMAGE_BMP = mimeType;
    }
    
    /**
     * sets the size of the buffer used for requests in bytes.
     * HTTP requests larger than the size will return 413 and fail.
     * You must have at least this much memory available to be allocate the
     * buffer - because buffers are allocated on a per connection basis
     * exceeding available memory in extreme situations could cause the 
     * device to fail.
     * 
     * The default size is 1000 bytes.
     * 
     * The allowed range is 1000 bytes as a minimum to 3000 bytes as a 
     * maximum.  Out of range values will be ignored.
     */
    public void setBufferSize( int sizeInBytes )
    {
        if ( sizeInBytes < 1000 || sizeInBytes > 3000 ) return;
        buffSize = sizeInBytes;
    }

    /**
     * sets the root URL directory for the service.  Default is /webroot.
     */
    public void setHTTPRoot( String root )
    {
        if (root.charAt( root.length()-1 ) != '/' ) {
            root = root + '/';
        }
        httpRoot = root;
    }

    /**
     * sets the filename for the 'index' page.  This page will be returned
     * if no filename is specified as for "http://host.example/".  Default is
     * index.html
     */
    public void setIndexPage( String index )
    {
        indexPage = index;
    }

    /**
     * sets the log file name.  The current log file is closed and, if logging
     * is enabled, further messages go to the new file.
     * @see setLogging
     */
    public void setLogFilename( String filename )
    {
        logFileName = filename;
        
        try {
            if ( logFileWriter != null  )
                logFileWriter.close();
        }
        catch ( Throwable ioe )
        {
        }   
        logFileWriter = null;
        
        if ( logEnabled ) {
            setLogging( false );
            setLogging( true );
        }   
    }

    /**
     * sets whether logging is enabled.  If previously disabled, logging is 
     * enabled to the current log filename.
     */
    public void setLogging( boolean shouldLog )  
        throws HTTPServerException
    {
        try {
            if ( logEnabled && !shouldLog && logFileWriter != null ) {
                logFileWriter.close();
                logFileWriter = null;
            }
        }
        catch ( java.io.IOException ioe ) {
            throw new HTTPServerException("Failed log file access");
        }
        logEnabled = shouldLog;
    }

    /**
     * sets the port number on which server listens.  Default is port 80.
     */
    public void setPortNumber( int number )
        throws HTTPServerException
    {
        httpPort = number;

        try {
            // if portnumber was already set, we must close old server socket
            if( httpServerSocket != null )
                httpServerSocket.close();
            httpServerSocket = new ServerSocket( httpPort );
        }
        catch (BindException be) {
            throw new HTTPServerException("Failed to bind on port "+httpPort);
        }
        catch (IOException ioe) {
            throw new HTTPServerException("Failed to create a ServerSocket");
        }
    }


    public final static int HTTP_OK              = 200,
                            HTTP_CREATED         = 201,
                            HTTP_BAD_REQUEST     = 400,
                            HTTP_UNAUTHORIZED    = 401,
                            HTTP_FORBIDDEN       = 403,
                            HTTP_NOT_FOUND       = 404,
                            HTTP_ENTITY_TOO_LARGE= 413,
                            HTTP_UNSUPPORTED_TYPE= 415,
                            HTTP_SERVER_ERROR    = 500,
                            HTTP_INTERNAL_ERROR  = 501;

    public int buffSize = 1000;


    public final static int TYPE_SIMPLE_REQUEST = 1,
                            TYPE_FULL_REQUEST   = 2,
                            TYPE_FULL_RESPONSE  = 3;

    public final static int DEFAULT_HTTP_PORT = 80,
    	                       UNSUPPORTED     = 0,
                             GET             = 1,
                             POST            = 2,
                             HEAD            = 3,
                             OPTIONS         = 4,
                             PUT             = 5,
                             DELETE          = 6,
                             TRACE           = 7;


    static final String DEFAULT_ROOT     = "/webroot/",
                        DEFAULT_PAGE     = "index.html",
                        DEFAULT_LOG_FILE = "/default.log",
                        VERSION          = "1.0",

    // required separator for all HTTP
                        CRLF  = "\r\n";

    // initialize MIME types
    final static String MIME_TEXT_PLAIN  = "text/plain",
                        MIME_TEXT_HTML   = "text/html",
                        MIME_IMAGE_GIF   = "image/gif",
                        MIME_IMAGE_JPG   = "image/jpeg",	
                        MIME_APP_OS      = "application/octet-stream";

    // The BMP mimetype is not standardized. The 3 most likely types are listed below 
    // (use the method setBitmapMimeType to select the one supported by your browser).
    // image/bmp is the one likely allocated by IANA (http://www.iana.org/assignments/media-types/image/index)
    // image/x-ms-bmp is commonly used to refer to the Windows BMP type
    // image/x-windows-bmp has been found to work in a few cases
    static String MIME_IMAGE_BMP = "image/bmp";

    // initialize HTTP fields
    final static String FIELD_USER_AGENT = "User-Agent: ",
    			                FIELD_HOST = "Host: ",
                        FIELD_PRAGMA = "Pragma: ",
                        FIELD_ACCEPT = "Accept: ",
    			                FIELD_ACCEPT_ENCODING = "Accept-Encoding: ",
    			                FIELD_ACCEPT_LANGUAGE = "Accept-Language: ",
    			                FIELD_ACCEPT_CHARSET = "Accept-Charset: ",
                        FIELD_CONTENT_LENGTH = "Content-Length: ",
                        FIELD_CONTENT_TYPE = "Content-Type: ";
    

    // initialize HTML body tags
    final static byte[] h1_CRLF    = "</h1>\r\n".getBytes(),
                        body_CRLF  = "</body>\r\n".getBytes(),
                        notFound   = "Error, file not found:".getBytes();

    final static byte[] httpVersion = "HTTP/1.0 ".getBytes(),
    	                  contentType = "Content-Type: ".getBytes(),
                        dateEtc = "Date: 00000000\r\nServer: Java/0.0\r\nContent-type: ".getBytes(),
                        contentLength = "Content-length: ".getBytes(),
                        errorBufferPrefix = "<body>\r\n<h1>".getBytes();

    private String httpRoot = DEFAULT_ROOT,
                   indexPage = DEFAULT_PAGE;

    private int httpPort;

    ServerSocket httpServerSocket;
    Socket socket;

    private boolean logEnabled;

    BufferedWriter logFileWriter;
    String logFileName  = DEFAULT_LOG_FILE;

}
