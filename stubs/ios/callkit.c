/*
 * Stands in for the iOS app's CallKit layer, libcallkit (the call provider, call controller and
 * call observer behind net.calrora.client.ios.CallKitAdapter), which can't be had off an iPhone.
 * Each call the app reports gets a UUID and a line in the events file; what the phone's user does
 * comes as lines appended to the commands file, handed to the adapter that reported the call.
 * Settings are Java system properties, read at init:
 *   ios.callkit.events    file the reports are appended to (a comma list gives the n-th adapter
 *                         made in the JVM its own file, the last serving the rest):
 *                         "outgoing UUID NUMBER DESC", "incoming UUID NUMBER video|audio DESC",
 *                         "connected UUID", "held UUID", "resumed UUID", "updated UUID NAME",
 *                         "ended UUID REASON"
 *   ios.callkit.commands  file whose appended lines are commands: "answer", "end", "hold",
 *                         "resume" and "mute" with an optional UUID, "audio on|off" with an
 *                         optional UUID (the system activates or deactivates the call's audio
 *                         session), "other STATE" (another app's call, e.g. 2 rings, 8 ended)
 * A command without UUID acts on the call reported last that has not ended. Holding a call that
 * ended or was never reported fails as CallKit fails it, later, with completionError 4.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <sys/random.h>
#include <unistd.h>
#include "common.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_net_calrora_client_ios_CallKitAdapter_##name
#define MAX_ADAPTERS 8
#define MAX_CALLS 64
#define STRING "Ljava/lang/String;"

struct adapter {
	jweak obj;
	int index;
	char events[512];
};

/* A call reported by an adapter, which it holds until the call ends. */
struct call {
	char uuid[37];
	jobject obj;
	struct adapter *adapter;
};

struct failure {
	jobject obj;
	jstring uuid;
};

static JavaVM *vm;
static struct adapter adapters[MAX_ADAPTERS];
static struct call calls[MAX_CALLS];
static int nadapters, ncalls;
static char commands[512], other[37];
static long offset = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void report(struct adapter *a, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	fprintf(stderr, "callkit %d: %s\n", a->index + 1, line);
	FILE *f = a->events[0] ? fopen(a->events, "a") : NULL;
	if (f != NULL) {
		fprintf(f, "%s\n", line);
		fclose(f);
	}
}

/* The string in buf, "" for null. */
static char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, size, "%s", chars != NULL ? chars : "");
	if (chars != NULL) (*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

static struct adapter *adapter(JNIEnv *env, jobject obj)
{
	int i = 0;
	while (i < MAX_ADAPTERS - 1 && !(*env)->IsSameObject(env, adapters[i].obj, obj)) i++;
	return &adapters[i];
}

static void new_uuid(char *uuid)
{
	unsigned char b[16];
	if (getrandom(b, sizeof b, 0) != sizeof b) for (int i = 0; i < 16; i++) b[i] = rand();
	b[6] = (b[6] & 0x0F) | 0x40;
	b[8] = (b[8] & 0x3F) | 0x80;
	for (int i = 0; i < 16; i++) uuid += sprintf(uuid, i == 4 || i == 6 || i == 8 || i == 10 ? "-%02X" : "%02X", b[i]);
}

/* The live call with this UUID, or with none the one reported last; the lock is held. */
static struct call *find(const char *uuid)
{
	for (int i = ncalls - 1; i >= 0 && i >= ncalls - MAX_CALLS; i--) {
		struct call *c = &calls[i % MAX_CALLS];
		if (c->obj != NULL && (!uuid[0] || !strcmp(uuid, c->uuid))) return c;
	}
	return NULL;
}

static void ended(JNIEnv *env, struct call *c)
{
	(*env)->DeleteGlobalRef(env, c->obj);
	c->obj = NULL;
}

/* A call the app reports: CallKit gives it a UUID and shows it. */
static jstring add(JNIEnv *env, jobject obj, jstring number, jstring desc, const char *kind, const char *media)
{
	char n[128], d[512];
	pthread_mutex_lock(&lock);
	struct call *c = &calls[ncalls++ % MAX_CALLS];
	if (c->obj != NULL) ended(env, c);
	new_uuid(c->uuid);
	c->obj = (*env)->NewGlobalRef(env, obj);
	c->adapter = adapter(env, obj);
	pthread_mutex_unlock(&lock);
	report(c->adapter, "%s %s %s %s%s", kind, c->uuid, text(env, number, n, sizeof n), media, text(env, desc, d, sizeof d));
	return (*env)->NewStringUTF(env, c->uuid);
}

/* Whether CallKit knows the call as live; with end it no longer does afterwards. */
static int known(JNIEnv *env, const char *uuid, int end)
{
	pthread_mutex_lock(&lock);
	struct call *c = find(uuid);
	if (c != NULL && end) ended(env, c);
	pthread_mutex_unlock(&lock);
	return c != NULL;
}

static void callback(JNIEnv *env, jobject obj, const char *name, const char *signature, ...)
{
	va_list args;
	va_start(args, signature);
	(*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, signature), args);
	va_end(args);
	check(env);
}

/* A failed transaction's completion comes on a thread of its own, after the request returned. */
static void *fail(void *arg)
{
	struct failure *f = arg;
	JNIEnv *env = attach(vm);
	callback(env, f->obj, "completionError", "(" STRING "I)V", f->uuid, 4);
	(*env)->DeleteGlobalRef(env, f->obj);
	(*env)->DeleteGlobalRef(env, f->uuid);
	free(f);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* One command of the phone's user, handed to the adapter of its call. */
static void command(JNIEnv *env, const char *line)
{
	char verb[16] = "", arg[40] = "", more[40] = "";
	sscanf(line, "%15s %39s %39s", verb, arg, more);
	fprintf(stderr, "callkit: %s\n", line);
	if (!strcmp(verb, "other")) {
		if (!other[0] || !strcmp(arg, "2")) new_uuid(other);
		for (int i = 0; i < nadapters && i < MAX_ADAPTERS; i++) {
			jobject obj = (*env)->NewLocalRef(env, adapters[i].obj);
			if (obj != NULL) callback(env, obj, "callStateChanged", "(" STRING "I)V", (*env)->NewStringUTF(env, other), atoi(arg));
		}
		return;
	}
	int audio = !strcmp(verb, "audio");
	pthread_mutex_lock(&lock);
	struct call *c = find(audio ? more : arg);
	jobject obj = c ? (*env)->NewLocalRef(env, c->obj) : NULL;
	jstring uuid = c ? (*env)->NewStringUTF(env, c->uuid) : NULL;
	if (c && !strcmp(verb, "end")) ended(env, c);
	pthread_mutex_unlock(&lock);
	if (obj == NULL)
		fprintf(stderr, "callkit: no call for %s\n", line);
	else if (!strcmp(verb, "answer"))
		callback(env, obj, "answerCall", "(" STRING ")V", uuid);
	else if (!strcmp(verb, "end"))
		callback(env, obj, "dropCall", "(" STRING ")V", uuid);
	else if (!strcmp(verb, "hold") || !strcmp(verb, "resume"))
		callback(env, obj, "setHold", "(" STRING "Z)V", uuid, verb[0] == 'h');
	else if (!strcmp(verb, "mute"))
		callback(env, obj, "setMute", "()V");
	else if (audio)
		callback(env, obj, "setAudioState", "(Z)V", !strcmp(arg, "on"));
	else
		fprintf(stderr, "callkit: unknown command %s\n", line);
}

/* Follows the commands file, taking each line once it is whole. */
static void *reader(void *arg)
{
	JNIEnv *env = attach(vm);
	char line[256];
	for (;;) {
		FILE *f = fopen(commands, "r");
		if (f != NULL) {
			fseek(f, 0, SEEK_END);
			if (ftell(f) < offset) offset = 0;
			fseek(f, offset, SEEK_SET);
			while (fgets(line, sizeof line, f) != NULL && strchr(line, '\n') != NULL) {
				offset = ftell(f);
				line[strcspn(line, "\r\n")] = 0;
				(*env)->PushLocalFrame(env, 32);
				command(env, line);
				(*env)->PopLocalFrame(env, NULL);
			}
			fclose(f);
		}
		usleep(20000);
	}
	return arg;
}

FN(void, init)(JNIEnv *env, jobject obj, jstring name, jstring bundle)
{
	if (vm == NULL) (*env)->GetJavaVM(env, &vm);
	pthread_mutex_lock(&lock);
	struct adapter *a = &adapters[nadapters % MAX_ADAPTERS];
	if (a->obj != NULL) (*env)->DeleteWeakGlobalRef(env, a->obj);
	a->obj = (*env)->NewWeakGlobalRef(env, obj);
	a->index = nadapters++;
	if (setting(env, "ios.callkit.events", a->index, a->events, sizeof a->events) == NULL) a->events[0] = 0;
	if (offset < 0 && setting(env, "ios.callkit.commands", 0, commands, sizeof commands) != NULL) {
		FILE *f = fopen(commands, "r");
		offset = f != NULL && fseek(f, 0, SEEK_END) == 0 ? ftell(f) : 0;
		if (f != NULL) fclose(f);
		pthread_t thread;
		pthread_create(&thread, NULL, reader, NULL);
		pthread_detach(thread);
	}
	pthread_mutex_unlock(&lock);
	char n[256], b[256];
	report(a, "provider %s %s", text(env, bundle, b, sizeof b), text(env, name, n, sizeof n));
}

FN(jstring, outgoingCall)(JNIEnv *env, jobject obj, jstring number, jstring desc)
{
	return add(env, obj, number, desc, "outgoing", "");
}

FN(jstring, incomingCall)(JNIEnv *env, jobject obj, jstring number, jstring desc, jboolean video)
{
	return add(env, obj, number, desc, "incoming", video ? "video " : "audio ");
}

/* A transaction: it fails, later, for a call CallKit doesn't know. */
FN(jstring, holdAction)(JNIEnv *env, jobject obj, jstring uuid, jboolean onhold)
{
	char u[64];
	if (known(env, text(env, uuid, u, sizeof u), 0))
		report(adapter(env, obj), onhold ? "held %s" : "resumed %s", u);
	else {
		struct failure *f = malloc(sizeof *f);
		*f = (struct failure) { (*env)->NewGlobalRef(env, obj), (*env)->NewGlobalRef(env, uuid) };
		pthread_t thread;
		pthread_create(&thread, NULL, fail, f);
		pthread_detach(thread);
		report(adapter(env, obj), onhold ? "failed hold %s" : "failed resume %s", u);
	}
	return uuid;
}

FN(jstring, callEnded)(JNIEnv *env, jobject obj, jstring uuid, jint reason)
{
	char u[64];
	known(env, text(env, uuid, u, sizeof u), 1);
	report(adapter(env, obj), "ended %s %d", u, reason);
	return uuid;
}

FN(jstring, callConnected)(JNIEnv *env, jobject obj, jstring uuid)
{
	char u[64];
	report(adapter(env, obj), "connected %s", text(env, uuid, u, sizeof u));
	return uuid;
}

/* CallKit shows the call again, under the name the app gives for it. */
FN(jstring, callUpdated)(JNIEnv *env, jobject obj, jstring uuid)
{
	char u[64], n[512];
	jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "getCalledPartyName", "(" STRING ")" STRING);
	jstring name = (*env)->CallObjectMethod(env, obj, get, uuid);
	check(env);
	report(adapter(env, obj), "updated %s %s", text(env, uuid, u, sizeof u), text(env, name, n, sizeof n));
	return uuid;
}
