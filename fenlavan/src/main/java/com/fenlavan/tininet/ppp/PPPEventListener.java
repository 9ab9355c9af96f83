package com.fenlavan.tininet.ppp;

import java.util.EventListener;

/**
 * Hears the changes of a PPP link.
 *
 * @see PPP#addEventListener
 */
public interface PPPEventListener extends EventListener
{
   /**
    * @param e what happened to the link
    */
   void pppEvent(PPPEvent e);
}
