/*
 * Stand-in for the app's native library, which is not in the tree and can't be had (its name is hidden and
 * comes out as "", so System.loadLibrary("") looks for lib.so). The build compiles this file into
 * target/jni/lib.so; its init does nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_io_belnetia_jni_JNIHelper_init(JNIEnv *env, jclass cls, jobject context) {
}
