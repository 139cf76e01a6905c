/*
 * Exercises WebBridge against the WebViewManager it creates. The tests cover the off-screen
 * WebView setup, loading pages and scripts, progress and message callbacks, opening a touched link
 * in a browser, recovery from a renderer crash, pause, resume and dispose, and consent strings in
 * shared preferences. Before each test, @Before starts an activity, puts it in
 * UnityPlayer.currentActivity and initialises a bridge at 300 by 250. The bridge's string callback
 * appends "name|value" to calls, so asserting that list checks which callbacks fired and in what
 * order. The manager's private webview is read by reflection, and Robolectric's loopers and clock
 * are advanced by hand.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Each test gets its own list, and an empty callback value is recorded as "name|".
     */
    private final List<String> calls = new ArrayList<>();
    private WebBridge bridge;
    private Activity activity;

    @Before
    public void startAsAGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        bridge = new WebBridge();
        bridge.SetUnityStringCallback((name, value) -> calls.add(name + "|" + value));
        bridge.init(300, 250);
    }

    /**
     * Reads the manager's private webview field at call time, so after a renderer crash it returns
     * the replacement view.
     */
    static WebView webViewOf(WebViewManager manager) throws Exception {
        Field field = WebViewManager.class.getDeclaredField("webview");
        field.setAccessible(true);
        return (WebView) field.get(manager);
    }

    /**
     * Robolectric's clock moves only when told: runs the render thread through the given 66 ms ticks,
     * and the frames that they post to the UI thread.
     */
    static void runRenderTicks(WebViewManager manager, int ticks) {
        // With ticks = 4 the loop runs five times, and the clock moves 66 ms only on the first
        // four. The last pass therefore only drains what the final advance made due.
        for (int tick = 0; tick <= ticks; tick++) {
            // The render looper is drained before the main looper, because the frames it posts are
            // run on the main looper.
            shadowOf(manager.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (tick < ticks) ShadowSystemClock.advanceBy(Duration.ofMillis(66));
        }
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
        // The bridge turns cookies off for the whole CookieManager, not only for this WebView.
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(webView).getJavascriptInterface("GrowzeeUnitySdk") instanceof GrowzeeJavascriptInterface);
    }

    @Test
    public void renderingHandsEveryFrameOnAndCallsBackOnce() throws Exception {
        // A one-element array lets the callback lambda increase the count.
        int[] frames = {0};
        List<Thread> drawingThreads = new ArrayList<>();
        bridge.SetUnityBitmapCallback(() -> {
            frames[0]++;
            drawingThreads.add(Thread.currentThread());
        });
        bridge.setInstanceId(7);
        bridge.startWebviewRendering();
        WebViewManager manager = bridge.webViewManager;
        runRenderTicks(manager, 4);

        // Four ticks of rendering give a single bitmap callback, so the game is called back once
        // rather than for every frame.
        assertEquals(1, frames[0]);
        // The WebView is drawn on the UI thread that it belongs to, not on the render thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), drawingThreads);
        // The frame buffer holds four bytes per pixel: 300 × 250 × 4 = 300,000.
        assertEquals(300 * 250 * 4, manager.byteArray.length);

        bridge.stopWebviewRendering();
        // The join is bounded at 5 s, so a render thread that does not stop fails the next
        // assertion instead of hanging the test.
        manager.handlerThread.join(5000);
        assertFalse(manager.handlerThread.isAlive());
    }

    /**
     * A progress change makes the code evaluate document.readyState. The callback receives the
     * JSON-quoted string, as evaluateJavascript would return it.
     */
    private void progress(WebView webView, String readyState) {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals("document.readyState", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(readyState);
    }

    @Test
    public void loadingHandsOnThePageAndReportsItsProgress() throws Exception {
        WebView webView = webViewOf(bridge.webViewManager);
        bridge.loadUrl("https://example.org/ad");
        assertEquals("https://example.org/ad", shadowOf(webView).getLastLoadedUrl());
        bridge.loadHtml("<p>ad</p>");
        assertEquals("<p>ad</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/ad");
        progress(webView, "\"interactive\"");
        progress(webView, "\"complete\"");
        // After the interactive and complete states, the recorded calls hold OnProgressComplete
        // before OnProgressInteractive, both with empty values.
        assertEquals(Arrays.asList("OnProgressComplete|", "OnProgressInteractive|"), calls);
        progress(webView, "\"complete\"");
        // A second complete state adds WarmUpFinished as the third call.
        assertEquals("WarmUpFinished|", calls.get(2));
    }

    @Test
    public void scriptsAreEvaluatedAndNamedResultsComeBack() throws Exception {
        ShadowWebView webView = shadowOf(webViewOf(bridge.webViewManager));
        bridge.loadJavascript("document.title");
        assertEquals("document.title", webView.getLastEvaluatedJavascript());
        // Without a result name, the code registers no callback, so nothing returns to the game.
        assertNull(webView.getLastEvaluatedJavascriptCallback());

        bridge.loadJavascript("1 + 1", "Sum");
        // With a name, the script result "2" is sent back to the game as "Sum|2".
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Arrays.asList("Sum|2"), calls);

        bridge.SendMeasurementData("{\"viewable\":true}");
        // The measurement JSON is put into a script that assigns it to BannerData and passes it,
        // stringified, to window.UnityDataCallback.
        assertEquals("var BannerData = {\"viewable\":true};\n"
                + "window.UnityDataCallback(JSON.stringify(BannerData));\n", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void pageMessagesReachTheGameOrAreDroppedWithoutCallback() throws Exception {
        GrowzeeJavascriptInterface page = (GrowzeeJavascriptInterface)
                shadowOf(webViewOf(bridge.webViewManager)).getJavascriptInterface("GrowzeeUnitySdk");
        // No post-message callback is set yet, so this message is dropped and only "close" reaches
        // the list.
        page.PostMessage("dropped");
        List<String> messages = new ArrayList<>();
        bridge.SetUnityPostMessageCallback(messages::add);
        page.PostMessage("close");
        assertEquals(Arrays.asList("close"), messages);
    }

    @Test
    public void aTouchOpensTheNextWebNavigationOnceInABrowser() throws Exception {
        WebView webView = webViewOf(bridge.webViewManager);
        List<String> touches = new ArrayList<>();
        webView.setOnTouchListener((view, event) -> touches.add(event.getActionMasked() + "@" + event.getX() + "," + event.getY()));
        bridge.simulateTouchEvent();
        // The simulated tap is a down and an up event, both at (3, 3), dispatched to the WebView.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN + "@3.0,3.0", MotionEvent.ACTION_UP + "@3.0,3.0"), touches);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.endsWith("LogJava: event sent")));

        // The first navigation is taken over: the method returns true and an ACTION_VIEW intent
        // for the URL is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/offer"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/offer", browser.getDataString());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/again");
        // A second navigation starts no activity, so the browser opens only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRendererCrashGivesTheManagerANewWebView() throws Exception {
        WebView crashed = webViewOf(bridge.webViewManager);
        // Returning true with a null detail keeps the app alive; the manager swaps in a new
        // WebView and reports HandleRenderProcessCrash with an empty value.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null));
        assertNotSame(crashed, webViewOf(bridge.webViewManager));
        assertEquals(Arrays.asList("HandleRenderProcessCrash|"), calls);
    }

    @Test
    public void pauseResumeAndDisposeReachTheWebView() throws Exception {
        ShadowWebView webView = shadowOf(webViewOf(bridge.webViewManager));
        bridge.pauseWebView();
        bridge.resumeWebView();
        assertTrue(webView.wasOnPauseCalled());
        assertTrue(webView.wasOnResumeCalled());

        // dispose clears the cache and history, destroys the view, sets the manager to null and
        // reports through LogJava.
        bridge.dispose();
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(webView.wasClearHistoryCalled());
        assertTrue(webView.wasDestroyCalled());
        assertNull(bridge.webViewManager);
        assertEquals(Arrays.asList("LogJava|webview successfully disposed"), calls);
    }

    @Test
    public void consentStringsAreWrittenOncePerKeyUntilCleared() {
        // Clearing first makes the next write the first one for its key.
        bridge.clearSharedPreferences();
        bridge.writeOnSharedPreferences("IABTCF_TCString", "CP-first");
        bridge.writeOnSharedPreferences("IABTCF_TCString", "CP-second");
        bridge.writeOnSharedPreferences("IABTCF_TCString", 1);
        bridge.readFromSharedPreferences("IABTCF_TCString", "word");
        bridge.readFromSharedPreferences("IABTCF_AddtlConsent", "word");
        // Only two calls result. The first reports the stored CP-first, so the later string and
        // int writes to the same key left it unchanged. The second is "error", from reading
        // AddtlConsent, which was never written.
        assertEquals(Arrays.asList("SetCmpString|CP-first", "SetCmpString|error"), calls);

        bridge.clearSharedPreferences();
        bridge.writeOnSharedPreferences("IABTCF_TCString", "CP-second");
        bridge.readFromSharedPreferences("IABTCF_TCString", "word");
        // After a clear, the same key accepts a new value, which comes back as the third call.
        assertEquals("SetCmpString|CP-second", calls.get(2));
    }
}
