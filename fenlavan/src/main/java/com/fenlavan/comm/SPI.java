package com.fenlavan.comm;

import com.fenlavan.system.TINIOS;

/**
 * Provides native SPI communication.
 */
public class SPI
{
   /** Constant for the default clock delay */
   public static final int DEFAULT_CLOCK_DELAY = 1;
   /** Constant for the maximum clock delay */
   public static final int MAX_CLOCK_DELAY = 63;

   /**
    * Always within 0 to MAX_CLOCK_DELAY, because both constructors set it through setClockDelay.
    */
   private int delay;
   private boolean noskew;
   private boolean use_ss;
   private boolean CPOL;
   private boolean CPHA;
   private boolean bitOrder;
   private boolean ssInvert;
   private boolean wordMode;
    
   /**
    * Runs once when the class is initialized. An UnsatisfiedLinkError is printed and rethrown, so
    * class initialization fails and later uses of SPI fail with NoClassDefFoundError.
    */
   static 
   { 
	   try {
		   int cpu = TINIOS.getCPU();
		   switch(cpu) {
		   case 0x186:
		     System.loadLibrary("mod_spi.tlib");
		     break;
		   case 0x190:
		   // This class accepts 0x19b as well as 0x190 and 0x19a for the same library.
		   case 0x19a:
		   case 0x19b:
			 System.loadLibrary("mod_spi_400.tlib");
			 break;
		   default:
			 throw new UnsatisfiedLinkError("Load lib error, bad CPU type: " + cpu);
		   }
	   } catch (UnsatisfiedLinkError e) { 
		   System.out.println("Unable to load/initialize library:" + e.getMessage());
		   throw e; 
	   } 
   }

   /**
    * Create a new SPI instance with a clock delay of 1, slave select
    * enabled, and all other options set to false.
    */
   public SPI()
   {
      // By argument order, use_ss is true and noskew, polarity, phase, bit order, inversion and
      // word mode are false.
      this(DEFAULT_CLOCK_DELAY, false, true, false, false, false, false, false);
   }
    
   /**
    * Create a new SPI instance with specified initial values for all SPI 
    * settings. 
    * @param   clockDelay  the SPI clock stretch setting. Valid values are from 0 to 63.
    * @param   noskew      if true, minimize the possible clock skew
    * @param   use_ss      use the SPI device select when transmitting (true for yes)
    * @param   cpol        polarity of the transmit clock
    * @param   cpha        phase of the transmit clock
    * @param   bitOrder    bit transmit order
    * @param   ssInvert    if true, invert slave select pin
    * @param   wordMode    if true, then 16 bit mode else 8 bit mode.  If 16 bit mode
    *                      is used then the transmit length with the xmit() method
    *                      must be even
    */
   public SPI(int clockDelay, boolean noskew, boolean use_ss, boolean cpol, boolean cpha,
            boolean bitOrder, boolean ssInvert, boolean wordMode)
   {
      // Runs first, so a delay outside 0 to 63 throws before any other field is assigned.
      setClockDelay(clockDelay);
      this.noskew = noskew;
      this.use_ss = use_ss;
      this.CPOL = cpol;
      this.CPHA = cpha;
      this.bitOrder = bitOrder;
      this.ssInvert = ssInvert;
      this.wordMode = wordMode;
   }    

   /**
    * Allow or disallow minimal clock skew for faster data throughput.
    * @param   noskew      True to minimize the possible clock skew
    */
   public void enableMinimumClockSkew(boolean noskew)
   {
      this.noskew = noskew;
   }

   /**
    * Enable or disable use of the slave select pin when transmitting data
    * @param   use_ss      true to have slave select asserted when 
    *                      transmitting data
    */
   public void enableSlaveSelect(boolean use_ss)
   {
      this.use_ss = use_ss;
   }

   /**
    * Set the bit transmit order.
    * @param   bitOrder    bit transmit order
    */
   public void setBitOrder(boolean bitOrder)
   {
      this.bitOrder = bitOrder;
   }

   /**
    * Set the SPI clock stretch setting
    * @param   delay       the SPI clock stretch setting. Valid values are from 0 to 63.
    * @exception   IllegalArgumentException if invalid range was supplied
    */
   public void setClockDelay(int delay)
                     throws IllegalArgumentException
   {
      if(delay < 0 || delay > MAX_CLOCK_DELAY)
         throw new IllegalArgumentException("Invalid clock delay:" + delay);
      
      this.delay = delay;
   }

   /**
    * Set the SPI clock phase
    *
    * @param   cpha          the clock phase
    */
   public void setPhase(boolean cpha)
   {
      CPHA = cpha;
   }
    
   /**
    * Set the SPI clock polarity
    *
    * @param   cpol          the clock polarity
    */
   public void setPolarity(boolean cpol)
   {
      CPOL = cpol;
   }
    
   /**
    * Set the slave select inversion option.
    * @param   ssInvert    if true, invert slave select pin
    */
   public void setSlaveSelectInvert(boolean ssInvert)
   {
      this.ssInvert = ssInvert;
   }
    
   /**
    * Set the transfer size.  If enabled, 2 bytes will be 
    * sent in each bus transfer.  Otherwise, only one byte
    * will be sent.
    * @param   wordMode    if true - then 16 bit mode, else 8 bit mode
    */
   public void setTransferSize(boolean wordMode)
   {
      this.wordMode = wordMode;
   }
    
   /**
    * Transfer block over the SPI port.
    * If 16 bit transfer mode is used, then length must be even
    * Full duplex transfers.
    * @param   buffer     buffer containing data to be out and for input buffer
    * @param  offset      starting offset of the data within buffer
    * @param   length     length of data to be transfered
    * @exception ArrayIndexOutOfBoundsException if offset or length is negative
    *            or offset + length > buffer.length
    * @exception IllegalArgumentException if length is odd and using 16 bit
    *            transfer mode
    * @return  result of the native transfer.
    */
   public synchronized int xmit(byte[] buffer, int offset, int length)
   {                  
      int transferLength = length;

      if(length < 0 || offset < 0 || (length + offset) > buffer.length)
         throw new ArrayIndexOutOfBoundsException();
      
      // In word mode the native count is in 16-bit words while offset stays in bytes. For example
      // length 6 sends 3 words, and length 5 throws.
      if(wordMode)
      {
         // if length is odd, then fail
         if((length % 2) != 0)
            throw new IllegalArgumentException("In 16 bit mode you must have an even transfer length");
		else
	        transferLength = (length / 2);
      }
   
      // The current settings are passed on every call, so setter changes apply from the next xmit.
      // The same buffer region is sent and then overwritten with the received data.
      return xmitSPI(buffer, offset, transferLength, delay, noskew, 
                  use_ss, CPOL, CPHA, bitOrder, ssInvert, wordMode);
   }

   // -----------------------------------------------------------------------
   // external library prototypes
   private static native int xmitSPI(byte[] buffer, int offset, int length, int delay,
                                 boolean noskew, boolean useSs, boolean cpol, boolean cpha,
                                 boolean bitOrder, boolean ssInvert, boolean wordMode);

}
