/*
 * Stand-in for Unity's IL2CPP runtime (libil2cpp.so): an engine that is not rebuilt here.
 * It holds only the two JNI entry points GIL2CppHotUpdateInterface declares: the global
 * metadata patch directory it is given, handed back on request.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *g_patch_dir = NULL;

JNIEXPORT void JNICALL
Java_com_ralbelio_il2cpphotupdate_GIL2CppHotUpdateInterface_SetGlobalMetaDataPatchDir(JNIEnv *env, jclass cls, jstring dir)
{
    free(g_patch_dir);
    g_patch_dir = NULL;
    if (dir != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
        g_patch_dir = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, dir, chars);
    }
}

JNIEXPORT jstring JNICALL
Java_com_ralbelio_il2cpphotupdate_GIL2CppHotUpdateInterface_GetGlobalMetaDataPatchDir(JNIEnv *env, jclass cls)
{
    return g_patch_dir == NULL ? NULL : (*env)->NewStringUTF(env, g_patch_dir);
}
