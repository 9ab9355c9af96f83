/*
 * Checks SPI against a slave that returns the previous transfer's bytes. Each transfer overwrites
 * the caller's buffer with what came back. In the mode set by the eight-argument constructor, the
 * count comes back in two-byte words. Bad ranges and clock delays throw.
 */
package com.fenlavan.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * SPI against the stand-in slave, a shift register that answers each transfer with the bytes of
 * the previous one.
 */
class SPITest
{
   @Test
   void transferIsFullDuplex()
   {
      SPI spi = new SPI();
      // The first transfer only primes the slave; its reply is not checked.
      spi.xmit(new byte[] { 1, 2, 3 }, 0, 3);
      byte[] second = { 4, 5, 6 };
      assertEquals(3, spi.xmit(second, 0, 3));
      // The buffer was overwritten in place, so it now holds the first transfer's bytes.
      assertArrayEquals(new byte[] { 1, 2, 3 }, second);
   }

   @Test
   void wordModeCountsWords()
   {
      SPI spi = new SPI(SPI.MAX_CLOCK_DELAY, true, false, true, true, true, true, true);
      // Offset 1 and length 4 send array bytes 1 to 4, so the next reply is 1, 2, 3, 4.
      spi.xmit(new byte[] { 0, 1, 2, 3, 4 }, 1, 4);
      byte[] second = new byte[4];
      // Four bytes in this mode are counted as 2.
      assertEquals(2, spi.xmit(second, 0, 4));
      assertArrayEquals(new byte[] { 1, 2, 3, 4 }, second);
      // An odd byte count cannot form whole words and is rejected.
      assertThrows(IllegalArgumentException.class, () -> spi.xmit(second, 0, 3));
   }

   @Test
   void badArguments()
   {
      SPI spi = new SPI();
      // Offset 2 plus length 3 runs past the end of a 4-byte array.
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> spi.xmit(new byte[4], 2, 3));
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> spi.xmit(new byte[4], -1, 1));
      assertThrows(IllegalArgumentException.class, () -> spi.setClockDelay(64));
   }
}
