/*
 * Hosts a fixed-size WebView that is never attached to a window, loads URLs, HTML or scripts into
 * it, and repeatedly copies its drawn pixels into a byte array handed to the OpenGL wrapper under
 * the current instance id. Page state reaches Unity as named string-callback events: readyState
 * polling during progress, page finish, and render-process crashes. A low-priority background
 * thread ticks every 66 ms and posts the render runnable to the UI thread, where the WebView is
 * drawn. Taps are synthesized at a fixed point; tapped http(s) links open in an external activity
 * once, until the next simulated tap. Set the instance id before starting the render loop so that
 * frames are tagged with it.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class WebViewManager {
    /**
     * Guards startHandlerThread and stopHandlerThread so that at most one render loop runs at a
     * time, and a stop without a start does nothing.
     */
    private boolean backgroundThreadIsRunning = false;

    private WebView webview;
    private WebBridge webBridge;
    OpenGLWrapper openGLWrapper;

    boolean isClicked = false;
    /**
     * Set on the first render from the bitmap's allocation size; the same buffer is then reused
     * for every frame.
     */
    int bytes = 0;
    ByteBuffer buffer;

    int instanceId;

    HandlerThread handlerThread;
    Runnable runnable;

    Bitmap bitmap;
    Canvas canvas;
    Paint paint;
    GrowzeeJavascriptInterface growzeeJavascriptInterface;
    ByteArrayOutputStream stream;
    byte[] byteArray;
    /**
     * Drives two first-frame actions, buffer allocation and the onFrameUpdate notice. It stays
     * false after a crash rebuild, which is fine because the new bitmap has the same width and
     * height, so the old buffer still fits.
     */
    boolean isFirstRender = true;
    int width;
    int height;
    private Activity activity;
    /**
     * Set once a link has been handed to an external activity; while it is true, every navigation
     * is swallowed until SimulateTouchEvent clears it.
     */
    private boolean isRedirected;

    public WebViewManager(Activity _activity, WebBridge _webBridge, int width, int height) {
        InitializeWebView(_activity, _webBridge, width, height);
        // The native library is loaded after the view is built; frames are only produced later,
        // once startHandlerThread runs.
        System.loadLibrary("RenderingPlugin");
    }


    /**
     * Also called from onRenderProcessGone to rebuild the WebView, wrapper, bitmap and runnable at
     * the same size, replacing the fields in place.
     */
    public void InitializeWebView(Activity _activity, WebBridge _webBridge, int width, int height) {

        activity = _activity;
        openGLWrapper = new OpenGLWrapper();

        webBridge = _webBridge;
        webview = new WebView(_activity);

        this.width = width;
        this.height = height;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        webview.setLayoutParams(params);
        // The view has no parent to lay it out, so measure and layout are forced here; without
        // them draw() would produce an empty frame instead of a width by height one, such as 300
        // by 250.
        webview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        webview.layout(0, 0, width, height);

        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false); // disable local storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false); // disable safe browsing
        }

        webview.setHorizontalScrollBarEnabled(false);

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cookieManager.removeAllCookies(null);

        cookieManager.setAcceptCookie(false); // disable cookies
        settings.setSupportZoom(false); // disable page zoom by app
        webview.setInitialScale(100);

        // ARGB_8888 uses 4 bytes per pixel, so a 300 by 250 bitmap needs 300,000 bytes of pixel
        // data per frame.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        paint = new Paint();
        canvas = new Canvas(bitmap);
        stream = new ByteArrayOutputStream();
        growzeeJavascriptInterface = new GrowzeeJavascriptInterface(UnityPlayer.currentActivity, webBridge);

        // One-element arrays let the anonymous callback change these flags, since captured locals
        // must be effectively final. They last for the life of this WebView instance.
        final boolean[] wasLoading = {false};
        final boolean[] wasCompleted = {false};
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // add progress tracker

                webview.evaluateJavascript("document.readyState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value.equals("\"loading\"")) {
                            wasLoading[0] = true;
                        } else if (value.equals("\"interactive\"")) {
                            wasLoading[0] = true;
                            webBridge.stringCallback.call("OnProgressInteractive", "");
                        } else if (value.equals("\"complete\"") && !wasCompleted[0]) {
                            wasCompleted[0] = true;
                        } else if ((value.equals("\"complete\"") && wasLoading[0]) || wasCompleted[0]) {
                            webBridge.stringCallback.call("WarmUpFinished", "");
                        }
                    }
                });

                // The interface is registered again on every progress change, under the same name
                // used at setup.
                webview.addJavascriptInterface(growzeeJavascriptInterface, "GrowzeeUnitySdk");
            }


        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The crashed view is destroyed and replaced. Returning true reports the crash as
                // handled, while the false path after an exception leaves it unhandled.
                try {
                    view.destroy();
                    InitializeWebView(activity, _webBridge, width, height);
                    webBridge.stringCallback.call("HandleRenderProcessCrash", "");
                } catch (Exception ignored) {
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Returning true here and at the end means the WebView never follows a link
                    // itself; links are either opened externally or dropped.
                    if (isRedirected) return true;
                    if (url == null) return true;

                    // Only http and https links are opened in an external activity; other schemes
                    // fall through and are silently ignored.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        isRedirected = true;
                    }
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage("GrowzeeBanner300x250", "LogJava", "exception when overriding url: " + e.getMessage());
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinishedLoading();
            }
        });

        runnable = new Runnable() {
            @Override
            public void run() {
                renderBitmap();
            }
        };

        webview.addJavascriptInterface(growzeeJavascriptInterface, "GrowzeeUnitySdk");

    }


    /**
     * Clears the redirect lock first, so that a link hit by this tap can open once.
     */
    public void SimulateTouchEvent() {
        isRedirected = false;
        SendTouchEvent();
        UnityPlayer.UnitySendMessage("GrowzeeBanner300x250", "LogJava", "event sent");
    }

    /**
     * Builds a single-finger DOWN followed immediately by an UP at (3, 3) with identical
     * timestamps, which the page receives as one tap near its top-left corner.
     */
    public void SendTouchEvent() {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[1];
        MotionEvent.PointerProperties pointer1Prop = new MotionEvent.PointerProperties();

        pointer1Prop.id = 0;
        pointer1Prop.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pp[0] = pointer1Prop;

        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        MotionEvent.PointerCoords pointer1Coord = new MotionEvent.PointerCoords();

        pointer1Coord.x = 3;
        pointer1Coord.y = 3;
        pointer1Coord.pressure = 1;
        pointer1Coord.size = 1;

        coords[0] = pointer1Coord;

        int metaState = 0;
        int deviceId = 0;

        int flags = 0;
        float xPrecision = 1;
        float yPrecision = 1;
        int edgeFlags = 0;
        int source = 0;

        MotionEvent event = MotionEvent.obtain(
                downTime, eventTime, MotionEvent.ACTION_DOWN, 1, pp, coords, metaState, 0, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
        webview.dispatchTouchEvent(event);

        MotionEvent eventUp = MotionEvent.obtain(
                downTime, eventTime, MotionEvent.ACTION_UP, 1, pp, coords, metaState, 0, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
        webview.dispatchTouchEvent(eventUp);

        UnityPlayer.UnitySendMessage("GrowzeeBanner300x250", "LogJava", "values: " + downTime + " " + eventTime + " " + pp[0] + " " + pointer1Prop + " "
                + pointer1Prop.id + " " + pointer1Prop.toolType + " " + coords[0] + " " + pointer1Coord.x + " " + pointer1Coord.y + " " + pointer1Coord.pressure + " " + pointer1Coord.size
        );
    }


    /**
     * The data is pasted in as a JavaScript expression, so it must be a valid literal, and the
     * page must define window.UnityDataCallback. For example, data {"a":1} runs var BannerData =
     * {"a":1}; and the callback receives the string {"a":1}.
     */
    public void SendData(String data) {

        try {
            String finalData = "var BannerData = " + data + ";\n" +
                    "window.UnityDataCallback(JSON.stringify(BannerData));\n";

            webview.evaluateJavascript(finalData, null);
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage("GrowzeeBanner300x250", "LogJava", "Exception when evaluating javascript: " + e.getMessage());
        }


    }


    /**
     * The first tick runs with no delay, and each tick then reschedules itself 66 ms later, about
     * 15 frames per second. The runnable field is read on every tick, so after a crash rebuild the
     * loop picks up the new runnable.
     */
    public void startHandlerThread() {

        if (!backgroundThreadIsRunning) {
            backgroundThreadIsRunning = true;

            handlerThread = new HandlerThread("GrowzeeRenderThread", Process.THREAD_PRIORITY_LOWEST);
            handlerThread.start();

            final Handler handler = new Handler(handlerThread.getLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    activity.runOnUiThread(runnable);
                    handler.postDelayed(this, 66);
                }

            }, 0);
        }

    }

    /**
     * Quitting the looper discards the pending self-rescheduled tick, which ends the loop; a later
     * start creates a fresh thread.
     */
    public void stopHandlerThread() {
        if (backgroundThreadIsRunning) {
            backgroundThreadIsRunning = false;

            try {
                handlerThread.quit();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Runs on the UI thread, posted by the render loop. The WebView draws into the canvas backed
     * by the bitmap, and the pixels are then copied into the heap buffer, whose backing array is
     * passed on.
     */
    public void renderBitmap() {
        try {
            webview.draw(canvas);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            if (isFirstRender) {
                bytes = bitmap.getAllocationByteCount();
                buffer = ByteBuffer.allocate(bytes);
            } else {
                ((Buffer) buffer).clear();
            }

            bitmap.copyPixelsToBuffer(buffer);

            // A heap ByteBuffer's array() returns its backing array, so the same byte array object
            // is passed on every frame.
            byteArray = buffer.array();

            openGLWrapper.SetBitmapFromJava(instanceId, byteArray);

            if (isFirstRender) {
                // only on the first frame
                webBridge.UnityBitmapCallback.onFrameUpdate();
                isFirstRender = false;
            }

        } catch (Exception e) {
            // Failures are only logged; the loop keeps ticking and tries again on the next frame.
            Log.i("Growzee", "error in renderbitmap: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the "word" type gets past the outer check. It initializes the preferences from the
     * current activity, reads the string, and sends it to Unity as SetCmpString.
     */
    public void readFromSharedPreferences(String resourceName, String valueType) {
        if (valueType.equals("word")) {

            Log.i("Growzee", "read from shared preferences called");
            TcfManager.initPreferences(UnityPlayer.currentActivity);
            switch (valueType) {
                case "word" -> {
                    Log.i("Growzee", "type word");
                    String appValue = TcfManager.readStringFromSharedPreferences(resourceName);
                    Log.i("Growzee", "value is " + appValue);

                    // An empty stored value is reported as "error", so Unity never receives an
                    // empty string from this path.
                    String finalValue = appValue.equals("") ? "error" : appValue;

                    Log.i("Growzee", "final value is " + finalValue);

                    try {
                        webBridge.stringCallback.call("SetCmpString", finalValue);
                        Log.i("Growzee", "string callback called");
                    } catch (Exception exception) {
                        Log.i("Growzee", "Exception in cmp, " + exception.getMessage());
                        exception.printStackTrace();
                        Log.i("Growzee", "is stringcallback null: " + (webBridge.stringCallback == null));
                    }
                }
                case "number" -> TcfManager.readIntFromSharedPreferences(resourceName);
            }
        }
    }

    public void loadWeb(String url) {
        webview.loadUrl(url);
    }

    public void loadHtml(String html) {
        // With a null base URL, the HTML loads without an origin for resolving relative links.
        webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
    }

    /**
     * An empty callback name runs the script without waiting for a result. Otherwise the
     * JSON-encoded result goes to the named callback, for example "1+1" yields "2".
     */
    public void loadJavascript(String javascriptString, String callbackMethodName) {
        if (!callbackMethodName.equals("")) {
            webview.evaluateJavascript(javascriptString, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    webBridge.stringCallback.call(callbackMethodName, value);
                }

            });
        } else {
            webview.evaluateJavascript(javascriptString, null);
        }
    }

    /**
     * Called from onPageFinished and reported as OnProgressComplete, separately from the
     * readyState polling.
     */
    public void pageFinishedLoading() {
        webBridge.stringCallback.call("OnProgressComplete", "");
    }

    public void pauseWebView() {
        webview.onPause();
    }

    public void resumeWebView() {
        webview.onResume();
    }

    /**
     * Leaves webview null, so stop the render loop before calling this; otherwise each tick fails
     * inside renderBitmap and is logged. Every other method that touches webview will fail after
     * this call.
     */
    public void unloadWebView() {
        ViewGroup vg = (ViewGroup) (webview.getParent());
        if (vg != null) {
            vg.removeView(webview);
        }

        webview.clearCache(true);
        webview.clearHistory();
        webview.destroy();
        webview = null;
        System.gc();
    }

    /**
     * The id is sent with every frame in renderBitmap, so frames drawn before this call carry the
     * default 0.
     */
    public void setInstanceId(int i) {
        instanceId = i;
        Log.i("Growzee", "instance id set: " + instanceId);
    }
}
