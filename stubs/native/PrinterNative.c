/*
 * Stand-in for the printer SDK's native library "PrinterNative", which can't be had. It links the
 * native methods that the Java code declares: DFunction.dataprocesser hands the data on unchanged,
 * NativeUtil.getEncryp gives an empty string and NativeUtil.init gives no keys.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_galnotra_libnative_DFunction_dataprocesser(JNIEnv *env, jclass clazz,
        jbyteArray data, jint dwType, jint numThreads, jobject listener) {
    jclass type = (*env)->GetObjectClass(env, listener);
    jmethodID onProcessed = (*env)->GetMethodID(env, type, "onProcessed", "([B)V");
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, length);
    if (length > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        (*env)->SetByteArrayRegion(env, out, 0, length, bytes);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    (*env)->CallVoidMethod(env, listener, onProcessed, out);
}

JNIEXPORT jstring JNICALL Java_com_galnotra_base_utils_NativeUtil_getEncryp(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL Java_com_galnotra_base_utils_NativeUtil_init(JNIEnv *env, jclass clazz, jstring str) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}
