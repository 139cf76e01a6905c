package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private final List<String> calls = new ArrayList<>();
    private WebBridge bridge;

    @Before
    public void startAsAGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new WebBridge();
        bridge.SetUnityStringCallback((name, value) -> calls.add(name + "|" + value));
        bridge.init(300, 250);
    }

    static WebView webViewOf(WebViewManager manager) throws Exception {
        Field field = WebViewManager.class.getDeclaredField("webview");
        field.setAccessible(true);
        return (WebView) field.get(manager);
    }

    @Test
    public void initBuildsTheOffScreenWebView() throws Exception {
        assertNotNull(bridge.webViewManager);
        WebView webView = webViewOf(bridge.webViewManager);
        // Robolectric's WebView keeps no frame of its own, so the size is read where the code sets it.
        assertEquals(300, webView.getLayoutParams().width);
        assertEquals(250, webView.getLayoutParams().height);
        assertEquals(300, bridge.webViewManager.bitmap.getWidth());
        assertEquals(250, bridge.webViewManager.bitmap.getHeight());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(webView).getJavascriptInterface("GrowzeeUnitySdk") instanceof GrowzeeJavascriptInterface);
    }

    @Test
    public void renderingHandsEveryFrameOnAndCallsBackOnce() throws Exception {
        int[] frames = {0};
        bridge.SetUnityBitmapCallback(() -> frames[0]++);
        bridge.setInstanceId(7);
        bridge.startWebviewRendering();
        WebViewManager manager = bridge.webViewManager;
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(manager.handlerThread.getLooper()).idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(66));
        }
        shadowOf(manager.handlerThread.getLooper()).idle();

        assertEquals(1, frames[0]);
        assertEquals(300 * 250 * 4, manager.byteArray.length);

        bridge.stopWebviewRendering();
        manager.handlerThread.join(5000);
        assertFalse(manager.handlerThread.isAlive());
    }
}
