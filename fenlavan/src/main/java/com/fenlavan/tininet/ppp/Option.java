package com.fenlavan.tininet.ppp;

import java.util.Vector;

/**
 * One configuration option of an LCP or NCP packet: a type, a length that counts the type and
 * length bytes too, and the data.
 */
public class Option
{
   /** The option's type. */
   int type;

   /** The option's length, data included. */
   int length;

   /** The option's data. */
   byte[] data;

   /**
    * @param type   the option's type
    * @param length the option's length: two more than the data's
    * @param data   the option's data
    */
   public Option(int type, int length, byte[] data)
   {
      this.type = type;
      this.length = length;
      this.data = data;
   }

   /**
    * Reads the options of a configure packet. They follow the protocol (2 bytes), code, id and
    * length (2 bytes) fields and end where the length field says; an option that does not fit
    * ends the list.
    *
    * @param p the packet, protocol field first
    * @return a Vector of Option
    */
   public static Vector getOptions(byte[] p)
   {
      Vector options = new Vector();
      int end = Math.min(p.length, 2 + (((p[4] & 0xFF) << 8) | (p[5] & 0xFF)));
      int i = 6;
      while (i + 2 <= end)
      {
         int length = p[i + 1] & 0xFF;
         if (length < 2 || i + length > end)
            break;
         byte[] data = new byte[length - 2];
         System.arraycopy(p, i + 2, data, 0, data.length);
         options.addElement(new Option(p[i] & 0xFF, length, data));
         i += length;
      }
      return options;
   }
}
