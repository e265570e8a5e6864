/*
 * Stand-in for the native game library "game" (the C++ engine, game and renderer are not rebuilt
 * here). It implements every native method of com.torririx.engine.Platform and IAP; Init answers
 * true, and each call writes one line through android.util.Log with tag "game": its name and
 * arguments, space-separated.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

#define PLATFORM(name) Java_com_torririx_engine_Platform_##name
#define IAP(name) Java_com_torririx_engine_IAP_##name

JNIEXPORT jboolean JNICALL PLATFORM(Init)(JNIEnv *env, jclass c) { say(env, "Init"); return JNI_TRUE; }
JNIEXPORT void JNICALL PLATFORM(Done)(JNIEnv *env, jclass c) { say(env, "Done"); }
JNIEXPORT void JNICALL PLATFORM(Render)(JNIEnv *env, jclass c) { say(env, "Render"); }
JNIEXPORT void JNICALL PLATFORM(Restore)(JNIEnv *env, jclass c) { say(env, "Restore"); }

JNIEXPORT void JNICALL PLATFORM(Resize)(JNIEnv *env, jclass c, jint w, jint h)
{
	char line[64];
	snprintf(line, sizeof line, "Resize %d %d", (int)w, (int)h);
	say(env, line);
}

JNIEXPORT void JNICALL PLATFORM(Touch)(JNIEnv *env, jclass c, jint x, jint y, jint action, jint id)
{
	char line[96];
	snprintf(line, sizeof line, "Touch %d %d %d %d", (int)x, (int)y, (int)action, (int)id);
	say(env, line);
}

JNIEXPORT void JNICALL PLATFORM(Accel)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	char line[96];
	snprintf(line, sizeof line, "Accel %.2f %.2f %.2f", (double)x, (double)y, (double)z);
	say(env, line);
}

/* JNI spells "_" in a method name as "_1". */
JNIEXPORT void JNICALL IAP(on_1restore_1finished)(JNIEnv *env, jclass c) { say(env, "on_restore_finished"); }
JNIEXPORT void JNICALL IAP(on_1restore_1failed)(JNIEnv *env, jclass c) { say(env, "on_restore_failed"); }
JNIEXPORT void JNICALL IAP(on_1purchase_1succeeded)(JNIEnv *env, jclass c) { say(env, "on_purchase_succeeded"); }
JNIEXPORT void JNICALL IAP(on_1purchase_1failed)(JNIEnv *env, jclass c) { say(env, "on_purchase_failed"); }
JNIEXPORT void JNICALL IAP(on_1purchase_1not_1allowed)(JNIEnv *env, jclass c) { say(env, "on_purchase_not_allowed"); }

JNIEXPORT void JNICALL IAP(on_1product_1info)(JNIEnv *env, jclass c, jstring price)
{
	char line[256];
	const char *p = (*env)->GetStringUTFChars(env, price, NULL);
	snprintf(line, sizeof line, "on_product_info %s", p);
	(*env)->ReleaseStringUTFChars(env, price, p);
	say(env, line);
}
