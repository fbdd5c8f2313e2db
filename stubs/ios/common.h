/*
 * Shared by the stand-ins of the iOS app's native layer (audio.c, callkit.c): settings read from
 * Java system properties and threads attached to the JVM.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

/*
 * The system property name as a C string in buf, or NULL when it is unset. A comma list gives the
 * n-th instance (from 0) its own entry, the last entry serving the rest.
 */
static char *setting(JNIEnv *env, const char *name, int n, char *buf, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	if (value == NULL) return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL), *s = chars, *comma;
	for (; n > 0 && (comma = strchr(s, ',')) != NULL; n--) s = comma + 1;
	size_t len = strcspn(s, ",");
	if (len >= size) len = size - 1;
	memcpy(buf, s, len);
	buf[len] = 0;
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return buf;
}

/* Threads of the stand-ins are attached as daemons, so they never hold up the JVM's exit. */
static JNIEnv *attach(JavaVM *vm)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	return env;
}

/* Prints and clears an exception a callback into Java left pending. */
static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}
