/*
 * Exposes PostMessage to page JavaScript and forwards each message to the bridge's post-message
 * callback; any exception, including one from an unset callback, is swallowed.
 */
package com.example.instal.webViewPlugin;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class GrowzeeJavascriptInterface {

    Context context;
    WebBridge webBridge;

    GrowzeeJavascriptInterface(Context c, WebBridge webBridge){
        this.context = c;
        this.webBridge = webBridge;
    }

    @JavascriptInterface
    public void PostMessage(String message){

        try {

            webBridge.postMessage.Post(message);
        }
        catch(Exception e){

        }
    }


}
