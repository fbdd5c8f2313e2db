/*
 * libopuscodec: JNI glue of com.smile.telephony.codec.Opus on libopus. The handles Java keeps are
 * the encoder and decoder pointers.
 */
#include <jni.h>
#include <opus/opus.h>

#define OPUS_FN(type, name) JNIEXPORT type JNICALL Java_com_smile_telephony_codec_Opus_##name
#define ENC(h) ((OpusEncoder *) (intptr_t) (h))
#define DEC(h) ((OpusDecoder *) (intptr_t) (h))

OPUS_FN(jlong, encoder_1create)(JNIEnv *env, jclass cls, jint rate, jint channels)
{
	int err;
	return (jlong) (intptr_t) opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
}

OPUS_FN(jlong, decoder_1create)(JNIEnv *env, jclass cls, jint rate, jint channels)
{
	int err;
	return (jlong) (intptr_t) opus_decoder_create(rate, channels, &err);
}

OPUS_FN(void, encoder_1destroy)(JNIEnv *env, jclass cls, jlong h)
{
	if (h) opus_encoder_destroy(ENC(h));
}

OPUS_FN(void, decoder_1destroy)(JNIEnv *env, jclass cls, jlong h)
{
	if (h) opus_decoder_destroy(DEC(h));
}

/* The encoder setters: each hands its value to one opus_encoder_ctl request. */
#define SETTER(name, request) \
OPUS_FN(jint, name)(JNIEnv *env, jclass cls, jlong h, jint v) { return opus_encoder_ctl(ENC(h), request(v)); }

SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
SETTER(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)

/* Returns the packet length in bytes, or an Opus error code (< 0). */
OPUS_FN(jint, encode)(JNIEnv *env, jclass cls, jlong h, jshortArray pcm, jint samples, jbyteArray out, jint maxout)
{
	jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	int n = opus_encode(ENC(h), in, samples, (unsigned char *) o, maxout);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	return n;
}

/* A null packet asks for loss concealment of `samples` samples. Returns the decoded samples per
 * channel, or an Opus error code (< 0). */
OPUS_FN(jint, decode)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint inlen, jshortArray pcm, jint samples, jint fec)
{
	jbyte *in = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	jshort *o = (*env)->GetShortArrayElements(env, pcm, NULL);
	int n = opus_decode(DEC(h), (const unsigned char *) in, in ? inlen : 0, o, samples, fec);
	(*env)->ReleaseShortArrayElements(env, pcm, o, 0);
	if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	return n;
}
