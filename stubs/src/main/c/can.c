/*
 * Stand-in for the board's CAN module (mod_can.tlib): CanBus.canNative for two controllers,
 * CANBUS0 and CANBUS1, on one bus. A frame sent on one is received by the other while that one
 * is enabled. Timing, masks and message-centre settings are stored, not simulated.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

/* the commands and status codes of com.fenlavan.comm.CanBus */
enum { CMD_Open, CMD_Close, CMD_EnableController, CMD_DisableController, CMD_ResetController,
       CMD_SetSiestaMode = 18, CMD_EnableTransmit, CMD_DisableTransmit, CMD_Receive = 30,
       CMD_ReceivePoll, CMD_SendFrame, CMD_SetReceiveQueueLimit, CMD_FramesAvailable, COMMANDS = 36 };
enum { ERROR_OPEN_ALREADYOPEN = -3, ERROR_CLOSE_NOTOWNER = -4, ERROR_TRANSMIT_NO_ACK = -9,
       ERROR_PORT_DISABLED = -14 };

#define QUEUE_SIZE 256

struct frame { jint id, length, messageCenter; jboolean extendedID, remoteFrameRequest; jbyte data[8]; };

static struct controller
{
   int open, enabled, transmit, limit, first, count;
   struct frame queue[QUEUE_SIZE];
   jbyte settings[COMMANDS][16][4];
} controllers[2];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;

static jfieldID field(JNIEnv *env, jobject frame, const char *name, const char *type)
{
   return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), name, type);
}

static void fromJava(JNIEnv *env, jobject f, struct frame *to)
{
   to->id = (*env)->GetIntField(env, f, field(env, f, "ID", "I"));
   to->extendedID = (*env)->GetBooleanField(env, f, field(env, f, "extendedID", "Z"));
   to->length = (*env)->GetIntField(env, f, field(env, f, "length", "I"));
   to->messageCenter = (*env)->GetIntField(env, f, field(env, f, "messageCenter", "I"));
   to->remoteFrameRequest = (*env)->GetBooleanField(env, f, field(env, f, "remoteFrameRequest", "Z"));
   jbyteArray data = (*env)->GetObjectField(env, f, field(env, f, "data", "[B"));
   (*env)->GetByteArrayRegion(env, data, 0, 8, to->data);
}

static void toJava(JNIEnv *env, struct frame *from, jobject f)
{
   (*env)->SetIntField(env, f, field(env, f, "ID", "I"), from->id);
   (*env)->SetBooleanField(env, f, field(env, f, "extendedID", "Z"), from->extendedID);
   (*env)->SetIntField(env, f, field(env, f, "length", "I"), from->length);
   (*env)->SetIntField(env, f, field(env, f, "messageCenter", "I"), from->messageCenter);
   (*env)->SetBooleanField(env, f, field(env, f, "remoteFrameRequest", "Z"), from->remoteFrameRequest);
   jbyteArray data = (*env)->GetObjectField(env, f, field(env, f, "data", "[B"));
   (*env)->SetByteArrayRegion(env, data, 0, 8, from->data);
}

static struct frame *take(struct controller *c)
{
   struct frame *f = &c->queue[c->first];
   c->first = (c->first + 1) % QUEUE_SIZE;
   c->count--;
   return f;
}

static jint command(JNIEnv *env, struct controller *c, struct controller *other, jint cmd,
   jint mcNum, jbyteArray params, jobject frame)
{
   struct frame sent;
   switch (cmd)
   {
   case CMD_Open:
      if (c->open)
         return ERROR_OPEN_ALREADYOPEN;
      memset(c, 0, sizeof *c);
      c->open = 1;
      c->limit = 16;
      return 0;
   case CMD_Close:
      if (!c->open)
         return ERROR_CLOSE_NOTOWNER;
      c->open = c->enabled = 0;
      return 0;
   case CMD_ResetController:
      c->count = 0;
      /* fall through: a reset controller is disabled */
   case CMD_DisableController:
   case CMD_SetSiestaMode:
      c->enabled = 0;
      return 0;
   case CMD_EnableController:
      c->enabled = 1;
      return 0;
   case CMD_EnableTransmit:
   case CMD_DisableTransmit:
      c->transmit = cmd == CMD_EnableTransmit;
      return 0;
   case CMD_SendFrame:
      if (!c->enabled)
         return ERROR_PORT_DISABLED;
      if (!c->transmit)
         return ERROR_TRANSMIT_NO_ACK;
      fromJava(env, frame, &sent);
      if (other->enabled && other->count < other->limit)
         other->queue[(other->first + other->count++) % QUEUE_SIZE] = sent;
      return 0;
   case CMD_Receive:
      while (c->count == 0 && c->enabled)
         pthread_cond_wait(&arrived, &lock);
      if (c->count == 0)
         return ERROR_PORT_DISABLED;
      toJava(env, take(c), frame);
      return 0;
   case CMD_ReceivePoll:
      if (c->count == 0)
         return 0;
      toJava(env, take(c), frame);
      return 1;
   case CMD_FramesAvailable:
   {
      jbyte count = c->count;
      (*env)->SetByteArrayRegion(env, params, 0, 1, &count);
      return 0;
   }
   case CMD_SetReceiveQueueLimit:
   {
      jbyte limit;
      (*env)->GetByteArrayRegion(env, params, 0, 1, &limit);
      c->limit = limit & 0xFF;
      return 0;
   }
   default:
      /* the error counts are 0; any other command is a setting, stored as given */
      if (params != NULL && cmd < COMMANDS)
      {
         jsize length = (*env)->GetArrayLength(env, params);
         (*env)->GetByteArrayRegion(env, params, 0, length < 4 ? length : 4, c->settings[cmd][mcNum & 15]);
      }
      return 0;
   }
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_CanBus_canNative(JNIEnv *env, jclass cls, jint port,
   jint cmd, jint mcNum, jbyteArray params, jobject frame)
{
   pthread_mutex_lock(&lock);
   jint status = command(env, &controllers[port & 1], &controllers[~port & 1], cmd, mcNum, params, frame);
   pthread_cond_broadcast(&arrived);
   pthread_mutex_unlock(&lock);
   return status;
}
