package com.fenlavan.system;

/**
 * Helpers for byte arrays.
 */
public class ArrayUtils
{
   /**
    * Compares two ranges of bytes.
    *
    * @param a       the first array
    * @param aOffset where the range starts in a
    * @param b       the second array
    * @param bOffset where the range starts in b
    * @param length  number of bytes to compare
    * @return true if the two ranges hold the same bytes
    */
   public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int length)
   {
      for (int i = 0; i < length; i++)
      {
         if (a[aOffset + i] != b[bOffset + i])
            return false;
      }
      return true;
   }
}
