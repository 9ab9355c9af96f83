package com.fenlavan.system;

/**
 * The I2CPort class is used to communicate with hardware that uses the
 * I2C protocol. The port is either supported by an I2C aware chip or
 * emulated using two pins of the I/O ports.
 */
public class I2CPort {
   /**
    * Indicates the library has been loaded.
    */
   private static boolean libLoaded=false;

   /**
    * Internal function code for write
    */
   private static final byte FUNC_WRITE=0x00;
   /**
    * Internal function code for read
    */
   private static final byte FUNC_READ=0x01;
   
   /**
    * Internal function code for extended read/write
    */
   private static final byte FUNC_WRITEREAD=0x02;

   /**
    * Internal I2C type code for default
    */
   private static final byte I2CDEFAULT=0x00;
   /**
    * Internal I2C type code for mapped I/O
    */
   private static final byte I2CMAPPEDIO=0x01;

   //Public Constants
   /**
    * Stretch setting for 0 clock pulses
    */
   public static final byte STRETCH0=0;
   /**
    * Stretch setting for 1 clock pulse
    */
   public static final byte STRETCH1=1;
   /**
    * Stretch setting for 2 clock pulses
    */
   public static final byte STRETCH2=2;
   /**
    * Stretch setting for 3 clock pulses
    */
   public static final byte STRETCH3=3;
   /**
    * Stretch setting for 7 clock pulses
    */
   public static final byte STRETCH7=4;
   /**
    * Stretch setting for 8 clock pulses
    */
   public static final byte STRETCH8=5;
   /**
    * Stretch setting for 9 clock pulses
    */
   public static final byte STRETCH9=6;
   /**
    * Stretch setting for 10 clock pulses
    */
   public static final byte STRETCH10=7;

   /**
    * Stretch setting used to support clock streatching
    */
   public byte stretchCycles=STRETCH0;
   
   /**
    * Slave address used when initiating a request
    */
   public byte slaveAddress=0x00;
   
   /**
    * Number of microseconds used as a minimum delay
    */
   public byte clockDelay=0;

   /**
    * Type of I2C port (I2CDEFAULT or I2CMAPPEDIO)
    */
   private byte I2CType;

   /**
    * Address location for the SCL (clock) signal
    */
   public int SCLAddress;
   /**
    * Address bit mask for the SCL (clock) signal
    */
   public byte SCLMask;
   /**
    * Address location for the SDA (data) signal
    */
   public int SDAAddress;
   /**
    * Address bit mask for the SDA (data) signal
    */
   public byte SDAMask;

   /**
    * Constructs an instance of the I2C port object. This version
    * of the constructor is used when the I2C port is supported by
    * an I2C aware chip.
    *
    */
   public I2CPort() {
      // libLoaded is static, so the native library is loaded at most once for all instances.
      checkLib();
      // The default type drives the bus through the chip's own I2C support. The address and mask
      // fields are left at zero.
      I2CType=I2CDEFAULT;
   }
   
   /**
    * Constructs an instance of the I2C port object.  This version
    * of the constructor is used when I2C port is not built into
    * a chip and this port must set up mapped to multiple pins
    * of the I/O ports.
    *
    * @param  sclAddress   Address in memory of the SCL (clock)
    * @param  sclMask      Bit mask in the address for the SCL (clock)
    * @param  sdaAddress   Address in memory of the SDA (data)
    * @param  sdaMask      Bit mask in the address for the SDA (data)
    */
   public I2CPort(int sclAddress, byte sclMask, int sdaAddress, byte sdaMask) {
      checkLib();
      // In mapped I/O mode, SCL and SDA are driven through the given memory addresses and bit
      // masks.
      I2CType=I2CMAPPEDIO;

      SCLAddress=sclAddress;
      SCLMask=sclMask;
      SDAAddress=sdaAddress;
      SDAMask=sdaMask;
   }

   /**
    * Native method for the I2C port. NOTE: This function does not
    * safely handle array bounds!!!
    *
    * @param     portType Type of I2C port (default or mapped I/O)
    * @param     function I2C operation (i.e. I2CPort.FUNC_WRITE or 
    *                     I2CPort.FUNC_READ)
    * @param     slaveAddr Slave address of the I2C device
    * @param     clockDelay Minimum number of microseconds for the delay
    * @param     SCLAddr Memory location of the SCL (clock)
    * @param     SCLMaskBits Bit mask for the SCL (clock)
    * @param     SDAAddr Memory location of the SDA (data)
    * @param     SDAMaskBits Bit mask for the SDA (data)
    * @param     stretchCycles stretch setting for clock stretching
    * @param     offset location after the beginning of buffer for data
    * @param     length number of bytess in the block of data
    * @param     buffer array to send/receive the block of data
    * @return    flag indicating success of the operation
    */
   private static native int I2CPortNative(int portType, int function, int slaveAddr,
                                           int clockDelay, int SCLAddr, int SCLMaskBits,
                                           int SDAAddr, int SDAMaskBits,
                                           int stretchCycles, int offset, 
                                           int length, byte buffer[])
      throws IllegalAddressException;

   /**
    * Native method for the I2C port writeread(). NOTE: This function 
    * does not safely handle array bounds!!!
    *
    * @param     portType Type of I2C port (default or mapped I/O)
    * @param     function I2C operation (i.e. I2CPort.FUNC_WRITEREAD)
    * @param     slaveAddr Slave address of the I2C device
    * @param     clockDelay Minimum number of microseconds for the delay
    * @param     SCLAddr Memory location of the SCL (clock)
    * @param     SCLMaskBits Bit mask for the SCL (clock)
    * @param     SDAAddr Memory location of the SDA (data)
    * @param     SDAMaskBits Bit mask for the SDA (data)
    * @param     stretchCycles stretch setting for clock stretching
    * @param     write_offset location after the beginning of write buffer for data
    * @param     write_length number of bytess in the block of write data
    * @param     write_buf array to send the block of data
    * @param     read_offset location after the beginning of read buffer for data
    * @param     read_length number of bytess in the block of read data
    * @param     read_buf array to receive the block of data
    * @return    flag indicating success of the operation
    */
   private static native int I2CPortNativeExtended(int portType, int function, int slaveAddr,
                                           int clockDelay, int SCLAddr, int SCLMaskBits,
                                           int SDAAddr, int SDAMaskBits,
                                           int stretchCycles, 
                                           int write_offset,
                                           int write_length, byte write_buf[],
                                           int read_offset,
                                           int read_length, byte read_buf[])
      throws IllegalAddressException;

   private void checkLib() {
      if (!libLoaded) {
         int type;
         // The CPU type picks which native library is loaded.
         type = TINIOS.getCPU();
         switch (type) {
            case 0x186:
               System.loadLibrary("mod_i2c.tlib");
               libLoaded = true;
               break;
            case 0x190:
            case 0x19a:
            case 0x19b:
               System.loadLibrary("mod_i2c_400.tlib");
               libLoaded = true;
               break;
            default:
               // For an unknown CPU the constructor throws and libLoaded stays false, so the next
               // construction tries again.
               throw new UnsatisfiedLinkError("Load lib error, bad CPU type: " + type);
         }
      }
   }
   /**
    * Gets the current cycle stretching value
    *
    * @return stretch setting for the SCL (clock) period
    */
   public int getStretchCycles() {
      // This returns the stored setting code, not a pulse count. For example, STRETCH7 is 4.
      return stretchCycles;
   }

   /**
    * Reads a block of data from the I2C device.
    *
    * @param     buffer array to put the read data
    * @param     offset start location to return the read data
    * @param     length number of bytes to read from I2C device
    * @return    number of the bytes read from the I2C device
    */
   public int read(byte[] buffer, int offset, int length)
      throws IllegalAddressException {
         // Bounds are checked here because the native call does not check them. A zero length
         // passes. With a 16-byte buffer, offset 10 and length 6 pass, but length 7 throws.
         if((length >= 0) && (offset >= 0) && ((length + offset) <= buffer.length)) {
            // The byte fields are widened with sign extension. A slaveAddress of (byte)0xA0
            // reaches the native call as -96.
            int flag = I2CPortNative(I2CType, FUNC_READ, slaveAddress,
               clockDelay, SCLAddress, SCLMask, SDAAddress, SDAMask, stretchCycles, 
                offset, length, buffer);
            // Any result other than -1 counts as success and returns the requested length. A -1
            // from the native call is returned as -1.
            if(flag != -1)
               return length;
         }
         else {
            throw new ArrayIndexOutOfBoundsException();
         }
         return -1;
   }
   
   /**
    * Sets the I2C slave address to be sent to the I2C device.
    *
    * @param   address I2C address of the device
    */
   public void setAddress(byte address) {
      slaveAddress = address;
   }
   
   /**
    * Sets the minimum time for on clock pulse of the SCL (clock)
    *
    * @param   clockDelay minimum number of microseconds for the clock
    */
   public void setClockDelay(byte clockDelay) {
      this.clockDelay = clockDelay;
   }
   
   /**
    * Sets the stretch setting to be used for clock stretching. 
    * 
    * @param stretchCycles stretch setting for the SCL (clock) signal
    * @exception IllegalArgumentException if an illegal stretch value is used 
    *                                     outside range 0,7.
    */
   public void setStretchCycles(byte stretchCycles)
      throws IllegalArgumentException {
         // The range 0 to 7 matches the codes STRETCH0 through STRETCH10. The public stretchCycles
         // field can be assigned directly without this check.
         if((stretchCycles < STRETCH0) || (stretchCycles > STRETCH10))
            throw new IllegalArgumentException("Invalid stretch value.");

         this.stretchCycles = stretchCycles;
   }

   /**
    * Writes a block of data to the I2C device.
    *
    * @param     buffer array sent to the I2C device
    * @param     offset start location to start taking data from the buffer
    * @param     length number of bytes to write to the I2C device
    * @return    number of the bytes written to the I2C device
    */
   public int write(byte[] buffer, int offset, int length)
      throws IllegalAddressException {
         if((length >= 0) && (offset >= 0) && ((length + offset) <= buffer.length)) {
            int flag = I2CPortNative(I2CType, FUNC_WRITE, slaveAddress,
               clockDelay, SCLAddress, SCLMask, SDAAddress, SDAMask, stretchCycles, 
                offset, length, buffer);
            if(flag != -1)
               return length;
         }
         else {
            throw new ArrayIndexOutOfBoundsException();
         }
         return -1;
   }

   /**
    * Writes a block of data to the I2C device, then reads a block of
    * data from it.
    *
    * @param     write_buffer array sent to the I2C device
    * @param     write_offset start location to start taking data from the buffer
    * @param     write_length number of bytes to write to the I2C device
    * @param     read_buffer array to put the read data
    * @param     read_offset start location to return the read data
    * @param     read_length number of bytes to read from I2C device
    * @return    number of the bytes read from the I2C device
    */
   public int writeread(byte[] write_buffer, int write_offset, int write_length,
                                               byte[] read_buffer,   int read_offset,
                                               int read_length)
   
      throws IllegalAddressException {

         // Both buffer ranges are checked before anything is sent. If either is bad the call
         // throws and no transfer happens.
         if((read_length >= 0) && (read_offset >= 0) && ((read_length + read_offset) <= read_buffer.length)
         && (write_length >= 0) && (write_offset >= 0) && ((write_length + write_offset) <= write_buffer.length)) {
            int flag = I2CPortNativeExtended(I2CType, FUNC_WRITEREAD, slaveAddress,
               clockDelay, SCLAddress, SCLMask, SDAAddress, SDAMask, stretchCycles, 
                write_offset, write_length, write_buffer,
                read_offset, read_length, read_buffer);

            // On success the requested read_length is returned, not a count reported by the
            // device.
            if(flag != -1)
               return read_length;
         }
         else {
            throw new ArrayIndexOutOfBoundsException();
         }
         return -1;
   }
}
