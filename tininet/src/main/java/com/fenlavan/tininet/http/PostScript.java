package com.fenlavan.tininet.http;

import java.util.Vector;

/** 
 * a postscript is run for HTTP post requests to allow
 * the programmer to respond differently depending on the
 * posted data, or to process the post.
 */
public interface PostScript
{
	/** 
     * HTTP handler for POST's.
	 * @param arguments holds HTTP POST arguments.
	 */
	void handlePost( Vector arguments ) ;
}
