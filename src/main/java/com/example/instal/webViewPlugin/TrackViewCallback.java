package com.example.instal.webViewPlugin;

public interface TrackViewCallback {
    public void TrackView(String msg);
}
