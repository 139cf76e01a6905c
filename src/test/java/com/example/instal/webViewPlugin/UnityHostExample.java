package com.example.instal.webViewPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the plug-in here: plays the part that a game's scripts and the Unity player play on
 * a device, under Robolectric, and prints what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        WebBridge bridge = new WebBridge();
        bridge.SetUnityStringCallback((name, value) -> System.out.println("string callback: " + name + " " + value));
        bridge.SetUnityBitmapCallback(() -> System.out.println("bitmap callback: first frame"));
        bridge.SetUnityPostMessageCallback(message -> System.out.println("post message: " + message));
        bridge.init(300, 250);

        bridge.loadHtml("<html><body><h1>Banner</h1></body></html>");
        // Robolectric's WebView loads nothing: the page finishing is played through the code's client.
        WebView webView = WebBridgeTest.webViewOf(bridge.webViewManager);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");

        bridge.setInstanceId(1);
        bridge.startWebviewRendering();
        WebBridgeTest.runRenderTicks(bridge.webViewManager, 3);
        bridge.stopWebviewRendering();

        bridge.dispose();
    }
}
