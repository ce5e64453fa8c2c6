/*
 * Stand-in for the native co-auth scheduling engine library "coauth_schedule"
 * (libcoauth_schedule.so), which is not part of this app. coau.CoAuthModule.init loads it;
 * no Java class declares a native method of it, so it exports nothing beyond JNI_OnLoad.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}
