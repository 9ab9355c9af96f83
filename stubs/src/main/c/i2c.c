/*
 * Stand-in for the board's I2C module (mod_i2c.tlib): one slave at address 0x50, a 256-byte
 * memory like a serial EEPROM. A write's first byte sets the address pointer and the rest are
 * stored from there; a read returns bytes from the pointer on. Any other slave address does not
 * acknowledge (-1). The built-in port and mapped-I/O ports reach the same bus.
 */
#include <jni.h>

#define SLAVE 0x50

static jbyte memory[256];
static unsigned char pointer;

static jint transfer(JNIEnv *env, jint function, jint slave, jint writeOffset, jint writeLength,
   jbyteArray writeBuffer, jint readOffset, jint readLength, jbyteArray readBuffer)
{
   jbyte b;
   if (slave != SLAVE)
      return -1;
   for (jint i = 0; function != 1 && i < writeLength; i++)
   {
      (*env)->GetByteArrayRegion(env, writeBuffer, writeOffset + i, 1, &b);
      if (i == 0)
         pointer = b;
      else
         memory[pointer++] = b;
   }
   for (jint i = 0; function != 0 && i < readLength; i++)
      (*env)->SetByteArrayRegion(env, readBuffer, readOffset + i, 1, &memory[pointer++]);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_I2CPort_I2CPortNative(JNIEnv *env, jclass cls,
   jint portType, jint function, jint slave, jint clockDelay, jint sclAddress, jint sclMask,
   jint sdaAddress, jint sdaMask, jint stretchCycles, jint offset, jint length, jbyteArray buffer)
{
   return transfer(env, function, slave, offset, length, buffer, offset, length, buffer);
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_I2CPort_I2CPortNativeExtended(JNIEnv *env, jclass cls,
   jint portType, jint function, jint slave, jint clockDelay, jint sclAddress, jint sclMask,
   jint sdaAddress, jint sdaMask, jint stretchCycles, jint writeOffset, jint writeLength,
   jbyteArray writeBuffer, jint readOffset, jint readLength, jbyteArray readBuffer)
{
   return transfer(env, function, slave, writeOffset, writeLength, writeBuffer, readOffset,
      readLength, readBuffer);
}
