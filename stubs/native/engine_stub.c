/*
 * Stand-in for the native sound engine (libwave2 / libwave3). The real engine is a host program
 * that is not rebuilt here. This file only forwards each JNI method of EngineLinkGLSL and
 * AppEngine to the Java stand-in class stubs.engine.EngineStandIn, which does the work.
 * The build compiles it twice, into libwave2.so and libwave3.so.
 */
#include <jni.h>

#define STAND_IN "stubs/engine/EngineStandIn"

static jclass standIn(JNIEnv *env)
{
    return (*env)->FindClass(env, STAND_IN);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_shellWrapperCommand(JNIEnv *env, jobject self, jstring command)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "command", "(Ljava/lang/Object;Ljava/lang/String;)V"), self, command);
}

JNIEXPORT jstring JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_shellWrapperRequestString(JNIEnv *env, jobject self, jstring request)
{
    jclass c = standIn(env);
    return (jstring) (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "requestString", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;"), self, request);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_postMidi2(JNIEnv *env, jobject self, jint channel, jint note, jboolean onOff)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "postMidi", "(Ljava/lang/Object;IIZ)V"), self, channel, note, onOff);
}

JNIEXPORT jint JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_shellWrapperRequestData(JNIEnv *env, jobject self, jstring request, jint param, jbyteArray data, jint size)
{
    jclass c = standIn(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "requestData", "(Ljava/lang/Object;Ljava/lang/String;I[BI)I"), self, request, param, data, size);
}

JNIEXPORT jfloat JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_shellWrapperRequestValue(JNIEnv *env, jobject self, jint id)
{
    jclass c = standIn(env);
    return (*env)->CallStaticFloatMethod(env, c, (*env)->GetStaticMethodID(env, c, "requestValue", "(Ljava/lang/Object;I)F"), self, id);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_enginelink_EngineLinkGLSL_shellWrapperRequestValueArray(JNIEnv *env, jobject self, jint type)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "requestValueArray", "(Ljava/lang/Object;I)V"), self, type);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_grandpianofree_core_AppEngine_TweakData1(JNIEnv *env, jobject self, jstring src, jstring dst)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "tweakData1", "(Ljava/lang/String;Ljava/lang/String;)V"), src, dst);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_grandpianofree_core_AppEngine_TweakData2(JNIEnv *env, jobject self, jstring src, jstring dst)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "tweakData2", "(Ljava/lang/String;Ljava/lang/String;)V"), src, dst);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_grandpianofree_core_AppEngine_TweakPath(JNIEnv *env, jobject self, jstring external, jstring phone, jboolean initialize)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "tweakPath", "(Ljava/lang/String;Ljava/lang/String;Z)V"), external, phone, initialize);
}

JNIEXPORT void JNICALL
Java_com_soltarix_android_grandpianofree_core_AppEngine_TweakSapa(JNIEnv *env, jobject self, jstring path)
{
    jclass c = standIn(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "tweakSapa", "(Ljava/lang/String;)V"), path);
}
