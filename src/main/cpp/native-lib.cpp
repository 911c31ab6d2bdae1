// The native methods of site.dorrano.core.Statics. The values are build properties of pom.xml
// (native.*), passed in by the compiler as PACKAGE_NAME, APP_LABEL, API_URL and V2RAY_UUID.
#include <jni.h>

extern "C" {

JNIEXPORT jstring JNICALL Java_site_dorrano_core_Statics_packageNameJNI(JNIEnv *env, jclass) {
    return env->NewStringUTF(PACKAGE_NAME);
}

JNIEXPORT jstring JNICALL Java_site_dorrano_core_Statics_apiUrlJNI(JNIEnv *env, jclass) {
    return env->NewStringUTF(API_URL);
}

JNIEXPORT jstring JNICALL Java_site_dorrano_core_Statics_appLabelJNI(JNIEnv *env, jclass) {
    return env->NewStringUTF(APP_LABEL);
}

JNIEXPORT jint JNICALL Java_site_dorrano_core_Statics_v2rayUUID(JNIEnv *, jclass) {
    return V2RAY_UUID;
}

}
