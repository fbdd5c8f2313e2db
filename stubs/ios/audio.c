/*
 * Stands in for the iOS app's native audio layer, libaudio (the audio session and the voice
 * processing audio unit behind net.calrora.client.ios.AudioDevice), which can't be had off an
 * iPhone. Its recorder captures a generated tone, or a WAV file, and hands it to putFrame every
 * ptime ms; its player takes getFrame every ptime ms and writes what it plays to a WAV file.
 * Settings are Java system properties, read when a recorder or player starts; a comma list gives
 * the n-th AudioDevice made in the JVM its own entry, the last entry serving the rest:
 *   ios.audio.input   16-bit PCM WAV file captured in a loop instead of the tone
 *   ios.audio.tone    the tone's frequency in Hz (440 when unset)
 *   ios.audio.output  WAV file (16-bit mono at the device rate) that receives what is played,
 *                     from the device's first playback on
 */
#include <errno.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>
#include "common.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_net_calrora_client_ios_AudioDevice_##name
#define MAX_DEVICES 64

/* The audio session of one AudioDevice, found again by a weak reference to it. */
struct device {
	jweak obj;
	int index, rate, ptime, active, out, outrate;
	float capture, playback;
	uint32_t written;
};

/* A running recorder or player; Java keeps its address as the handle. */
struct stream {
	struct device *dev;
	jobject obj;
	jmethodID callback;
	pthread_t thread;
	volatile int running;
	short *wav;          /* the WAV file's samples, or NULL for the tone */
	long length;
	double pos, step;    /* position in wav, or the tone's phase, and its advance per sample */
};

static JavaVM *vm;
static struct device devices[MAX_DEVICES];
static int ndevices, made;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void say(struct device *d, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	fprintf(stderr, "audio %d: ", d->index + 1);
	vfprintf(stderr, format, args);
	fputc('\n', stderr);
	va_end(args);
}

/* The session of this AudioDevice; a new one takes a free slot, or one whose device is gone. */
static struct device *device(JNIEnv *env, jobject obj)
{
	struct device *d = NULL, *gone = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < ndevices && d == NULL; i++)
		if ((*env)->IsSameObject(env, devices[i].obj, obj)) d = &devices[i];
		else if (gone == NULL && (*env)->IsSameObject(env, devices[i].obj, NULL)) gone = &devices[i];
	if (d == NULL) {
		d = gone != NULL ? gone : &devices[ndevices < MAX_DEVICES ? ndevices++ : made % MAX_DEVICES];
		if (d->obj != NULL) {
			(*env)->DeleteWeakGlobalRef(env, d->obj);
			if (d->out >= 0) close(d->out);
		}
		*d = (struct device) { (*env)->NewWeakGlobalRef(env, obj), made++, 48000, 10, 0, -1, 0, 1, 1, 0 };
	}
	pthread_mutex_unlock(&lock);
	return d;
}

/* Sleeps until the deadline, advanced by ms; one that fell a second behind starts again from now. */
static void tick(struct timespec *deadline, int ms)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	if (deadline->tv_sec + 1 < now.tv_sec) *deadline = now;
	deadline->tv_nsec += ms * 1000000L;
	while (deadline->tv_nsec >= 1000000000L) {
		deadline->tv_nsec -= 1000000000L;
		deadline->tv_sec++;
	}
	while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, deadline, NULL) == EINTR);
}

static void put(unsigned char *p, uint32_t value, int bytes)
{
	for (int i = 0; i < bytes; i++) p[i] = value >> (8 * i);
}

/* Writes the output file's WAV header for the samples written so far. */
static void header(struct device *d)
{
	unsigned char h[44];
	memcpy(h, "RIFF", 4);
	put(h + 4, 36 + d->written, 4);
	memcpy(h + 8, "WAVEfmt ", 8);
	put(h + 16, 16, 4);
	put(h + 20, 1, 2);
	put(h + 22, 1, 2);
	put(h + 24, d->outrate, 4);
	put(h + 28, d->outrate * 2, 4);
	put(h + 32, 2, 2);
	put(h + 34, 16, 2);
	memcpy(h + 36, "data", 4);
	put(h + 40, d->written, 4);
	if (pwrite(d->out, h, 44, 0) != 44) say(d, "output header not written");
}

static uint32_t get(const unsigned char *p, int bytes)
{
	uint32_t value = 0;
	for (int i = bytes - 1; i >= 0; i--) value = value << 8 | p[i];
	return value;
}

/* The first channel of a 16-bit PCM WAV file, or NULL when the file is not one. */
static short *load(const char *path, long *length, int *rate)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL) return NULL;
	unsigned char h[24];
	int channels = 0, bits = 0;
	short *pcm = NULL;
	if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4))
		while (pcm == NULL && fread(h, 1, 8, f) == 8) {
			uint32_t size = get(h + 4, 4);
			if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(h + 8, 1, 16, f) == 16) {
				channels = get(h + 10, 2);
				*rate = get(h + 12, 4);
				bits = get(h + 22, 2);
				size -= 16;
			} else if (!memcmp(h, "data", 4) && bits == 16 && channels > 0) {
				if ((pcm = malloc(size)) == NULL) break;
				*length = fread(pcm, 2 * channels, size / 2 / channels, f);
				for (long i = 0; i < *length; i++) pcm[i] = pcm[i * channels];
				if (*length == 0) {
					free(pcm);
					pcm = NULL;
					break;
				}
			}
			fseek(f, size + (size & 1), SEEK_CUR);
		}
	fclose(f);
	return pcm;
}

static void scale(short *pcm, int n, float level)
{
	for (int i = 0; i < n; i++) pcm[i] = (short) (pcm[i] * level);
}

static void *recorder(void *arg)
{
	struct stream *s = arg;
	struct device *d = s->dev;
	JNIEnv *env = attach(vm);
	int n = d->rate * d->ptime / 1000;
	short pcm[n];
	jbyteArray frame = (*env)->NewByteArray(env, n * 2);
	struct timespec deadline;
	clock_gettime(CLOCK_MONOTONIC, &deadline);
	while (s->running) {
		for (int i = 0; i < n; i++) {
			if (s->wav != NULL) {
				pcm[i] = s->wav[(long) s->pos];
				if ((s->pos += s->step) >= s->length) s->pos -= s->length;
			} else {
				pcm[i] = (short) (8000 * sin(s->pos));
				if ((s->pos += s->step) >= 2 * M_PI) s->pos -= 2 * M_PI;
			}
		}
		scale(pcm, n, d->capture);
		(*env)->SetByteArrayRegion(env, frame, 0, n * 2, (jbyte *) pcm);
		(*env)->CallVoidMethod(env, s->obj, s->callback, frame, n * 2);
		check(env);
		tick(&deadline, d->ptime);
	}
	(*env)->DeleteLocalRef(env, frame);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void *player(void *arg)
{
	struct stream *s = arg;
	struct device *d = s->dev;
	JNIEnv *env = attach(vm);
	int size = d->rate * d->ptime / 1000 * 2;
	struct timespec deadline;
	clock_gettime(CLOCK_MONOTONIC, &deadline);
	for (int frames = 1; s->running; frames++) {
		jbyteArray frame = (*env)->CallObjectMethod(env, s->obj, s->callback, size);
		check(env);
		int n = frame != NULL ? (*env)->GetArrayLength(env, frame) / 2 : 0;
		if (n > 0) {
			short pcm[n];
			(*env)->GetByteArrayRegion(env, frame, 0, n * 2, (jbyte *) pcm);
			scale(pcm, n, d->playback);
			if (d->out >= 0 && write(d->out, pcm, n * 2) == n * 2) d->written += n * 2;
			if (d->out >= 0 && frames % 100 == 0) header(d);
		}
		(*env)->DeleteLocalRef(env, frame);
		tick(&deadline, d->ptime);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static jlong start(JNIEnv *env, jobject obj, jint rate, int playing)
{
	struct device *d = device(env, obj);
	struct stream *s = calloc(1, sizeof *s);
	char buf[1024];
	s->dev = d;
	s->obj = (*env)->NewGlobalRef(env, obj);
	s->running = 1;
	d->rate = rate;
	if (!d->active) say(d, "audio session activated");
	d->active = 1;
	if (playing) {
		s->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "getFrame", "(I)[B");
		if (d->out < 0 && setting(env, "ios.audio.output", d->index, buf, sizeof buf) != NULL) {
			d->out = open(buf, O_WRONLY | O_CREAT | O_TRUNC, 0644);
			d->outrate = rate;
			d->written = 0;
			if (d->out >= 0) header(d);
			say(d, d->out >= 0 ? "playing into %s" : "can't write %s", buf);
		}
		say(d, "player started at %d Hz, every %d ms", rate, d->ptime);
	} else {
		s->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "putFrame", "([BI)V");
		int wavrate = 0;
		if (setting(env, "ios.audio.input", d->index, buf, sizeof buf) != NULL && (s->wav = load(buf, &s->length, &wavrate)) != NULL) {
			s->step = (double) wavrate / rate;
			say(d, "recorder started at %d Hz, every %d ms, capturing %s", rate, d->ptime, buf);
		} else {
			double hz = setting(env, "ios.audio.tone", d->index, buf, sizeof buf) != NULL ? atof(buf) : 440;
			s->step = 2 * M_PI * hz / rate;
			say(d, "recorder started at %d Hz, every %d ms, capturing a %g Hz tone", rate, d->ptime, hz);
		}
	}
	pthread_create(&s->thread, NULL, playing ? player : recorder, s);
	return (jlong) (intptr_t) s;
}

/* Stops the stream; with both, the audio session is deactivated as well. */
static void stop(JNIEnv *env, jlong handle, jboolean both, int playing)
{
	struct stream *s = (struct stream *) (intptr_t) handle;
	struct device *d = s->dev;
	s->running = 0;
	pthread_join(s->thread, NULL);
	(*env)->DeleteGlobalRef(env, s->obj);
	if (playing && d->out >= 0) header(d);
	free(s->wav);
	free(s);
	say(d, playing ? "player stopped" : "recorder stopped");
	if (both) {
		d->active = 0;
		say(d, "audio session deactivated");
	}
}

static jobjectArray strings(JNIEnv *env, const char **names, int n)
{
	jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, names[i]));
	return array;
}

static float level(jfloat value)
{
	return value < 0 ? 0 : value > 1 ? 1 : value;
}

FN(void, init)(JNIEnv *env, jobject obj, jint rate, jint ptime)
{
	if (vm == NULL) (*env)->GetJavaVM(env, &vm);
	struct device *d = device(env, obj);
	d->rate = rate;
	d->ptime = ptime;
	d->active = 1;
	say(d, "audio session active at %d Hz, %d ms buffers", rate, ptime);
}

FN(jint, getSamplingRate)(JNIEnv *env, jobject obj)
{
	return device(env, obj)->rate;
}

FN(jlong, startPlayer)(JNIEnv *env, jobject obj, jint rate)
{
	return start(env, obj, rate, 1);
}

FN(jlong, startRecorder)(JNIEnv *env, jobject obj, jint rate)
{
	return start(env, obj, rate, 0);
}

FN(void, stopPlayer)(JNIEnv *env, jobject obj, jlong handle, jboolean both)
{
	stop(env, handle, both, 1);
}

FN(void, stopRecorder)(JNIEnv *env, jobject obj, jlong handle, jboolean both)
{
	stop(env, handle, both, 0);
}

FN(void, routeOutputToSpeaker)(JNIEnv *env, jobject obj, jboolean speaker)
{
	say(device(env, obj), "output routed to the %s", speaker ? "Speaker" : "Receiver");
}

FN(jobjectArray, getCaptureDevices)(JNIEnv *env, jobject obj)
{
	const char *names[] = { "Microphone" };
	return strings(env, names, 1);
}

FN(jobjectArray, getPlaybackDevices)(JNIEnv *env, jobject obj)
{
	const char *names[] = { "Receiver", "Speaker" };
	return strings(env, names, 2);
}

FN(jfloat, getCaptureLevel)(JNIEnv *env, jobject obj)
{
	return device(env, obj)->capture;
}

FN(void, setCaptureLevel)(JNIEnv *env, jobject obj, jfloat value)
{
	device(env, obj)->capture = level(value);
}

FN(jfloat, getPlaybackLevel)(JNIEnv *env, jobject obj)
{
	return device(env, obj)->playback;
}

FN(void, setPlaybackLevel)(JNIEnv *env, jobject obj, jfloat value)
{
	device(env, obj)->playback = level(value);
}

FN(jboolean, setAudioSessionActive)(JNIEnv *env, jobject obj, jboolean active)
{
	struct device *d = device(env, obj);
	d->active = active;
	say(d, "audio session %s", active ? "activated" : "deactivated");
	return JNI_TRUE;
}
