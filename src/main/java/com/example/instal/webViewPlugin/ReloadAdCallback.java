/*
 * Argument-less callback that WebBridge stores as reloadAdCallback.
 */
package com.example.instal.webViewPlugin;

public interface ReloadAdCallback {
    public void Reload();
}
