/*
 * Declares a native method taking a texture id and a byte array.
 */
package com.example.instal.webViewPlugin;

public class OpenGLWrapper {

    public native void SetBitmapFromJava(int textureID, byte[] byteArray);
}
