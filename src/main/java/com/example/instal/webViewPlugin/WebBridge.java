package com.example.instal.webViewPlugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Entry object the game calls into. It forwards rendering, loading, JavaScript, preference reads
 * and lifecycle calls to a WebViewManager created in init, and it stores the callbacks the game
 * registers. Only init, dispose and readFromSharedPreferences catch exceptions. Every other
 * forwarding method uses webViewManager directly, so it must follow a successful init and precede
 * dispose. Preference writes and clearing go through TcfManager instead and need no manager. The
 * string callback should be set before init so that init failures are reported.
 */
public class WebBridge {

    /**
     * Null before init, after a failed init, and after a successful dispose.
     */
    WebViewManager webViewManager;
    PluginCallback UnityBitmapCallback;
    StringCallback stringCallback;
    IPostMessage postMessage;
    MeasurementCallback measurementCallback;
    ReloadAdCallback reloadAdCallback;
    TrackViewCallback trackViewCallback;

    public void init(int width, int height){

        // A failed construction leaves webViewManager null and is reported to the game.
        try {

            // The width and height are passed straight to the manager.
            webViewManager = new WebViewManager(UnityPlayer.currentActivity, this, width, height);

        }
        catch(Exception e){
            // getMessage may be null, which yields the text "webview init failed: null".
            if (stringCallback != null) stringCallback.call("LogJava","webview init failed: " + e.getMessage());
        }


    }

    public void dispose(){

        try{
            // The rendering thread is stopped before the WebView is unloaded.
            webViewManager.stopHandlerThread();
            webViewManager.unloadWebView();
            // Only reached if both calls succeed. Any exception skips the null assignment and is
            // reported to the game instead.
            webViewManager = null;

            if (stringCallback != null) stringCallback.call("LogJava","webview successfully disposed");

        }catch(Exception e){
            if (stringCallback != null) stringCallback.call("LogJava","webview dispose failed: " + e.getMessage());
        }
    }

    public void stopWebviewRendering(){
        webViewManager.stopHandlerThread();
    }

    public void startWebviewRendering(){
        webViewManager.startHandlerThread();
    }

    public void SetUnityBitmapCallback(PluginCallback callback){

        UnityBitmapCallback = callback;
    }

    public void SetUnityStringCallback(StringCallback callback){
        stringCallback = callback;
    }

    public void SetUnityPostMessageCallback(IPostMessage callback){
        postMessage = callback;
    }

    public void SendMeasurementData(String data){
        webViewManager.SendData(data);
    }

    public void loadUrl(String url){
        webViewManager.loadWeb(url);
    }

    public void loadHtml(String html){webViewManager.loadHtml(html);}

    public void simulateTouchEvent(){
        webViewManager.SimulateTouchEvent();
    }

    public void loadJavascript(String js){webViewManager.loadJavascript(js, "");}

    public void loadJavascript(String js, String callbackMethodName) {
        webViewManager.loadJavascript(js,callbackMethodName);
    }

    public void writeOnSharedPreferences(String resourceName, String resourceValue){

        // TcfManager is re-initialized with the current activity before every write and before
        // clearing.
        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.writeOnSharedPreferences(resourceName, resourceValue);
    }

    public void writeOnSharedPreferences(String resourceName, int resourceValue){

        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.writeOnSharedPreferences(resourceName,resourceValue);
    }

    public void readFromSharedPreferences(String resourceName, String valueType){

        try{

            // Unlike writes, reads go through the manager, so with no manager the call throws and
            // the exception is only logged.
            webViewManager.readFromSharedPreferences(resourceName, valueType);

        }catch(Exception e){
            Log.i("Growzee", "Exception on webbridge shared preferences " + e.getMessage());
                e.printStackTrace();
        }
    }

    public void clearSharedPreferences(){

        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.clearSharedPreferences();
    }

    public void pauseWebView(){
        webViewManager.pauseWebView();
    }

    public void resumeWebView(){
        webViewManager.resumeWebView();
    }

    public void setInstanceId(int id){
        webViewManager.setInstanceId(id);
    }
}
