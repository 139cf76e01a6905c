/* Stand-in for Unity's native RenderingPlugin library, which copies each frame into the game's
 * texture. It only reports each frame that it receives. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_example_instal_webViewPlugin_OpenGLWrapper_SetBitmapFromJava(
        JNIEnv *env, jobject self, jint textureId, jbyteArray bytes) {
    jsize length = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    fprintf(stderr, "RenderingPlugin: texture %d received %d bytes\n", (int) textureId, (int) length);
    fflush(stderr);
}
