package com.fenlavan.system;

/**
 * Thrown by the native layer when an I/O address cannot be used.
 */
public class IllegalAddressException extends Exception
{
}
