/*
 * libdsp: JNI glue of com.smile.telephony.audio.SignalProcessor (and SignalProcessor_old) and of
 * smile.android.api.audio.SignalProcessor. Echo cancellation, noise suppression, AGC and VAD are
 * webrtc::AudioProcessing's, resampling is speexdsp's. Samples are 16-bit little-endian mono and
 * go through the processor in 10 ms chunks. Java keeps init's result, a small index into the
 * table below, in a long field.
 */
#include <jni.h>
#include <string.h>
#include <mutex>
#include <speex/speex_resampler.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioFrame;
using webrtc::AudioProcessing;
using webrtc::GainControl;

struct Dsp {
	AudioProcessing *apm;
	int rate, devRate, frame;	// processing rate, device rate, samples per chunk
	int delay, level;			// echo path delay (ms), analog capture level 0..255
	bool vad;
	SpeexResamplerState *res, *up, *down;	// setResampler's; rate->devRate; devRate->rate
	jbyteArray small, big, rend;
};

static const int MAX_DSP = 64;
static Dsp *table[MAX_DSP];
static std::mutex tableLock;

static Dsp *get(jlong h)
{
	return h > 0 && h < MAX_DSP ? table[h] : NULL;
}

static jint create(int frame, int rate, int devRate)
{
	std::lock_guard<std::mutex> g(tableLock);
	for (int i = 1; i < MAX_DSP; i++) {
		if (table[i]) continue;
		Dsp *d = new Dsp();
		d->apm = AudioProcessing::Create();
		d->frame = frame; d->rate = rate; d->devRate = devRate; d->level = 128;
		d->apm->Initialize(rate, rate, rate, AudioProcessing::kMono, AudioProcessing::kMono, AudioProcessing::kMono);
		table[i] = d;
		return i;
	}
	return -1;
}

static void freeRefs(JNIEnv *env, Dsp *d)
{
	jbyteArray *refs[] = { &d->small, &d->big, &d->rend };
	for (jbyteArray *r : refs) {
		if (*r) env->DeleteGlobalRef(*r);
		*r = NULL;
	}
}

static void freeResampler(SpeexResamplerState *&r)
{
	if (r) speex_resampler_destroy(r);
	r = NULL;
}

static void resampleBytes(SpeexResamplerState *&r, int from, int to, jbyte *in, int inBytes, jbyte *out, int outBytes)
{
	if (!r) r = speex_resampler_init(1, from, to, SPEEX_RESAMPLER_QUALITY_VOIP, NULL);
	spx_uint32_t inLen = inBytes / 2, outLen = outBytes / 2;
	speex_resampler_process_int(r, 0, (spx_int16_t *) in, &inLen, (spx_int16_t *) out, &outLen);
}

/* Capture frames (reverse=false) are processed in place, returning 1 when voice was heard or the
 * VAD is off; far-end frames (reverse=true) only feed the echo canceller. */
static int run(Dsp *d, jbyte *data, int bytes, bool reverse)
{
	AudioFrame f;
	int16_t *pcm = (int16_t *) data;
	int voice = d->vad ? 0 : 1;
	GainControl *gc = d->apm->gain_control();
	bool analog = gc->is_enabled() && gc->mode() == GainControl::kAdaptiveAnalog;
	for (int off = 0; off + d->frame <= bytes / 2; off += d->frame) {
		f.UpdateFrame(0, 0, pcm + off, d->frame, d->rate, AudioFrame::kNormalSpeech, AudioFrame::kVadUnknown, 1);
		if (reverse) {
			d->apm->AnalyzeReverseStream(&f);
			continue;
		}
		d->apm->set_stream_delay_ms(d->delay);
		if (analog) gc->set_stream_analog_level(d->level);
		if (d->apm->ProcessStream(&f) != AudioProcessing::kNoError) continue;
		if (analog) d->level = gc->stream_analog_level();
		memcpy(pcm + off, f.data_, d->frame * 2);
		if (d->vad && d->apm->voice_detection()->stream_has_voice()) voice = 1;
	}
	return voice;
}

static int runArray(JNIEnv *env, Dsp *d, jbyteArray a, bool reverse)
{
	if (!d || !a) return 0;
	jsize bytes = env->GetArrayLength(a);
	jbyte *p = (jbyte *) env->GetPrimitiveArrayCritical(a, NULL);
	int r = run(d, p, bytes, reverse);
	env->ReleasePrimitiveArrayCritical(a, p, 0);
	return r;
}

static void resampleArrays(JNIEnv *env, SpeexResamplerState *&r, int from, int to, jbyteArray in, jbyteArray out)
{
	jsize inBytes = env->GetArrayLength(in), outBytes = env->GetArrayLength(out);
	jbyte *i = (jbyte *) env->GetPrimitiveArrayCritical(in, NULL);
	jbyte *o = (jbyte *) env->GetPrimitiveArrayCritical(out, NULL);
	resampleBytes(r, from, to, i, inBytes, o, outBytes);
	env->ReleasePrimitiveArrayCritical(out, o, 0);
	env->ReleasePrimitiveArrayCritical(in, i, JNI_ABORT);
}

static void destroy(JNIEnv *env, jlong h)
{
	std::lock_guard<std::mutex> g(tableLock);
	Dsp *d = get(h);
	if (!d) return;
	table[h] = NULL;
	freeRefs(env, d);
	freeResampler(d->res); freeResampler(d->up); freeResampler(d->down);
	delete d->apm;
	delete d;
}

static void reset(jlong h)
{
	Dsp *d = get(h);
	if (!d) return;
	d->apm->Initialize();
	SpeexResamplerState *rs[] = { d->res, d->up, d->down };
	for (SpeexResamplerState *r : rs)
		if (r) speex_resampler_reset_mem(r);
}

static void setVAD(jlong h, jint mode)
{
	Dsp *d = get(h);
	if (!d) return;
	// Aggressiveness 1..3: the higher, the likelier a frame is taken as silence.
	d->vad = mode > 0;
	webrtc::VoiceDetection *v = d->apm->voice_detection();
	v->set_likelihood((webrtc::VoiceDetection::Likelihood) (mode > 3 ? 0 : 3 - mode));
	v->Enable(d->vad);
}

static void setAGC(jlong h, jint mode)
{
	Dsp *d = get(h);
	if (!d) return;
	// SignalProcessor.AGC_ANALOG/DIGITAL/FIXED (1..3); anything else switches AGC off.
	GainControl *gc = d->apm->gain_control();
	if (mode >= 1 && mode <= 3) gc->set_mode((GainControl::Mode) (mode - 1));
	gc->Enable(mode >= 1 && mode <= 3);
}

static void setDenoise(jlong h, jint mode)
{
	Dsp *d = get(h);
	if (!d) return;
	webrtc::NoiseSuppression *ns = d->apm->noise_suppression();
	if (mode >= 0) ns->set_level((webrtc::NoiseSuppression::Level) (mode > 3 ? 3 : mode));
	ns->Enable(mode >= 0);
}

static void setEchoCancellation(jlong h, jint ms)
{
	Dsp *d = get(h);
	if (!d) return;
	// ms is the echo path delay; a negative value switches the canceller off.
	if (ms >= 0) d->delay = ms;
	d->apm->echo_cancellation()->Enable(ms >= 0);
}

static jint setResampler(jlong h, jint from, jint to)
{
	Dsp *d = get(h);
	if (!d) return -1;
	freeResampler(d->res);
	int err = 0;
	d->res = speex_resampler_init(1, from, to, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
	return err;
}

static void resample(JNIEnv *env, jlong h, jbyteArray in, jbyteArray out)
{
	Dsp *d = get(h);
	if (d && d->res) resampleArrays(env, d->res, 0, 0, in, out);
}

static jbyteArray arrayRef(JNIEnv *env, jlong h, jbyteArray Dsp::*field, jint length)
{
	Dsp *d = get(h);
	if (!d) return NULL;
	jbyteArray a = env->NewByteArray(length);
	if (d->*field) env->DeleteGlobalRef(d->*field);
	d->*field = (jbyteArray) env->NewGlobalRef(a);
	return a;
}

#define PREFIX(cls, name) Java_##cls##_##name

/* The natives every SignalProcessor class has, bound to one Java class. */
#define DSP_COMMON(cls) \
extern "C" { \
JNIEXPORT void JNICALL PREFIX(cls, destroy)(JNIEnv *env, jobject, jlong h) { destroy(env, h); } \
JNIEXPORT void JNICALL PREFIX(cls, reset)(JNIEnv *, jobject, jlong h) { reset(h); } \
JNIEXPORT jint JNICALL PREFIX(cls, process)(JNIEnv *env, jobject, jlong h, jbyteArray a) { return runArray(env, get(h), a, false); } \
JNIEXPORT void JNICALL PREFIX(cls, render)(JNIEnv *env, jobject, jlong h, jbyteArray a) { runArray(env, get(h), a, true); } \
JNIEXPORT void JNICALL PREFIX(cls, setFilter)(JNIEnv *, jobject, jlong h) { if (Dsp *d = get(h)) d->apm->high_pass_filter()->Enable(true); } \
JNIEXPORT void JNICALL PREFIX(cls, setVAD)(JNIEnv *, jobject, jlong h, jint m) { setVAD(h, m); } \
JNIEXPORT void JNICALL PREFIX(cls, setAGC)(JNIEnv *, jobject, jlong h, jint m) { setAGC(h, m); } \
JNIEXPORT void JNICALL PREFIX(cls, setAGCLevel)(JNIEnv *, jobject, jlong h, jint v) { if (Dsp *d = get(h)) d->apm->gain_control()->set_target_level_dbfs(v); } \
JNIEXPORT void JNICALL PREFIX(cls, setAGCCompressionGain)(JNIEnv *, jobject, jlong h, jint v) { if (Dsp *d = get(h)) d->apm->gain_control()->set_compression_gain_db(v); } \
JNIEXPORT void JNICALL PREFIX(cls, setDenoise)(JNIEnv *, jobject, jlong h, jint m) { setDenoise(h, m); } \
JNIEXPORT void JNICALL PREFIX(cls, setEchoCancellation)(JNIEnv *, jobject, jlong h, jint ms) { setEchoCancellation(h, ms); } \
JNIEXPORT jint JNICALL PREFIX(cls, setResampler)(JNIEnv *, jobject, jlong h, jint from, jint to) { return setResampler(h, from, to); } \
JNIEXPORT void JNICALL PREFIX(cls, resample)(JNIEnv *env, jobject, jlong h, jbyteArray i, jbyteArray o) { resample(env, h, i, o); } \
JNIEXPORT jint JNICALL PREFIX(cls, getSoundCaptureLevel)(JNIEnv *, jobject, jlong h) { Dsp *d = get(h); return d ? d->level : 0; } \
JNIEXPORT void JNICALL PREFIX(cls, setSoundCaptureLevel)(JNIEnv *, jobject, jlong h, jint v) { if (Dsp *d = get(h)) d->level = v; } \
}

/* The shared-array natives: Java fills the global-ref arrays, the My* calls work on them in place. */
#define DSP_ARRAYS(cls) \
extern "C" { \
JNIEXPORT jint JNICALL PREFIX(cls, MyProcess)(JNIEnv *env, jobject, jlong h) { Dsp *d = get(h); return d ? runArray(env, d, d->small, false) : 0; } \
JNIEXPORT void JNICALL PREFIX(cls, MyRender)(JNIEnv *env, jobject, jlong h) { if (Dsp *d = get(h)) runArray(env, d, d->rend, true); } \
JNIEXPORT void JNICALL PREFIX(cls, MyPlayerResample)(JNIEnv *env, jobject, jlong h) { \
	if (Dsp *d = get(h)) resampleArrays(env, d->up, d->rate, d->devRate, d->small, d->big); } \
JNIEXPORT void JNICALL PREFIX(cls, MyRecorderResample)(JNIEnv *env, jobject, jlong h) { \
	if (Dsp *d = get(h)) resampleArrays(env, d->down, d->devRate, d->rate, d->big, d->small); } \
JNIEXPORT jbyteArray JNICALL PREFIX(cls, getSmallArrayReference)(JNIEnv *env, jobject, jlong h, jint n) { return arrayRef(env, h, &Dsp::small, n); } \
JNIEXPORT jbyteArray JNICALL PREFIX(cls, getBigArrayReference)(JNIEnv *env, jobject, jlong h, jint n) { return arrayRef(env, h, &Dsp::big, n); } \
JNIEXPORT jbyteArray JNICALL PREFIX(cls, getRendererArrayReference)(JNIEnv *env, jobject, jlong h, jint n) { return arrayRef(env, h, &Dsp::rend, n); } \
JNIEXPORT void JNICALL PREFIX(cls, removeGlobalReferences)(JNIEnv *env, jobject, jlong h) { if (Dsp *d = get(h)) freeRefs(env, d); } \
}

DSP_COMMON(com_smile_telephony_audio_SignalProcessor)
DSP_ARRAYS(com_smile_telephony_audio_SignalProcessor)
DSP_COMMON(com_smile_telephony_audio_SignalProcessor_1old)
DSP_COMMON(smile_android_api_audio_SignalProcessor)
DSP_ARRAYS(smile_android_api_audio_SignalProcessor)

/* The callers pass (samples in a 10 ms frame, processing rate, device rate), e.g. (80, 8000, 48000). */
extern "C" JNIEXPORT jint JNICALL Java_com_smile_telephony_audio_SignalProcessor_init(JNIEnv *, jobject, jint frame, jint rate, jint devRate)
{
	return create(frame, rate, devRate);
}

extern "C" JNIEXPORT jlong JNICALL Java_com_smile_telephony_audio_SignalProcessor_1old_init(JNIEnv *, jobject, jint rate, jint level, jint ns)
{
	jint h = create(rate / 100, rate, rate);
	if (Dsp *d = get(h)) d->level = level;
	setDenoise(h, ns);
	return h;
}

/* getInstance(sampleRate, agc, ns): one rate for processing and device. */
extern "C" JNIEXPORT jint JNICALL Java_smile_android_api_audio_SignalProcessor_init(JNIEnv *, jobject, jint rate, jint agc, jint ns)
{
	jint h = create(rate / 100, rate, rate);
	setAGC(h, agc);
	setDenoise(h, ns);
	return h;
}
