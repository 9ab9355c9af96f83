/*
 * Implements Link over one PPP instance, so tests in another class loader can drive it through
 * that interface. The constructor registers this object as the PPP's single event listener and
 * records any throw on the PPP queue's thread. pppEvent feeds event codes into a queue, which
 * event() drains with a 20-second limit. serve, login and authenticate configure the PPP before up
 * or upDevice. finish stops the PPP and reports whether its threads ended without fault.
 */
package com.fenlavan.tininet.ppp;

import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;

/**
 * One end of a PPP link for the tests, loaded by Link.load: port 0 or 1 of the stand-in serial
 * cable, as a SerialPort named serial0 or serial1 that is also a PPPDevice.
 */
public class End extends SerialPort implements PPPDevice, PPPEventListener, Link
{
   private final PPP ppp = new PPP();
   private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
   private final int port;
   private Throwable queueFault;

   public End(int port) throws TooManyListenersException
   {
      this.port = port;
      // name is the SerialPort field that PPP.up reads; its last digit, 0 or 1, becomes the native
      // port number.
      name = "serial" + port;
      ppp.addEventListener(this);
      // A throw on the queue thread would otherwise go unseen; finish turns it into a false
      // result.
      ppp.queue.setUncaughtExceptionHandler((thread, fault) -> queueFault = fault);
   }

   public int getDeviceNumber()
   {
      return port;
   }

   public int getInputHandle()
   {
      return port;
   }

   public int getOutputHandle()
   {
      return port;
   }

   public void pppEvent(PPPEvent e)
   {
      events.add(e.event);
   }

   public void serve(boolean chap)
   {
      ppp.setAuthenticate(true, chap);
      ppp.setLocalAddress(new byte[] { (byte)192, 0, 2, 1 });
      ppp.setRemoteAddress(new byte[] { (byte)192, 0, 2, 2 });
   }

   public void authenticate(boolean server, boolean chap)
   {
      ppp.setAuthenticate(server, chap);
   }

   public void login(String user, String password)
   {
      ppp.setUsername(user);
      ppp.setPassword(password);
   }

   public void up()
   {
      // The casts pick the overload: up(SerialPort) parses the name here, and up(PPPDevice) takes
      // the device.
      ppp.up((SerialPort)this);
   }

   public void upDevice()
   {
      ppp.up((PPPDevice)this);
   }

   public int event() throws InterruptedException
   {
      Integer event = events.poll(20, TimeUnit.SECONDS);
      // 0 stands for "no event within 20 seconds", a code that no assertion expects.
      return event == null ? 0 : event;
   }

   public String addresses()
   {
      return dotted(ppp.getLocalAddress()) + " " + dotted(ppp.getRemoteAddress()) + " " +
             ppp.getPrimaryDNS() + " " + ppp.getSecondaryDNS();
   }

   private static String dotted(byte[] a)
   {
      // & 0xFF turns signed bytes into 0 to 255, so (byte)192 prints as 192.
      return (a[0] & 0xFF) + "." + (a[1] & 0xFF) + "." + (a[2] & 0xFF) + "." + (a[3] & 0xFF);
   }

   public void setDefaultInterface(boolean isDefault)
   {
      ppp.setDefaultInterface(isDefault);
   }

   public void addInterface(String name)
   {
      ppp.addInterface(name);
   }

   public void removeInterface(String name)
   {
      ppp.removeInterface(name);
   }

   public void close()
   {
      ppp.close();
   }

   public boolean finish() throws InterruptedException
   {
      // finish ends the read loop and freePort releases the port, so the next test finds the cable
      // free.
      ppp.finish();
      ppp.freePort();
      // The joins are bounded, so a stuck thread makes finish return false instead of hanging the
      // test.
      ppp.join(2000);
      ppp.queue.join(200);
      return !ppp.isAlive() && queueFault == null;
   }
}
