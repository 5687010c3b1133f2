/* Stand-in for the game's native engine and renderer (not rebuilt here): each native method of MainActivity
 * logs its name and arguments through android.util.Log with the tag "native-lib"; render draws nothing. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
    char text[256];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "native-lib"), (*env)->NewStringUTF(env, text));
}

static void sayString(JNIEnv *env, const char *format, jstring string) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    say(env, format, chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

#define NATIVE(name, ...) \
    JNIEXPORT void JNICALL Java_me_dravivan_DravivanAndroid_MainActivity_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

NATIVE(createEngine, jint width, jint height, jobject assets) { say(env, "createEngine %d %d", width, height); }
NATIVE(editBoxKeyboardHidden) { say(env, "editBoxKeyboardHidden"); }
NATIVE(editBoxKeyboardShown, jint height) { say(env, "editBoxKeyboardShown %d", height); }
NATIVE(editBoxFinished) { say(env, "editBoxFinished"); }
NATIVE(editBoxTextSet, jstring text) { sayString(env, "editBoxTextSet %s", text); }
NATIVE(editBoxAdded, jint height, jint added) { say(env, "editBoxAdded %d %d", height, added); }
NATIVE(tapBegin, jint x, jint y) { say(env, "tapBegin %d %d", x, y); }
NATIVE(tapMove, jint x, jint y) { say(env, "tapMove %d %d", x, y); }
NATIVE(tapEnd, jint x, jint y) { say(env, "tapEnd %d %d", x, y); }
NATIVE(boughtCrystals) { say(env, "boughtCrystals"); }
NATIVE(setOldShit) { say(env, "setOldShit"); }
NATIVE(setLanguage, jint language) { say(env, "setLanguage %d", language); }
NATIVE(render) { say(env, "render"); }
NATIVE(destroyEngine) { say(env, "destroyEngine"); }

NATIVE(setCrystalsPrice, jdouble price, jstring currency) {
    char format[64];
    snprintf(format, sizeof format, "setCrystalsPrice %g %%s", price);
    sayString(env, format, currency);
}
