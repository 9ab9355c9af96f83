package com.fenlavan.tininet.ppp;

/**
 * Receives the timeouts of a Timer.
 *
 * @see com.fenlavan.tininet.ppp.Timer
 */
public interface TimerEventListener
{
   /**
    * Called on the timer's thread when the time given to Timer.addEventListener has passed.
    */
   void timeout();
}
