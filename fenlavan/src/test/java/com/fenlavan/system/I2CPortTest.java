/*
 * Checks I2CPort against a 256-byte memory at slave address 0x50. A write's first byte sets the
 * memory pointer and the rest are stored from there. writeread sets the pointer and then reads,
 * and read goes on from the pointer. Any other address gives -1, and bad ranges or stretch values
 * throw.
 */
package com.fenlavan.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * I2CPort against the stand-in bus: a 256-byte memory at slave address 0x50.
 */
class I2CPortTest
{
   @Test
   void writeThenWriteReadTheSlave() throws Exception
   {
      I2CPort port = new I2CPort();
      port.setAddress((byte)0x50);
      // 0x10 is the pointer, so 'a', 'b' and 'c' land at 0x10 to 0x12; all four bytes sent are
      // counted.
      assertEquals(4, port.write(new byte[] { 0x10, 'a', 'b', 'c' }, 0, 4));
      byte[] read = new byte[3];
      assertEquals(3, port.writeread(new byte[] { 0x10 }, 0, 1, read, 0, 3));
      assertEquals("abc", new String(read));
   }

   @Test
   void mappedIOPortReadsOnFromThePointer() throws Exception
   {
      I2CPort port = new I2CPort(0x380000, (byte)1, 0x380000, (byte)2);
      port.setAddress((byte)0x50);
      port.setStretchCycles(I2CPort.STRETCH10);
      port.write(new byte[] { 0x20, 'x', 'y' }, 0, 3);
      // A one-byte write only moves the pointer back to 0x20, so the reads that follow start at
      // 'x'.
      port.write(new byte[] { 0x20 }, 0, 1);
      byte[] read = new byte[3];
      assertEquals(1, port.read(read, 1, 1));
      // The pointer advanced after the first read, so this one gives 'y'.
      assertEquals(1, port.read(read, 2, 1));
      assertEquals("xy", new String(read, 1, 2));
   }

   @Test
   void anotherSlaveDoesNotAcknowledge() throws Exception
   {
      I2CPort port = new I2CPort();
      port.setAddress((byte)0x51);
      // -1, not an exception, means no slave acknowledged.
      assertEquals(-1, port.write(new byte[] { 0 }, 0, 1));
      assertEquals(-1, port.read(new byte[1], 0, 1));
      assertEquals(-1, port.writeread(new byte[] { 0 }, 0, 1, new byte[1], 0, 1));
   }

   @Test
   void badArguments()
   {
      I2CPort port = new I2CPort();
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> port.read(new byte[2], 1, 2));
      assertThrows(ArrayIndexOutOfBoundsException.class, () -> port.write(new byte[2], -1, 1));
      assertThrows(ArrayIndexOutOfBoundsException.class,
                   () -> port.writeread(new byte[1], 0, 1, new byte[1], 0, 2));
      // 8 is outside the stretch values that setStretchCycles accepts.
      assertThrows(IllegalArgumentException.class, () -> port.setStretchCycles((byte)8));
   }
}
