/*
 * Argument-less callback that WebBridge stores as UnityBitmapCallback.
 */
package com.example.instal.webViewPlugin;

public interface PluginCallback {

    void onFrameUpdate();
}
