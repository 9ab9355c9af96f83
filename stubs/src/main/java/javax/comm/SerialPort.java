/*
 * Stand-in for the Java Communications API's SerialPort, which no registry serves. A board's
 * implementation (or a test) subclasses it.
 */
package javax.comm;

/**
 * An RS-232 communications port.
 */
public abstract class SerialPort extends CommPort
{
}
