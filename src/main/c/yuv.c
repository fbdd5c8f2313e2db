/*
 * libyuv (the project's, holding the system libyuv linked in statically): JNI glue of
 * smile.android.api.video.AVCaptureStream.rotate. Rotates an NV21 frame of width x height by
 * 0, 90, 180 or 270 degrees clockwise; the VU plane turns as one plane of 16-bit pixels, so it
 * stays interleaved V, U.
 */
#include <jni.h>
#include <stdint.h>
#include <libyuv/rotate.h>

JNIEXPORT jbyteArray JNICALL Java_smile_android_api_video_AVCaptureStream_rotate(JNIEnv *env, jobject obj,
		jbyteArray src, jint len, jint width, jint height, jint degree)
{
	enum RotationMode mode = (enum RotationMode) degree;
	int dstWidth = (degree == 90 || degree == 270) ? height : width;
	jbyteArray dst = (*env)->NewByteArray(env, len);
	uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	int ySize = width * height;
	RotatePlane(s, width, d, dstWidth, width, height, mode);
	RotatePlane_16((uint16_t *) (s + ySize), width / 2, (uint16_t *) (d + ySize), dstWidth / 2,
			width / 2, height / 2, mode);
	(*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
	return dst;
}
