/*
 * Argument-less callback that WebBridge stores as measurementCallback.
 */
package com.example.instal.webViewPlugin;

public interface MeasurementCallback {
    public void Measure();
}
