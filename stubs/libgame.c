/*
 * Stand-in for the game's native engine and renderer (libgame). It implements every native
 * method that com.android.game declares, and reports each call with its arguments through
 * android.util.Log with tag "game", so a run shows what the engine received. It draws nothing.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, message));
}

static void reportString(JNIEnv *env, const char *call, jstring value)
{
    char message[512];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(message, sizeof message, "%s %s", call, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_drawFrame(JNIEnv *env, jclass c) { report(env, "SensorGraphJNI.drawFrame"); }
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_init(JNIEnv *env, jclass c, jobject assets)
{
    report(env, assets ? "SensorGraphJNI.init assets" : "SensorGraphJNI.init null");
}
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_surfaceCreated(JNIEnv *env, jclass c) { report(env, "SensorGraphJNI.surfaceCreated"); }
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_surfaceChanged(JNIEnv *env, jclass c, jint w, jint h)
{
    char message[64];
    snprintf(message, sizeof message, "SensorGraphJNI.surfaceChanged %d %d", (int)w, (int)h);
    report(env, message);
}
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_pause(JNIEnv *env, jclass c) { report(env, "SensorGraphJNI.pause"); }
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_resume(JNIEnv *env, jclass c) { report(env, "SensorGraphJNI.resume"); }
JNIEXPORT void JNICALL Java_com_android_game_SensorGraphJNI_keyChanged(JNIEnv *env, jclass c, jint key, jint pressed, jfloat value)
{
    char message[80];
    snprintf(message, sizeof message, "SensorGraphJNI.keyChanged %d %d %.1f", (int)key, (int)pressed, (double)value);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_android_game_IabManager_nativeSetIabEnabled(JNIEnv *env, jclass c, jobject enabled)
{
    jclass booleanClass = (*env)->FindClass(env, "java/lang/Boolean");
    jboolean value = enabled && (*env)->CallBooleanMethod(env, enabled, (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z"));
    report(env, value ? "IabManager.nativeSetIabEnabled true" : "IabManager.nativeSetIabEnabled false");
}
/* The engine grants every product it is asked to provide. */
JNIEXPORT jboolean JNICALL Java_com_android_game_IabManager_nativeProvideContentForProduct(JNIEnv *env, jclass c, jstring product)
{
    reportString(env, "IabManager.nativeProvideContentForProduct", product);
    return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_com_android_game_IabManager_nativeAddTransaction(JNIEnv *env, jclass c, jstring product, jstring token)
{
    char call[256];
    const char *chars = product ? (*env)->GetStringUTFChars(env, product, NULL) : NULL;
    snprintf(call, sizeof call, "IabManager.nativeAddTransaction %s", chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, product, chars);
    reportString(env, call, token);
}

JNIEXPORT void JNICALL Java_com_android_game_KGooglePlayManager_nativeSetUUID(JNIEnv *env, jclass c, jstring uuid) { reportString(env, "KGooglePlayManager.nativeSetUUID", uuid); }
JNIEXPORT void JNICALL Java_com_android_game_KGooglePlayManager_onAchievementLoad(JNIEnv *env, jclass c, jstring id) { reportString(env, "KGooglePlayManager.onAchievementLoad", id); }
JNIEXPORT void JNICALL Java_com_android_game_KGooglePlayManager_onAchievementLoadFinished(JNIEnv *env, jclass c) { report(env, "KGooglePlayManager.onAchievementLoadFinished"); }

JNIEXPORT void JNICALL Java_com_android_game_IAMMessageManagerBridgeJNI_cloudContinueOverwrite(JNIEnv *env, jclass c) { report(env, "IAMMessageManagerBridgeJNI.cloudContinueOverwrite"); }
JNIEXPORT void JNICALL Java_com_android_game_IAMMessageManagerBridgeJNI_cloudCancelOverwrite(JNIEnv *env, jclass c) { report(env, "IAMMessageManagerBridgeJNI.cloudCancelOverwrite"); }
/* The engine shows every in-app message now, asking BrazeManager for that preference's ordinal. */
JNIEXPORT jint JNICALL Java_com_android_game_IAMMessageManagerBridgeJNI_getInAppMessageDisplayPreference(JNIEnv *env, jclass c)
{
    jclass braze = (*env)->FindClass(env, "com/android/game/BrazeManager");
    jint preference = (*env)->CallStaticIntMethod(env, braze, (*env)->GetStaticMethodID(env, braze, "getPreferenceNow", "()I"));
    char message[80];
    snprintf(message, sizeof message, "IAMMessageManagerBridgeJNI.getInAppMessageDisplayPreference %d", (int)preference);
    report(env, message);
    return preference;
}
