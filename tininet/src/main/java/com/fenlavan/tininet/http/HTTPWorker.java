/*
 * Handles one accepted client connection from start to finish. run calls processRequest, which
 * opens the socket streams and has readRequest poll and gather the request into a per-connection
 * buffer. It then sends GET to processGetRequest and POST to processPostRequest. Both resolve the
 * URI against the server's HTTP root and check that the file exists, lies inside the root and is
 * readable; they then either stream the file after a header from encodeBody or write an error page
 * from processError. readRequest fills the instance fields and the later steps read them, so each
 * worker is built for a single socket.
 */
package com.fenlavan.tininet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTTP worker class to handle one socket connection
 */
class HTTPWorker implements Runnable
{

	/**
	 * Takes the accepted socket, the owning server (used for settings and logging) and the lock
	 * passed to serviceRequests. The buffer sizes are fixed here from buffSize, so a later
	 * setBufferSize affects only workers created afterwards.
	 */
	HTTPWorker(Socket socket, HTTPServer httpServer, Object lock)
	{
		this.socket = socket;
		this.httpServer = httpServer;
		this.lock = lock;
                buffer_size = this.httpServer.buffSize;  // defaults to 1000
                // allocate the buffer once
                buffer = new byte[buffer_size];
                // room for the error page of any path that fits in the request
                errorBuffer = new byte[512 + buffer_size];
	}

	/**
	 * Builds the status line and headers in the 384-byte mimeHeaderBuffer and returns a copy
	 * trimmed to the exact header length. Example: 200, "OK", "text/html", 12 gives "HTTP/1.0 200
	 * OK\r\n", then the fixed Date/Server/Content-type prefix, then "text/html\r\n",
	 * "Content-length: 12\r\n" and a blank line. The message and content type must fit the
	 * remaining space.
	 */
	byte [] encodeBody(int code, String message, String contentType,int contentLength)
	{
		System.arraycopy(HTTPServer.httpVersion, 0, mimeHeaderBuffer, 0, HTTPServer.httpVersion.length);
		int position = HTTPServer.httpVersion.length;
		insertStatusCode(code, mimeHeaderBuffer, position);
		// insertStatusCode always writes three digits and returns nothing, so the position is
		// advanced by hand.
		position += 3;
		mimeHeaderBuffer[position++] = ' ';

		byte[] bytes = message.getBytes();
		System.arraycopy(bytes, 0, mimeHeaderBuffer, position, bytes.length);
		position += bytes.length;
		mimeHeaderBuffer[position++] = '\r';
		mimeHeaderBuffer[position++] = '\n';

		System.arraycopy(HTTPServer.dateEtc, 0, mimeHeaderBuffer, position, HTTPServer.dateEtc.length);
		position += HTTPServer.dateEtc.length;

		bytes = contentType.getBytes();
		System.arraycopy(bytes, 0, mimeHeaderBuffer, position, bytes.length);
		position += bytes.length;
		mimeHeaderBuffer[position++] = '\r';
		mimeHeaderBuffer[position++] = '\n';

		// A length of zero or less leaves out the Content-length line; processError passes 0, and
		// an empty file also gets no length line.
		if(contentLength > 0)
		{
			System.arraycopy(HTTPServer.contentLength, 0, mimeHeaderBuffer, position, HTTPServer.contentLength.length);
			position += HTTPServer.contentLength.length;
			position += insertInteger(contentLength, mimeHeaderBuffer, position);
			mimeHeaderBuffer[position++] = '\r';
			mimeHeaderBuffer[position++] = '\n';
		}

		// This bare CRLF ends the header block; the caller writes the body separately.
		mimeHeaderBuffer[position++] = '\r';
		mimeHeaderBuffer[position++] = '\n';

		byte [] header = new byte[position];
		System.arraycopy(mimeHeaderBuffer, 0, header, 0, position);

		return header;
	}

	byte [] encodeContentType(String contentType,int contentLength)
	{
		return encodeBody(HTTPServer.HTTP_OK,"OK",contentType, contentLength);
	}

	/**
	 * Searches a lowercased copy so the header name matches in any case. Returns -1 when the
	 * header is absent or its line has no CRLF yet, so readRequest retries on its next round. It
	 * also clears postContent. Example: "Content-Length: 11\r\n" yields "11" and returns 11. A
	 * value that is not a plain integer makes parseInt throw NumberFormatException.
	 */
	private int getContentLength()
	{
		int start_index, end_index;

		start_index = request.toLowerCase().indexOf( HTTPServer.FIELD_CONTENT_LENGTH.toLowerCase() );
		postContent = null;

		if (start_index == -1)
				return -1;

		end_index = request.indexOf( HTTPServer.CRLF, start_index );
		if (end_index == -1)   // the line is not all here yet
				return -1;

		String contentLength_string =
				request.substring(
						start_index + HTTPServer.FIELD_CONTENT_LENGTH.length(), end_index);

		// check to make sure we found something
		if ( contentLength_string != null &&
					contentLength_string.length() != 0) {
			return Integer.parseInt( contentLength_string );
		}
		else {
			return -1;
		}
	}


	/**
	 * Returns the text between "Content-Type: " and the next CRLF. readRequest calls this only
	 * after the blank line that ends the head has arrived.
	 */
	private String getContentType()
	{
		int start_index, end_index;

		start_index = request.toLowerCase().indexOf( HTTPServer.FIELD_CONTENT_TYPE.toLowerCase() );

		end_index = request.indexOf( HTTPServer.CRLF, start_index );

		return request.substring(
				start_index + HTTPServer.FIELD_CONTENT_TYPE.length(), end_index);
	}



	/**
	 * calculates a content type
	 * @returns MIME string for content type
	 */
	private static String getContentType(String file)
	{
		// The type depends only on the case-sensitive suffix, so "a.HTML" gets text/plain. ".bmp"
		// uses the static type that setBitmapMimeType can change.
		if( file.endsWith(".html") || file.endsWith(".htm"))
			return HTTPServer.MIME_TEXT_HTML;
		else if (file.endsWith(".class"))
			return HTTPServer.MIME_APP_OS;
		else if (file.endsWith(".gif"))
			return HTTPServer.MIME_IMAGE_GIF;
		else if (file.endsWith(".jpg") || file.endsWith(".jpeg"))
			return HTTPServer.MIME_IMAGE_JPG;
		else if (file.endsWith(".bmp"))
			return HTTPServer.MIME_IMAGE_BMP;
		else
			return HTTPServer.MIME_TEXT_PLAIN;

	}

	/**
	 * Writes value as decimal ASCII at position and returns the number of bytes written, counting
	 * a leading minus. It divides by powers of ten from 10^9 down. The ignoring flag skips leading
	 * zeros until the first nonzero digit and keeps zeros after it. Example: 1052 skips 10^9
	 * through 10^4, writes 1,0,5,2 and returns 4.
	 */
	private static int insertInteger(int value, byte [] buffer, int position)
	{
		int size = 0;
		int denominator = 1000000000;
		int ignoring = 0;

		// Zero needs its own case because the leading-zero skip would otherwise write nothing.
		if(value == 0)
		{
			buffer[position++] = '0';
			return 1;
		}

		if(value < 0)
		{
			buffer[position++] = '-';
			value = -value;
			++size;
		}

		while(denominator > 0)
		{
			if(ignoring != 0 || value >= denominator)
			{
				ignoring = 1;
				int digit = value / denominator;
				value -= (digit * denominator);

				buffer[position++] = (byte)('0' + digit);
				++size;
			}

			denominator /= 10;
		}

		return size;
	}


	/**
	 * Assumes a code from 100 to 999. Example: 404 gives hundreds 4, rest 4, tens 0 and a last
	 * digit of 4.
	 */
	private static void insertStatusCode(int code, byte [] buffer, int position)
	{
		int hundreds = code / 100;
		buffer[position++] = (byte)('0' + hundreds);
		int rest = code - hundreds * 100;
		int tens = rest / 10;
		buffer[position++] = (byte)('0' + tens);
		buffer[position] = (byte)('0' + rest - tens * 10);
	}

	/**
	 * Splits a form body on '&' and URL-decodes each field and value. A new PostElement is made
	 * after each add so that every vector entry is a separate object. Example: "a=1&b=&c" gives
	 * (a,1), (b,"") and (c,""). StringTokenizer drops the empty tokens that "&&" would produce.
	 */
	private Vector parseContent(String content)
	{
		Vector vector = new Vector();
		PostElement pair = new PostElement();
		StringTokenizer tokenizer = new StringTokenizer(content,"&");
		while(tokenizer.hasMoreTokens()){
			// split at the first '=', so that a blank value keeps its field
			String token = tokenizer.nextToken();
			int equals = token.indexOf('=');
			pair.field = urlDecode(equals < 0 ? token : token.substring(0, equals));
			pair.value = urlDecode(equals < 0 ? "" : token.substring(equals + 1));
			vector.addElement(pair);
			pair = new PostElement();
		}

		return vector;
	}

	/**
	 * Cuts the URI at its first '?': the query text goes to requestParameters and the path stays
	 * in requestURI. Example: "/x.html?q=1" becomes "/x.html" and "q=1"; a trailing '?' with
	 * nothing after it leaves requestParameters null.
	 */
	private void processCommandLine()
	{
		int question_index = requestURI.indexOf('?');
		if (question_index > -1) {
			requestParameters = requestURI.substring(question_index + 1);
			if (requestParameters != null && requestParameters.length() == 0) {
				requestParameters = null;
			}
			requestURI = requestURI.substring(0, question_index);
		}
	}

	/**
	 * Builds an HTML error body in errorBuffer, puts a header without Content-length from
	 * encodeBody in front of it, and logs the message as a line. Example: 404 with URI "a.htm"
	 * gives "<body>\r\n<h1>404 Not Found</h1>\r\nError, file not found:a.htm\r\n</body>\r\n".
	 * errorBuffer has 512 bytes more than the request buffer, so the echoed URI, which came from
	 * that buffer, fits.
	 */
	private byte [] processError(int code)
		throws HTTPServerException
	{
		System.arraycopy(HTTPServer.errorBufferPrefix, 0, errorBuffer, 0, HTTPServer.errorBufferPrefix.length);
		int position = HTTPServer.errorBufferPrefix.length;
		insertStatusCode(code, errorBuffer, position);
		position += 3;
		errorBuffer[position++] = ' ';


		String message;
		switch(code)
		{
			case HTTPServer.HTTP_BAD_REQUEST: message = "Bad Request";
				break;

			case HTTPServer.HTTP_UNAUTHORIZED: message = "Unathorized";
				break;

			case HTTPServer.HTTP_FORBIDDEN: message = "Forbidden";
				break;

			case HTTPServer.HTTP_NOT_FOUND: message = "Not Found";
				break;
			// Codes with no case here, such as 413 or 415, get the generic text.
			default: message = "Unknown Error";
		}
		httpServer.logMessage(message, true);

		byte [] bytes = message.getBytes();
		System.arraycopy(bytes, 0, errorBuffer, position, bytes.length);
		position += bytes.length;
		System.arraycopy(HTTPServer.h1_CRLF, 0, errorBuffer, position, HTTPServer.h1_CRLF.length);
		position += HTTPServer.h1_CRLF.length;

		if(requestURI != null)
		{
			System.arraycopy(HTTPServer.notFound, 0, errorBuffer, position, HTTPServer.notFound.length);
			position += HTTPServer.notFound.length;
			bytes = requestURI.getBytes();
			System.arraycopy(bytes, 0, errorBuffer, position, bytes.length);
			position += bytes.length;
			errorBuffer[position++] = '\r';
			errorBuffer[position++] = '\n';
		}
		System.arraycopy(HTTPServer.body_CRLF, 0, errorBuffer, position, HTTPServer.body_CRLF.length);
		position += HTTPServer.body_CRLF.length;

		bytes = encodeBody(code, message, HTTPServer.MIME_TEXT_HTML, 0);
		byte [] result = new byte[position + bytes.length];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		System.arraycopy(errorBuffer, 0, result, bytes.length, position);

		return result;
	}

	/**
	 * Opens the HTTP root joined to the stripped URI, so "docs/a.gif" under root "/webroot/"
	 * becomes "/webroot/docs/a.gif". The checks run in order: existence (404), containment in the
	 * root (403), readability (403). Any IOException, including one raised while sending an error
	 * page, is rethrown as HTTPServerException.
	 */
	private int processGetRequest()
		throws HTTPServerException
	{
		String file = httpServer.getHTTPRoot() + requestURI;

		try {
			// log a GET
			httpServer.logMessage(clientAddress);
			httpServer.logMessage(", GET, ");
			httpServer.logMessage(requestURI, true);


			File f = new File(file);

			if( !f.exists() )
			{
				httpServer.logMessage(file);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_NOT_FOUND));
				return HTTPServer.HTTP_NOT_FOUND;
			}


			//make sure the file is actually within our document tree
			if ( !isInsideRoot( f ) )
			{
				httpServer.logMessage(file);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
				return HTTPServer.HTTP_FORBIDDEN;
			}

			if( !f.canRead() ) // cannot read access
			{
				httpServer.logMessage(file);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
				return HTTPServer.HTTP_FORBIDDEN;
			}


			FileInputStream fileInputStream = new java.io.FileInputStream( f );
			try {
				// On a freshly opened FileInputStream, available() is used as the Content-length.
				int contentLength =  fileInputStream.available();
				byte [] header = encodeContentType(getContentType(file), contentLength);

				socketOutputStream.write(header);

				// While it holds the lock, no other worker given the same lock object can send
				// file data; the header above is written outside the lock. Each read is capped at
				// MAX_SEND, which fits because buffer holds at least 1000 bytes.
				synchronized( lock ) {

					while (true) {
						int bytesRead = fileInputStream.read(buffer, 0, MAX_SEND);
							  if( bytesRead < 0) break;
								socketOutputStream.write(buffer, 0, bytesRead);
					}
				}
			}
			finally {
				// Closing in finally keeps a failed socket write from leaving the file open.
				fileInputStream.close();
			}
			return HTTPServer.HTTP_OK;
		}
		catch (IOException ioe) {
			throw new HTTPServerException("Socket failure");
		}
	}


	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. Appending a separator to the root stops a sibling such as "/webroot2/x" from matching
	 * "/webroot".
	 */
	private boolean isInsideRoot(File f)
		throws IOException
	{
		String root = new File(httpServer.getHTTPRoot()).getCanonicalPath();
		if (!root.endsWith(File.separator))
			root += File.separator;
		return f.getCanonicalPath().startsWith(root);
	}

	/**
	 * Maps URI "form" to the root plus "form.html" and runs the same three checks as GET, except
	 * that an unreadable page answers 401. It then decodes the body and passes the pairs to a
	 * PostScript class named by the URI string. The page is sent afterwards whether or not that
	 * handler step succeeded.
	 */
	private int processPostRequest()
		throws HTTPServerException
	{
		String requestFile = requestURI;
		String postedFile =
			httpServer.getHTTPRoot() + requestURI + ".html";

		try {
			// log a POST
			httpServer.logMessage(clientAddress);
			httpServer.logMessage(", POST, ");
			httpServer.logMessage(requestURI, true);


			File responseFile = new File(postedFile);

			if( !responseFile.exists() ) // file not found
			{ // send a 404
				httpServer.logMessage(postedFile);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_NOT_FOUND));
				return HTTPServer.HTTP_NOT_FOUND;
			}
			else if ( !isInsideRoot( responseFile ) ) // outside our document tree
			{
				httpServer.logMessage(postedFile);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
				return HTTPServer.HTTP_FORBIDDEN;
			}
			else if( !responseFile.canRead() ) // cannot read access
			{ // send a 401, unauthorized
				httpServer.logMessage(postedFile);
				httpServer.logMessage(" ");
				socketOutputStream.write(processError(HTTPServer.HTTP_UNAUTHORIZED));
				return HTTPServer.HTTP_UNAUTHORIZED;
			}

			// if we get to here it's a bonafied post request.
			Vector data = parseContent( postContent );

			// Check to see if request has a custom class to handle cases / calculations
			// associated with it - in any case the associated html page is sent afterwards
			try
			{
				// load the class if it exists
				Class argumentClass = Class.forName( requestFile);
				// instantiate an instance of this class - constructor should take no args
				PostScript postScript = (PostScript) argumentClass.newInstance();

				// Any Exception from loading, casting or running the handler, including a
				// ClassCastException for a class that is not a PostScript, is only logged.
				postScript.handlePost( data );
			}
			catch ( Exception ex )
			{
				httpServer.logMessage("Error! - Problem loading specified class for post: " + ex);
			}


			FileInputStream fileInputStream = new java.io.FileInputStream( responseFile );
			try {
				int contentLength =  fileInputStream.available();
				byte [] header = encodeContentType(getContentType(postedFile), contentLength);

				socketOutputStream.write(header);

				synchronized( lock ) {

					while (true) {
						int bytesRead = fileInputStream.read(buffer, 0, MAX_SEND);
							  if( bytesRead < 0) break;
								socketOutputStream.write(buffer, 0, bytesRead);
					}
				}
			}
			finally {
				fileInputStream.close();
			}
			return HTTPServer.HTTP_OK;
		}
		catch (IOException ioe) {
			throw new HTTPServerException("Socket failure.  Error: " + ioe);
		}
	}

	/**
	 * 500 serves as an "undecided" marker. readRequest replaces it with 413 or 415 when it rejects
	 * the request, and the handlers are called only while it is still 500. Methods other than GET
	 * or POST produce 415 only as the return value.
	 */
	private int processRequest()
	throws HTTPServerException
	{
		responseMess = HTTPServer.HTTP_SERVER_ERROR;

		try {
			socketOutputStream = socket.getOutputStream();
			socketInputStream = socket.getInputStream();
			clientAddress = socket.getInetAddress();
			if ( readRequest() == null ) {
			}
			else if (responseMess == HTTPServer.HTTP_SERVER_ERROR )
			{
				switch( requestMethod )
				{
					case HTTPServer.GET:
						responseMess = processGetRequest();
						break;
					case HTTPServer.POST:
						responseMess = processPostRequest();
						break;
					default:
						responseMess = HTTPServer.HTTP_UNSUPPORTED_TYPE;
						break;
				}
			}
			socketInputStream.close();
			socketOutputStream.close();
			// GC termination hack
                        System.gc();
		} // end of try for readRequest()
		catch (IOException ioe) {
			throw new HTTPServerException("Socket failure");
		}
		return responseMess;
	} //end processRequest()

	/**
	 * Polls available() instead of blocking on read, sleeping 10 ms after each empty poll. After
	 * more than 200 empty polls in total (about two seconds) it throws "Incomplete request"; the
	 * count is never reset when data arrives. The first byte selects GET ('g'/'G') or POST
	 * ('p'/'P'). A GET is complete when the received bytes end with a blank line. A POST is
	 * complete when the body after the blank line is exactly Content-Length long. Rejected
	 * requests set responseMess and return "-1".
	 */
	private String readRequest()
		throws HTTPServerException
	{
		int waitingAvailableTime = 0;
		int total = 0;
		int length = 0;
                int expected_content_length = -1;
		boolean readingDone = false;
		boolean postRequest = false, getRequest = false;

		try
		{
		for (;;)
		{
			length = socketInputStream.available();

			if (length == 0)
			{
				if (++waitingAvailableTime > 200)
				{
					throw new HTTPServerException("Incomplete request");
				}

				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException ie)
				{
				}
			}
			else
			{
                            // Data that would overflow the buffer marks the request 413; the bytes
                            // now available are skipped and "-1" is returned.
                            if( buffer.length - total < length )  // HTTP request too large for buffer
                            { responseMess = HTTPServer.HTTP_ENTITY_TOO_LARGE;
                            // skip all the chars thus ending the connection
                            socketInputStream.skip(length);
                            return "-1";
                            }

				socketInputStream.read(buffer, total, length);
				total += length;

				if(getRequest == false && postRequest == false)
				{  // first time through!
				  if (buffer[0] == 'g' || buffer[0] == 'G')
					{ //got GET statement
					   getRequest = true;
     				}
                                        else if (buffer[0] == 'p' || buffer[0] == 'P')
					{ //got POST statement
					   postRequest = true;
					}
				}

				// method processing
				if ( getRequest) //got a GET request
				{
					// see with end-of-request character has been identified
					if( total >= 4 && buffer[total - 4] == '\r' &&
						buffer[total - 3] == '\n' &&
						buffer[total - 2] == '\r' &&
						buffer[total - 1] == '\n')
					{
						readingDone = true;
					}
				}  // end of getRequest processing

				else if ( postRequest) //got a POST request
				{
					// The whole buffer is turned into a string again each round, because the head
					// and body may arrive in several pieces.
					request = new String(buffer, 0, total);

                                        // first time through - read the content length of the request
					if ( expected_content_length == -1 ) {
							// The lookup repeats on later rounds while getContentLength keeps
							// returning -1.
							expected_content_length = getContentLength(); // set the content-length
					}

					try {
						int index;
						index = request.indexOf("\r\n\r\n");   // look for end of head
						if ( index == -1 ) continue;   // the head is not all here yet
						postContent = request.substring(index+4);  // skip head
					    // make sure this IS a urlencoded form post
						if ( !getContentType().equals("application/x-www-form-urlencoded") )
						{   // clean exit
							// Only url-encoded form bodies are accepted; any other type stops
							// reading with 415.
							responseMess = HTTPServer.HTTP_UNSUPPORTED_TYPE;
							return "-1";
						}
						// remove fields as long a CR or LF is the last character...
						while ( postContent.charAt(postContent.length()-1)=='\n' |
										postContent.charAt(postContent.length()-1)=='\r'
										&& postContent.length() > 0 )
							postContent = postContent.substring(0, postContent.length()-1);
					}
					catch (Exception e)  // request String IndexOutOfBounds or substring failure if does not have length
					{
						// Failures here, such as charAt on an empty body, are only logged, and
						// polling continues.
						httpServer.logMessage("NON FATAL ERROR:::::::: NO CONTENT THIS TIME.");
					}

					if ( postContent == null ) continue; // haven't gotten our complete request yet

					// Example: with "Content-Length: 7" and body "a=1&b=2" the lengths match and
					// reading ends. A shorter body keeps the loop polling and logs the mismatch
					// each round.
					readingDone = (	expected_content_length == postContent.length() );

					// double check the expected_content_length is the same as the length of the
				    // postContent String
					if ( readingDone == false ) {
						httpServer.logMessage("The content length NOT the same as specified. Spec: " + expected_content_length + " Actual: " + postContent.length());
					}
				}

				if( readingDone )
				{
					request = new String(buffer, 0, total);

			        if(request.regionMatches(true, 0, "get ", 0, "get ".length()))
			        {
			            requestMethod = HTTPServer.GET;
			            // total now marks where the URI starts, just after "GET " or "POST ".
			            total = "get ".length();
					}
			        else if(request.regionMatches(true, 0, "post ", 0, "post ".length()))
			        {
						requestMethod = HTTPServer.POST;
						total = "post ".length();
					} else {
			            requestMethod = HTTPServer.UNSUPPORTED;
		    	        throw new HTTPServerException("Unsupported request");
		    	    }

		            // The URI runs up to the next space. Example: "GET /a/ HTTP/1.0" gives "/a/",
		            // which becomes "/a/index.html" with the default index page, then
		            // "a/index.html" once the slash is stripped.
		            requestURI = request.substring(total, request.indexOf(' ',total));
				processCommandLine();  // parse command line parameters here, if there are any.

					if(requestURI.endsWith("/"))
					{
						requestURI += httpServer.getIndexPage();
					}
					// strip the leading slash, the URI is used relative to the root
					// and as a class name for POST handlers
                                if ( requestURI.charAt(0) == '/' )
					requestURI = requestURI.substring(1);
					break;
				}
		    }
		} // end of infinite for () loop
	    } // end of try

		catch (IOException ioe) {
			throw new HTTPServerException("Socket failure");
		}

		return request;
	}

	/**
	 * Started on its own thread by HTTPServer.serviceRequests. Any failure is rethrown as
	 * HTTPServerException, which must be unchecked because run declares no exceptions, and it ends
	 * only this thread. The socket is closed in finally in every case.
	 */
	public void run()
	{
	      request = null; // clear any previous request
		try
		{
			processRequest();
		}
		catch (Throwable t)
		{
			throw new HTTPServerException( "ServerSocket accept failure: " + t.toString());
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Throwable t) {}
		}
	} //run()

	/**
	 * Turns '+' into a space and each %XY into one byte, so the output is two bytes shorter per
	 * '%'. Hex letters are above '@' and are lowered by 7 so that their low nibble gives 10 to 15.
	 * Example: "%3D" gives 3<<4 = 48, then 'D' minus 7 has low nibble 13, so the byte is 61, which
	 * is '='.
	 */
	private String urlDecode(String source)
	{
		int intBuf = 0, length = 0, j = 0;
		byte[] buffer = source.getBytes();

		for (int i = 0; i < buffer.length; i++)
		{
			if ((0xFF & buffer[i]) == '%') length++;
		}

		byte[] buf2 = new byte[buffer.length - (length << 1)];

		for (int i = 0; i < buffer.length; i++)
		{
			if ((0xFF & buffer[i]) == '%')
			{
				if (buffer[++i] > (byte)'@') buffer[i] -= 7;
				intBuf = ((0xF & buffer[i]) << 0x4);

				if (buffer[++i] > (byte)'@') buffer[i] -= 7;
				buf2[j] = (byte)(intBuf += (0xF & buffer[i]));
			}
			else
			{
				if (buffer[i] == '+') buffer[i] = ' ';
				buf2[j] = buffer[i];
			}

			j++;
		}

		return (new String(buf2));
	}

	/**
	 * Largest number of bytes per file read; it must not exceed the buffer length.
	 */
	static final int MAX_SEND = 1000;

	Socket		socket;
	HTTPServer	httpServer;
	InetAddress clientAddress;
      /**
       * Workers that share this object send file bodies one at a time.
       */
      Object lock;


	OutputStream	socketOutputStream;
	InputStream		socketInputStream;

	private int				requestMethod;
	/**
	 * Set by readRequest; requestURI has its leading slash removed and the index page appended
	 * where needed.
	 */
	private String			requestURI, requestParameters, postContent;
	/**
	 * The status returned by processRequest, also read there to decide whether to call a handler.
	 */
	private int responseMess;

	private int buffer_size;
      // request buffer, allocated per connection
      byte[]           buffer;
      /**
       * Sized to hold the error markup plus a URI as long as the whole request buffer.
       */
      byte[]			errorBuffer;
 	byte[]			mimeHeaderBuffer = new byte[384];

      static byte [] crlf = {13, 10};
	String			request;
}
