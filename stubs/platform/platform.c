/*
 * Stand-in for the app's native platform library (libplatform.so), which can't be had here.
 * It holds the natives that the Java code calls, prints each call with its arguments to stderr,
 * and remembers the base and data of each notification it is handed:
 * NativeCheckNotification(uid, base) is true when a remembered notification of that base holds uid in its data.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct notification {
    char *base;
    char *data;
};

static struct notification *notifications;
static size_t notificationCount;

static char *copyString(JNIEnv *env, jstring value) {
    if (value == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void remember(char *base, char *data) {
    notifications = realloc(notifications, (notificationCount + 1) * sizeof(struct notification));
    notifications[notificationCount].base = base;
    notifications[notificationCount].data = data;
    notificationCount++;
}

static void handOver(JNIEnv *env, const char *name, jstring base, jstring text, jstring title, jstring data,
                     jboolean local, const char *more) {
    char *baseString = copyString(env, base), *textString = copyString(env, text);
    char *titleString = copyString(env, title), *dataString = copyString(env, data);
    fprintf(stderr, "platform: %s(base=\"%s\", text=\"%s\", title=\"%s\", data=\"%s\", local=%d%s)\n",
            name, baseString, textString, titleString, dataString, local, more);
    fflush(stderr);
    free(textString);
    free(titleString);
    remember(baseString, dataString);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    fprintf(stderr, "platform: loaded\n");
    fflush(stderr);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_Starter_startCmd(JNIEnv *env, jclass cls, jstring cmdLine) {
    char *line = copyString(env, cmdLine);
    fprintf(stderr, "platform: startCmd(\"%s\")\n", line);
    fflush(stderr);
    free(line);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeProcessNotification(
        JNIEnv *env, jclass cls, jstring base, jstring text, jstring title, jstring data, jboolean local, jboolean start) {
    handOver(env, "NativeProcessNotification", base, text, title, data, local, start ? ", start=1" : ", start=0");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeStoreNotification(
        JNIEnv *env, jclass cls, jstring base, jstring text, jstring title, jstring data, jboolean local) {
    handOver(env, "NativeStoreNotification", base, text, title, data, local, "");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeFake(JNIEnv *env, jclass cls) {
    fprintf(stderr, "platform: NativeFake()\n");
    fflush(stderr);
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_PushNotificationService_NativeCheckNotification(
        JNIEnv *env, jclass cls, jstring uid, jstring base) {
    char *uidString = copyString(env, uid), *baseString = copyString(env, base);
    jboolean found = JNI_FALSE;
    for (size_t i = 0; i < notificationCount && !found; i++)
        found = strcmp(notifications[i].base, baseString) == 0 && strstr(notifications[i].data, uidString) != NULL;
    fprintf(stderr, "platform: NativeCheckNotification(uid=\"%s\", base=\"%s\") = %d\n", uidString, baseString, found);
    fflush(stderr);
    free(uidString);
    free(baseString);
    return found;
}
