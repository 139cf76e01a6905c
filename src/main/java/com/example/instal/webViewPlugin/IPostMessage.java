/*
 * Callback that receives each message posted from page JavaScript.
 */
package com.example.instal.webViewPlugin;

public interface IPostMessage {

    void Post(String message);
}
