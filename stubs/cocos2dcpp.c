/*
 * Stand-in for the engine's native library libcocos2dcpp, which cannot be had here. Each native method the
 * app calls logs its name and arguments through android.util.Log (tag "cocos2dcpp"), so a run can see what
 * reached the engine.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *call, jstring arg, int number) {
	const char *text = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
	char line[1024];
	if (number >= 0)
		snprintf(line, sizeof line, "%s %s %d", call, text ? text : "null", number);
	else
		snprintf(line, sizeof line, "%s %s", call, text ? text : "null");
	if (text)
		(*env)->ReleaseStringUTFChars(env, arg, text);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_cn_com_selnotix_kits_KKNetWorkState_getNetWorkState(JNIEnv *env, jobject self, jstring state) {
	logCall(env, "getNetWorkState", state, -1);
}

JNIEXPORT void JNICALL Java_cn_com_selnotix_kits_LMVoicePlay_onVoiceFinished(JNIEnv *env, jclass cls, jstring path) {
	logCall(env, "onVoiceFinished", path, -1);
}

JNIEXPORT void JNICALL Java_cn_com_selnotix_kits_LMFilePicker_onImageSelected(JNIEnv *env, jclass cls, jstring path, jint requestCode) {
	logCall(env, "onImageSelected", path, requestCode);
}
