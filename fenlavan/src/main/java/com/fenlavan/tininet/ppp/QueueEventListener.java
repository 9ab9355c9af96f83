package com.fenlavan.tininet.ppp;

/**
 * Receives the events of a Queue.
 *
 * @see com.fenlavan.tininet.ppp.Queue
 */
public interface QueueEventListener
{
   /**
    * Called on the queue's thread, one event at a time.
    *
    * @param e the event that a protocol layer queued
    */
   void QueueEvent(ProtocolEvent e);
}
