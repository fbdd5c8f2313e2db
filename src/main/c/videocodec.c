/*
 * libvideocodec: JNI glue of com.smile.telephony.codec.video.Codec on libavcodec (H.263 and H.263+
 * encoders, H.263 and H.264 decoders, libx264 for H.264 encoding) and libswscale (pixel format and
 * size conversion). The handle Java keeps points to a struct vc.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

#define VC_FN(type, name) JNIEXPORT type JNICALL Java_com_smile_telephony_codec_video_Codec_##name
#define VC(h) ((struct vc *) (intptr_t) (h))

struct vc {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *pkt;
	struct SwsContext *sws;
	int64_t pts;
	int decoded; /* a picture came out of the decoder */
};

/* The project's pixel format names; "RGB24" is blue, green, red in memory, as the capture gives it. */
static enum AVPixelFormat pixfmt(JNIEnv *env, jstring name)
{
	static const char *names[] = { "RGB24", "RGBA", "NV21", "NV12", "YUV420P", "I420" };
	static const enum AVPixelFormat fmts[] = { AV_PIX_FMT_BGR24, AV_PIX_FMT_RGBA, AV_PIX_FMT_NV21,
			AV_PIX_FMT_NV12, AV_PIX_FMT_YUV420P, AV_PIX_FMT_YUV420P };
	enum AVPixelFormat f = AV_PIX_FMT_NONE;
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	for (int i = 0; s && i < 6; i++)
		if (!strcmp(s, names[i]))
			f = fmts[i];
	if (s)
		(*env)->ReleaseStringUTFChars(env, name, s);
	return f;
}

/* codec: 0 H.263, 1 H.263+, 2 H.264. Returns 0 when the codec can't be opened. */
VC_FN(jlong, nOpen)(JNIEnv *env, jclass cls, jboolean encoder, jint codec, jint width, jint height,
		jint bitrate, jint fps, jint keyint, jint profile, jint level, jint payload)
{
	static const char *encoders[] = { "h263", "h263p", "libx264" };
	static const enum AVCodecID ids[] = { AV_CODEC_ID_H263, AV_CODEC_ID_H263, AV_CODEC_ID_H264 };
	const AVCodec *c = encoder ? avcodec_find_encoder_by_name(encoders[codec]) : avcodec_find_decoder(ids[codec]);
	struct vc *v = calloc(1, sizeof(struct vc));
	v->ctx = avcodec_alloc_context3(c);
	v->frame = av_frame_alloc();
	v->pkt = av_packet_alloc();
	v->ctx->thread_count = 1;
	av_log_set_level(AV_LOG_ERROR);
	if (!encoder)
		v->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	else {
		v->ctx->width = width;
		v->ctx->height = height;
		v->ctx->pix_fmt = AV_PIX_FMT_YUV420P;
		v->ctx->time_base = (AVRational) { 1, fps > 0 ? fps : 30 };
		v->ctx->framerate = (AVRational) { fps > 0 ? fps : 30, 1 };
		v->ctx->bit_rate = bitrate;
		v->ctx->gop_size = keyint > 0 ? keyint : 60;
		v->ctx->max_b_frames = 0;
		if (codec == 2) {
			static const char *names[] = { "baseline", "main", "high" };
			int p = profile == 77 ? 1 : profile == 100 ? 2 : 0;
			av_opt_set(v->ctx->priv_data, "profile", names[p], 0);
			av_opt_set(v->ctx->priv_data, "preset", "veryfast", 0);
			av_opt_set(v->ctx->priv_data, "tune", "zerolatency", 0);
			av_opt_set(v->ctx->priv_data, "forced-idr", "1", 0);
			if (level > 0)
				v->ctx->level = level == 27 ? 9 : level; /* 27: the project's name of level 1b */
		} else
			av_opt_set_int(v->ctx->priv_data, "ps", payload, 0); /* RTP payload size: a GOB starts before each packet fills */
	}
	if (!c || avcodec_open2(v->ctx, c, NULL) < 0) {
		avcodec_free_context(&v->ctx);
		av_frame_free(&v->frame);
		av_packet_free(&v->pkt);
		free(v);
		return 0;
	}
	return (jlong) (intptr_t) v;
}

VC_FN(void, nClose)(JNIEnv *env, jclass cls, jlong h)
{
	struct vc *v = VC(h);
	avcodec_free_context(&v->ctx);
	av_frame_free(&v->frame);
	av_packet_free(&v->pkt);
	sws_freeContext(v->sws);
	free(v);
}

/* Drains the codec's output packets into one array; null when there is none yet. */
static jbyteArray encoded(JNIEnv *env, struct vc *v)
{
	uint8_t *buf = NULL;
	int size = 0;
	while (avcodec_receive_packet(v->ctx, v->pkt) == 0) {
		buf = realloc(buf, size + v->pkt->size);
		memcpy(buf + size, v->pkt->data, v->pkt->size);
		size += v->pkt->size;
		av_packet_unref(v->pkt);
	}
	jbyteArray out = NULL;
	if (size > 0) {
		out = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) buf);
	}
	free(buf);
	return out;
}

/* Encodes one picture of the codec's size, packed rows of pixel format fmt; key forces an intra
 * (IDR) picture. Returns the coded picture, or null. */
VC_FN(jbyteArray, nEncode)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint len, jstring fmt,
		jboolean key, jint flags)
{
	struct vc *v = VC(h);
	AVCodecContext *ctx = v->ctx;
	enum AVPixelFormat f = pixfmt(env, fmt);
	if (f == AV_PIX_FMT_NONE || len < av_image_get_buffer_size(f, ctx->width, ctx->height, 1))
		return NULL;
	v->frame->format = ctx->pix_fmt;
	v->frame->width = ctx->width;
	v->frame->height = ctx->height;
	if (av_frame_get_buffer(v->frame, 0) < 0)
		return NULL;
	uint8_t *src[4];
	int stride[4];
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	av_image_fill_arrays(src, stride, (uint8_t *) in, f, ctx->width, ctx->height, 1);
	v->sws = sws_getCachedContext(v->sws, ctx->width, ctx->height, f, ctx->width, ctx->height,
			ctx->pix_fmt, flags, NULL, NULL, NULL);
	sws_scale(v->sws, (const uint8_t * const *) src, stride, 0, ctx->height, v->frame->data, v->frame->linesize);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	v->frame->pts = v->pts++;
	v->frame->pict_type = key ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE;
	int ret = avcodec_send_frame(ctx, v->frame);
	av_frame_unref(v->frame);
	return ret < 0 ? NULL : encoded(env, v);
}

/* Decodes one coded picture. info gets: [0] 0 picture, 1 none yet, 2 error, 3 corrupted picture,
 * 4 no reference (error before any picture); [1], [2] the picture's size; [3], [4] the output
 * size (outw x outh, or the picture's when 0); [5], [6] the sample aspect ratio. Returns the picture
 * converted to fmt (packed rows), an empty array when none came out, or null. */
VC_FN(jbyteArray, nDecode)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint len, jint outw,
		jint outh, jstring fmt, jint flags, jintArray info)
{
	struct vc *v = VC(h);
	jint r[7] = { 0 };
	jbyteArray out = NULL;
	enum AVPixelFormat f = pixfmt(env, fmt);
	if (av_new_packet(v->pkt, len) < 0)
		return NULL;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) v->pkt->data);
	int ret = avcodec_send_packet(v->ctx, v->pkt);
	av_packet_unref(v->pkt);
	if (ret >= 0)
		ret = avcodec_receive_frame(v->ctx, v->frame);
	if (ret == AVERROR(EAGAIN)) {
		r[0] = 1;
		out = (*env)->NewByteArray(env, 0);
	} else if (ret < 0 || f == AV_PIX_FMT_NONE) {
		r[0] = v->decoded ? 2 : 4;
	} else {
		AVFrame *fr = v->frame;
		v->decoded = 1;
		r[0] = (fr->flags & AV_FRAME_FLAG_CORRUPT) || fr->decode_error_flags ? 3 : 0;
		r[1] = fr->width;
		r[2] = fr->height;
		r[3] = outw > 0 ? outw : fr->width;
		r[4] = outh > 0 ? outh : fr->height;
		r[5] = fr->sample_aspect_ratio.num;
		r[6] = fr->sample_aspect_ratio.den;
		int size = av_image_get_buffer_size(f, r[3], r[4], 1);
		out = (*env)->NewByteArray(env, size);
		jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
		uint8_t *dst[4];
		int stride[4];
		av_image_fill_arrays(dst, stride, (uint8_t *) o, f, r[3], r[4], 1);
		v->sws = sws_getCachedContext(v->sws, fr->width, fr->height, fr->format, r[3], r[4], f, flags,
				NULL, NULL, NULL);
		sws_scale(v->sws, (const uint8_t * const *) fr->data, fr->linesize, 0, fr->height, dst, stride);
		(*env)->ReleaseByteArrayElements(env, out, o, 0);
		av_frame_unref(fr);
	}
	(*env)->SetIntArrayRegion(env, info, 0, 7, r);
	return out;
}
