/*
 * Stand-in for the native co-auth messenger engine library "coauth_messenger"
 * (libcoauth_messenger.so), which is not part of this app. It exports the native methods of
 * com.hihonor.coauthservice.communication.CoMessenger; each accepts the call and returns.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessAuthCount(
    JNIEnv *env, jclass clazz, jint type)
{
    (void)env; (void)clazz; (void)type;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessClientMsg(
    JNIEnv *env, jclass clazz, jint clientId, jbyteArray msg)
{
    (void)env; (void)clazz; (void)clientId; (void)msg;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessPeerMsg(
    JNIEnv *env, jclass clazz, jstring targetDevice, jbyteArray msg)
{
    (void)env; (void)clazz; (void)targetDevice; (void)msg;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessKeepAlive(
    JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessTimerMsg(
    JNIEnv *env, jclass clazz, jint eventId, jbyteArray msg)
{
    (void)env; (void)clazz; (void)eventId; (void)msg;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_CoMessenger_nativeProcessConnectTrigger(
    JNIEnv *env, jclass clazz, jstring ipInt, jint connected, jint dev, jint type)
{
    (void)env; (void)clazz; (void)ipInt; (void)connected; (void)dev; (void)type;
}
