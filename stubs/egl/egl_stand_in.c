/*
 * Stand-in for the device's native EGL and GL bindings, which the Robolectric host lacks. It holds
 * only the class set-up that EGL10's constants run; the tests hand the code an EGL10 of their own.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass type) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass type) {
}
