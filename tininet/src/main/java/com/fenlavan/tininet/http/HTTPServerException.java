package com.fenlavan.tininet.http;

/**
 * Thrown when the HTTP server cannot go on: a socket, the log file or a request failed.
 * Unchecked, since it also leaves the worker threads' run and the setters.
 */
public class HTTPServerException extends RuntimeException
{
    public HTTPServerException( String message )
    {
        super( message );
    }
}
