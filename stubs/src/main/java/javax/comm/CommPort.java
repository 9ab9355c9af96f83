/*
 * Stand-in for the Java Communications API's CommPort, which no registry serves. It holds only
 * what the library calls; a board's implementation (or a test) subclasses it.
 */
package javax.comm;

/**
 * A communications port, known by its name.
 */
public abstract class CommPort
{
   /** The port's name, set by the subclass, such as "serial0". */
   protected String name;

   /**
    * @return the port's name
    */
   public String getName()
   {
      return name;
   }
}
