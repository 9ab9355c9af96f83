/*
 * Stand-in for the board's firmware: the built-in natives of TINIOS, Debug, TININet, PPP and
 * Protocol, for running the library off the board. The JVM loads it with
 * -agentpath:<dir>/libtini.so and finds these natives there.
 *
 * $TINI_HOME is the board's folder (the current directory where it is unset). It holds the user
 * table, passwd (lines user:password), and the serial cable: port 0 and port 1 are the two ends
 * of one null-modem cable, two FIFOs, serial0 carrying what port 0 sends and serial1 what port 1
 * sends. A packet crosses as a 2-byte big-endian length, then its bytes, protocol field first.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_INTERFACES 64
#define MAX_ENTRIES 8

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
   return 0;
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *home(void)
{
   const char *dir = getenv("TINI_HOME");
   return dir ? dir : ".";
}

/* ---- TINIOS and Debug ---- */

JNIEXPORT jint JNICALL Java_com_fenlavan_system_TINIOS_getCPU(JNIEnv *env, jclass cls)
{
   return 0x186;
}

JNIEXPORT void JNICALL Java_com_fenlavan_system_Debug_dump(JNIEnv *env, jclass cls, jstring message)
{
   const char *text = (*env)->GetStringUTFChars(env, message, NULL);
   fprintf(stderr, "%s\n", text);
   (*env)->ReleaseStringUTFChars(env, message, text);
}

/* ---- TININet: the interface table; each change is a line on System.out ---- */

static struct entry { char name[16]; unsigned char address[4], mask[4]; } entries[MAX_ENTRIES];
static char defaultName[16];

static void say(JNIEnv *env, const char *format, ...)
{
   char line[128];
   va_list args;
   va_start(args, format);
   vsnprintf(line, sizeof line, format, args);
   va_end(args);
   jclass system = (*env)->FindClass(env, "java/lang/System");
   jobject out = (*env)->GetStaticObjectField(env, system,
      (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
   jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
      "(Ljava/lang/String;)V");
   (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void getName(JNIEnv *env, jbyteArray name, char *to)
{
   jsize length = (*env)->GetArrayLength(env, name);
   if (length > 15)
      length = 15;
   memset(to, 0, 16);
   (*env)->GetByteArrayRegion(env, name, 0, length, (jbyte *)to);
}

static struct entry *find(const char *name)
{
   for (int i = 0; i < MAX_ENTRIES; i++)
      if (strcmp(entries[i].name, name) == 0)
         return &entries[i];
   return NULL;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_addInterfaceEntry(JNIEnv *env, jclass cls,
   jbyteArray name, jbyteArray address, jbyteArray mask, jbyteArray destination, jbyte type,
   jbyte addressLength, jint transmitter, jint receiveSize, jint transmitSize)
{
   char key[16];
   getName(env, name, key);
   pthread_mutex_lock(&lock);
   struct entry *e = find(key);
   if (e == NULL)
      e = find("");
   if (e != NULL)
   {
      strcpy(e->name, key);
      (*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *)e->address);
      (*env)->GetByteArrayRegion(env, mask, 0, 4, (jbyte *)e->mask);
   }
   pthread_mutex_unlock(&lock);
   if (e != NULL)
      say(env, "TININet: added %s %d.%d.%d.%d mask %d.%d.%d.%d", key, e->address[0],
         e->address[1], e->address[2], e->address[3], e->mask[0], e->mask[1], e->mask[2],
         e->mask[3]);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_setDefaultInterface(JNIEnv *env, jclass cls,
   jbyteArray name)
{
   getName(env, name, defaultName);
   say(env, "TININet: default %s", defaultName);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_removeInterfaceEntry(JNIEnv *env, jclass cls,
   jbyteArray name)
{
   char key[16];
   getName(env, name, key);
   pthread_mutex_lock(&lock);
   struct entry *e = find(key);
   if (e != NULL)
      memset(e, 0, sizeof *e);
   pthread_mutex_unlock(&lock);
   if (e != NULL)
      say(env, "TININet: removed %s", key);
}

/* ---- PPP and Protocol: interfaces bound to the ports of the serial cable ---- */

static struct interface { int port, readFd, writeFd, terminated; jlong accm; } interfaces[MAX_INTERFACES];
static int nextInterface;

static struct interface *interface(jint number)
{
   return &interfaces[(unsigned)number % MAX_INTERFACES];
}

JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_ppp_PPP_getNextInterface(JNIEnv *env, jclass cls)
{
   pthread_mutex_lock(&lock);
   int number = nextInterface++;
   struct interface *i = interface(number);
   i->port = i->readFd = i->writeFd = -1;
   i->terminated = 0;
   pthread_mutex_unlock(&lock);
   return number;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_freeNativeInterface(JNIEnv *env, jclass cls,
   jint number)
{
   pthread_mutex_lock(&lock);
   interface(number)->port = -1;
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_setPortNumber(JNIEnv *env, jclass cls,
   jint port, jint number)
{
   pthread_mutex_lock(&lock);
   interface(number)->port = port;
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_setPortIDs(JNIEnv *env, jclass cls,
   jint port, jint receive, jint transmit, jint number)
{
   Java_com_fenlavan_tininet_ppp_PPP_setPortNumber(env, cls, port, number);
}

JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_ppp_PPP_GetTransmitterAddress(JNIEnv *env, jclass cls,
   jint number)
{
   return 0;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_setLocalACCM(JNIEnv *env, jclass cls,
   jlong accm, jint number)
{
   interface(number)->accm = accm;
}

/* Opens the FIFOs read and write, so that neither end waits for the other to open. */
static int openFifo(int port)
{
   char path[4096];
   snprintf(path, sizeof path, "%s/serial%d", home(), port);
   if (mkfifo(path, 0666) < 0 && errno != EEXIST)
      return -1;
   return open(path, O_RDWR);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_setPortOwnership(JNIEnv *env, jclass cls,
   jboolean owned, jint number)
{
   pthread_mutex_lock(&lock);
   struct interface *i = interface(number);
   if (i->writeFd >= 0)
   {
      close(i->writeFd);
      close(i->readFd);
      i->readFd = i->writeFd = -1;
   }
   if (owned && (i->port == 0 || i->port == 1))
   {
      mkdir(home(), 0777);
      i->writeFd = openFifo(i->port);
      i->readFd = openFifo(1 - i->port);
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_PPP_wakeThreadAndTerminate(JNIEnv *env, jclass cls,
   jint number)
{
   pthread_mutex_lock(&lock);
   interface(number)->terminated = 1;
   pthread_mutex_unlock(&lock);
}

static int readFully(int fd, unsigned char *to, int length)
{
   for (int done = 0; done < length; )
   {
      int n = read(fd, to + done, length - done);
      if (n <= 0)
         return -1;
      done += n;
   }
   return length;
}

/* Blocks until a packet comes on the interface's port; -1 once the interface is terminated. */
JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_ppp_PPP_waitForPacket(JNIEnv *env, jclass cls,
   jbyteArray buffer, jint number)
{
   struct interface *i = interface(number);
   unsigned char packet[65536];
   for (;;)
   {
      pthread_mutex_lock(&lock);
      int fd = i->terminated ? -2 : i->readFd;
      pthread_mutex_unlock(&lock);
      if (fd == -2)
         return -1;
      struct pollfd ready = { fd, POLLIN, 0 };
      if (fd < 0)
      {
         poll(NULL, 0, 50);         /* not bound to a port yet */
         continue;
      }
      if (poll(&ready, 1, 50) <= 0)
         continue;
      int length = -1;
      pthread_mutex_lock(&lock);
      if (fd == i->readFd && readFully(fd, packet, 2) == 2)
      {
         length = packet[0] << 8 | packet[1];
         if (readFully(fd, packet, length) != length)
            length = -1;
      }
      pthread_mutex_unlock(&lock);
      if (length > 0)
      {
         jsize room = (*env)->GetArrayLength(env, buffer);
         (*env)->SetByteArrayRegion(env, buffer, 0, length < room ? length : room, (jbyte *)packet);
         return length;
      }
   }
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_ppp_Protocol_send(JNIEnv *env, jclass cls,
   jbyteArray packet, jint number)
{
   jsize length = (*env)->GetArrayLength(env, packet);
   unsigned char *frame = malloc(length + 2);
   frame[0] = length >> 8;
   frame[1] = length;
   (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *)frame + 2);
   pthread_mutex_lock(&lock);
   struct interface *i = interface(number);
   if (i->writeFd >= 0 && write(i->writeFd, frame, length + 2) < 0)
      perror("serial");
   pthread_mutex_unlock(&lock);
   free(frame);
}

/* ---- the user table ---- */

JNIEXPORT jstring JNICALL Java_com_fenlavan_tininet_ppp_Protocol_findPassword(JNIEnv *env, jclass cls,
   jstring user)
{
   char path[4096], line[512];
   jstring password = NULL;
   if (user == NULL)
      return NULL;
   snprintf(path, sizeof path, "%s/passwd", home());
   FILE *table = fopen(path, "r");
   if (table == NULL)
      return NULL;
   const char *name = (*env)->GetStringUTFChars(env, user, NULL);
   while (password == NULL && fgets(line, sizeof line, table))
   {
      line[strcspn(line, "\r\n")] = 0;
      char *colon = strchr(line, ':');
      if (colon != NULL && colon - line == (long)strlen(name) && strncmp(line, name, colon - line) == 0)
         password = (*env)->NewStringUTF(env, colon + 1);
   }
   (*env)->ReleaseStringUTFChars(env, user, name);
   fclose(table);
   return password;
}
