/*
 * Stand-in for the native co-auth resource pool library "coauthrespool" (libcoauthrespool.so),
 * which is not part of this app. It exports the native methods of
 * com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil and keeps a table of the
 * executors added (copies of AuthResItem, keyed by executorId): addAuthRes adds or replaces an
 * entry, deleteAuthRes removes one, selectAuthRes answers from the table. authResReady,
 * executorSendResult and executorSendData accept the call.
 * Status codes are those CoAuthResPoolLibUtil names.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define RESPOOL_OK 0
#define RESPOOL_RWLOCK_INIT_ERROR (-101)
#define RESPOOL_INPUT_PARAM_IS_NULL (-102)
#define RESPOOL_INPUT_PARAM_IS_INVALID (-103)
#define RESPOOL_MALLOC_ERROR (-105)

#define AUTH_RES_ITEM "com/hihonor/coauthservice/coauthrespool/model/AuthResItem"

/* A copied Java byte[]; isSet is 0 for a null array. */
typedef struct {
    jbyte *data;
    jsize len;
    int isSet;
} Bytes;

typedef struct Entry {
    Bytes executorId;
    Bytes groupId;
    Bytes publicKey;
    Bytes secRegDeviceId;
    jint authType;
    jint execType;
    jint execAbility;
    struct Entry *next;
} Entry;

static Entry *g_pool = NULL;
static pthread_rwlock_t g_lock;
static int g_lockReady = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    g_lockReady = (pthread_rwlock_init(&g_lock, NULL) == 0);
    return JNI_VERSION_1_6;
}

static int CopyIn(JNIEnv *env, jbyteArray array, Bytes *out)
{
    out->data = NULL;
    out->len = 0;
    out->isSet = 0;
    if (array == NULL) {
        return RESPOOL_OK;
    }
    out->len = (*env)->GetArrayLength(env, array);
    out->data = malloc(out->len > 0 ? (size_t)out->len : 1);
    if (out->data == NULL) {
        return RESPOOL_MALLOC_ERROR;
    }
    (*env)->GetByteArrayRegion(env, array, 0, out->len, out->data);
    out->isSet = 1;
    return RESPOOL_OK;
}

static jbyteArray CopyOut(JNIEnv *env, const Bytes *in)
{
    if (!in->isSet) {
        return NULL;
    }
    jbyteArray array = (*env)->NewByteArray(env, in->len);
    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, in->len, in->data);
    }
    return array;
}

static jbyteArray GetBytesField(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    return (jbyteArray)(*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[B"));
}

static jint GetIntField(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void FreeEntry(Entry *entry)
{
    if (entry == NULL) {
        return;
    }
    free(entry->executorId.data);
    free(entry->groupId.data);
    free(entry->publicKey.data);
    free(entry->secRegDeviceId.data);
    free(entry);
}

static int SameId(const Bytes *a, const jbyte *id, jsize len)
{
    return a->len == len && memcmp(a->data, id, (size_t)len) == 0;
}

/* Finds the link that points at the entry with this executorId; the caller holds the lock. */
static Entry **FindLink(const jbyte *id, jsize len)
{
    Entry **link = &g_pool;
    while (*link != NULL && !SameId(&(*link)->executorId, id, len)) {
        link = &(*link)->next;
    }
    return link;
}

JNIEXPORT jint JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_addAuthRes(
    JNIEnv *env, jclass clazz, jobject authItem)
{
    (void)clazz;
    if (!g_lockReady) {
        return RESPOOL_RWLOCK_INIT_ERROR;
    }
    if (authItem == NULL) {
        return RESPOOL_INPUT_PARAM_IS_NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, authItem);
    jbyteArray executorId = GetBytesField(env, authItem, cls, "executorId");
    if (executorId == NULL || (*env)->GetArrayLength(env, executorId) == 0) {
        return RESPOOL_INPUT_PARAM_IS_INVALID;
    }

    Entry *entry = calloc(1, sizeof(Entry));
    if (entry == NULL) {
        return RESPOOL_MALLOC_ERROR;
    }
    if (CopyIn(env, executorId, &entry->executorId) != RESPOOL_OK
        || CopyIn(env, GetBytesField(env, authItem, cls, "groupId"), &entry->groupId) != RESPOOL_OK
        || CopyIn(env, GetBytesField(env, authItem, cls, "publicKey"), &entry->publicKey) != RESPOOL_OK
        || CopyIn(env, GetBytesField(env, authItem, cls, "secRegDeviceId"), &entry->secRegDeviceId)
            != RESPOOL_OK) {
        FreeEntry(entry);
        return RESPOOL_MALLOC_ERROR;
    }
    entry->authType = GetIntField(env, authItem, cls, "authType");
    entry->execType = GetIntField(env, authItem, cls, "execType");
    entry->execAbility = GetIntField(env, authItem, cls, "execAbility");

    /* An executor added again replaces its earlier entry. */
    pthread_rwlock_wrlock(&g_lock);
    Entry **link = FindLink(entry->executorId.data, entry->executorId.len);
    Entry *old = *link;
    entry->next = (old != NULL) ? old->next : NULL;
    *link = entry;
    pthread_rwlock_unlock(&g_lock);
    FreeEntry(old);
    return RESPOOL_OK;
}

JNIEXPORT jint JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_deleteAuthRes(
    JNIEnv *env, jclass clazz, jbyteArray executorId)
{
    (void)clazz;
    if (!g_lockReady) {
        return RESPOOL_RWLOCK_INIT_ERROR;
    }
    Bytes id;
    if (executorId == NULL) {
        return RESPOOL_INPUT_PARAM_IS_NULL;
    }
    if (CopyIn(env, executorId, &id) != RESPOOL_OK) {
        return RESPOOL_MALLOC_ERROR;
    }

    /* An executor that is not in the table cannot be deleted. */
    pthread_rwlock_wrlock(&g_lock);
    Entry **link = FindLink(id.data, id.len);
    Entry *found = *link;
    if (found != NULL) {
        *link = found->next;
    }
    pthread_rwlock_unlock(&g_lock);
    free(id.data);
    FreeEntry(found);
    return (found != NULL) ? RESPOOL_OK : RESPOOL_INPUT_PARAM_IS_INVALID;
}

JNIEXPORT jobject JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_selectAuthRes(
    JNIEnv *env, jclass clazz, jbyteArray userId)
{
    (void)clazz;
    if (!g_lockReady || userId == NULL) {
        return NULL;
    }
    Bytes id;
    if (CopyIn(env, userId, &id) != RESPOOL_OK) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, AUTH_RES_ITEM);
    if (cls == NULL) {
        free(id.data);
        return NULL;
    }

    /* Answers a new AuthResItem copied from the entry with this id, or null. */
    jobject item = NULL;
    pthread_rwlock_rdlock(&g_lock);
    Entry *found = *FindLink(id.data, id.len);
    if (found != NULL) {
        item = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    }
    if (item != NULL) {
        (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "executorId", "[B"),
            CopyOut(env, &found->executorId));
        (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "groupId", "[B"),
            CopyOut(env, &found->groupId));
        (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "publicKey", "[B"),
            CopyOut(env, &found->publicKey));
        (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "secRegDeviceId", "[B"),
            CopyOut(env, &found->secRegDeviceId));
        (*env)->SetIntField(env, item, (*env)->GetFieldID(env, cls, "authType", "I"), found->authType);
        (*env)->SetIntField(env, item, (*env)->GetFieldID(env, cls, "execType", "I"), found->execType);
        (*env)->SetIntField(env, item, (*env)->GetFieldID(env, cls, "execAbility", "I"),
            found->execAbility);
    }
    pthread_rwlock_unlock(&g_lock);
    free(id.data);
    return item;
}

JNIEXPORT void JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_authResReady(
    JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
}

JNIEXPORT jint JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_executorSendResult(
    JNIEnv *env, jclass clazz, jobject endMsg)
{
    (void)env;
    (void)clazz;
    return (endMsg == NULL) ? RESPOOL_INPUT_PARAM_IS_NULL : RESPOOL_OK;
}

JNIEXPORT jint JNICALL
Java_com_hihonor_coauthservice_coauthrespool_utils_CoAuthResPoolLibUtil_executorSendData(
    JNIEnv *env, jclass clazz, jobject envelope)
{
    (void)env;
    (void)clazz;
    return (envelope == NULL) ? RESPOOL_INPUT_PARAM_IS_NULL : RESPOOL_OK;
}
