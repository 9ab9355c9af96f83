package com.fenlavan.protocol;

import java.util.Vector;

/**
 * Holds the headers of an HTTP request or response, in the order that they were added. A header
 * with a null key holds the status line. Header names compare without regard to case.
 */
public class HeaderManager
{
   private Vector keys = new Vector();
   private Vector values = new Vector();

   /**
    * Adds a header, even if one with the same key is already held.
    *
    * @param key   the header's name, or null for the status line
    * @param value the header's value
    */
   public void add(String key, String value)
   {
      keys.addElement(key);
      values.addElement(value);
   }

   /**
    * Adds a header unless one with the same key is already held.
    *
    * @param key   the header's name
    * @param value the header's value
    */
   public void setIfNotSet(String key, String value)
   {
      for (int i = 0; i < count(); i++)
      {
         if (key.equalsIgnoreCase(getKey(i)))
            return;
      }
      add(key, value);
   }

   /**
    * Removes a header.
    *
    * @param index the header's index, 0 to count() - 1
    */
   public void remove(int index)
   {
      keys.removeElementAt(index);
      values.removeElementAt(index);
   }

   /**
    * @return the number of headers held
    */
   public int count()
   {
      return keys.size();
   }

   /**
    * @param index the header's index, 0 to count() - 1
    * @return the header's name
    */
   public String getKey(int index)
   {
      return (String)keys.elementAt(index);
   }

   /**
    * @param index the header's index, 0 to count() - 1
    * @return the header's value
    */
   public String get(int index)
   {
      return (String)values.elementAt(index);
   }
}
