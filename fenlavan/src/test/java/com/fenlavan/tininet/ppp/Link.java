package com.fenlavan.tininet.ppp;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests do with one end of a PPP link on the stand-in serial cable. Protocol keeps the
 * interface, timer and queue in static fields, so each end (an End) runs in a class loader of
 * its own, which shares only this interface with the test. Both parts' tests use it: an End
 * runs whichever PPP comes first on the class path.
 */
public interface Link
{
   /** Authenticates the peer with CHAP or PAP; this end is 192.0.2.1, the peer 192.0.2.2. */
   void serve(boolean chap);

   void login(String user, String password);

   /** PPP.setAuthenticate as it is. */
   void authenticate(boolean server, boolean chap);

   /** Brings the link up over a SerialPort named after the port, that is also a PPPDevice. */
   void up();

   /** Brings the link up over the PPPDevice (fenlavan's PPP only). */
   void upDevice();

   /** The next event that the listener hears, or 0 if none comes within 20 seconds. */
   int event() throws InterruptedException;

   /** Local, remote, primary and secondary DNS addresses (fenlavan's PPP only). */
   String addresses();

   /** fenlavan's PPP only. */
   void setDefaultInterface(boolean isDefault);

   void addInterface(String name);

   void removeInterface(String name);

   void close();

   /**
    * Finishes the PPP and frees its port; true if its read thread has ended and its queue's
    * thread did not fail.
    */
   boolean finish() throws InterruptedException;

   /** An End on the given port, in a class loader of its own. */
   static Link load(int port) throws Exception
   {
      List<URL> path = new ArrayList<>();
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
         path.add(new File(entry).toURI().toURL());
      ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]),
                                              ClassLoader.getPlatformClassLoader())
      {
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            return name.equals(Link.class.getName()) ? Link.class : super.loadClass(name, resolve);
         }
      };
      return (Link)loader.loadClass(Link.class.getPackageName() + ".End")
                         .getConstructor(int.class).newInstance(port);
   }
}
