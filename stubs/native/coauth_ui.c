/*
 * Stand-in for the native co-auth UI engine library "coauth_ui" (libcoauth_ui.so), which is not
 * part of this app. It exports the native methods of
 * com.hihonor.coauthservice.communication.widget.AuthControlUiProcessor; each accepts the call
 * and returns.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_widget_AuthControlUiProcessor_nativeProcessCancelAuth(
    JNIEnv *env, jclass clazz, jlong sessionId, jlong authType, jstring udid, jint retCode)
{
    (void)env; (void)clazz; (void)sessionId; (void)authType; (void)udid; (void)retCode;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_communication_widget_AuthControlUiProcessor_nativeProcessRetryAuth(
    JNIEnv *env, jclass clazz, jlong sessionId, jlong authType, jstring udid)
{
    (void)env; (void)clazz; (void)sessionId; (void)authType; (void)udid;
}
