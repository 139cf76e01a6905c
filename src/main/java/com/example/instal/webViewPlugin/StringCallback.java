/*
 * Callback taking a target method name and a text message.
 */
package com.example.instal.webViewPlugin;

public interface StringCallback {
    public void call(String methodName, String message);
}
