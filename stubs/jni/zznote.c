/*
 * Stand-in for the app's native library "zznote" (not part of the sources).
 * MainViewPagerActivity loads it and calls checkSign(Context), the app-signature check.
 * The signature can't be checked here, so the check always refuses: it stays in force.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_me_zhouzhuo810_zznote_view_act_MainViewPagerActivity_checkSign(JNIEnv *env, jobject thiz, jobject context) {
    return JNI_FALSE;
}
