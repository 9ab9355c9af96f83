/*
 * Stand-in for the board's SPI module (mod_spi.tlib): SPI.xmitSPI with a shift-register slave,
 * which answers each transfer with the bytes of the previous one (zeros the first time). In
 * word mode the count is in 16-bit words.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyte *previous;
static jint previousLength;

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_SPI_xmitSPI(JNIEnv *env, jclass cls, jbyteArray buffer,
   jint offset, jint length, jint delay, jboolean noskew, jboolean useSs, jboolean cpol,
   jboolean cpha, jboolean bitOrder, jboolean ssInvert, jboolean wordMode)
{
   jint bytes = wordMode ? 2 * length : length;
   jbyte *sent = malloc(bytes + 1);
   jbyte *answer = calloc(bytes + 1, 1);
   (*env)->GetByteArrayRegion(env, buffer, offset, bytes, sent);
   memcpy(answer, previous, previousLength < bytes ? previousLength : bytes);
   (*env)->SetByteArrayRegion(env, buffer, offset, bytes, answer);
   free(answer);
   free(previous);
   previous = sent;
   previousLength = bytes;
   return length;
}
