/*
 * Renders a WebView offscreen into an OpenGL texture for the Unity game. The constructor builds it
 * on the Unity activity with a fixed 256x256 layout and a bitmap of the same size. It also
 * disables cache and cookies and cancels in-page navigation. init must receive a GL texture name
 * before anything draws, because both render paths use it. onDraw draws through a Surface on the
 * SurfaceTexture, while InvalidateView draws into the bitmap and uploads it with texSubImage2D on
 * the calling thread's GL context.
 */
package com.example.instal.webViewPlugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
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

public class SurfaceTextureWebView extends WebView {

    /**
     * Null until init, so onDraw must not run before init.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Software drawing target for InvalidateView; it must stay the layout size so the whole view
     * fits.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * GL texture name bound before each bitmap upload.
     */
    private int textureID;

    private ByteArrayOutputStream stream;

    public SurfaceTextureWebView() {

        super(UnityPlayer.currentActivity);

       // ARGB_8888 uses four bytes per pixel, so 256*256*4 = 262,144 bytes.
       bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
       canvas = new Canvas(bitmap);
       stream = new ByteArrayOutputStream();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(256,256);
        setLayoutParams(params);
        // The view has no parent, so this explicit measure and layout give it 256x256 bounds;
        // without them it has zero size and draws nothing.
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        layout(0, 0, 256, 256);

        WebSettings webSettings = getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        // setSafeBrowsingEnabled exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        setHorizontalScrollBarEnabled(false);
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from API 21; the null callback means no completion notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        }
        cookieManager.setAcceptCookie(false);
        webSettings.setSupportZoom(false);
        setInitialScale(100);

        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });

        setWebViewClient(new WebViewClient() {

            // Returning true cancels navigation started by the page, such as link taps and
            // redirects. loadUrl calls from code still load.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;
            }

            // Returning true keeps the app process alive after the renderer dies, but this WebView
            // can no longer be used.
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                return true;
            }

            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        Log.i("Growzee", "object instantiated");
    }

    public void init(int id){

        Log.i("Growzee", "init called with texture id " + id);

       surfaceTexture = new SurfaceTexture(id);
        textureID = id;

        Log.i("Growzee", "surface texture initialized with id " +  id);
    }

    @Override
    protected void onDraw(Canvas c){

        // The buffer follows the current view size, 256x256 after the constructor's layout.
        surfaceTexture.setDefaultBufferSize(this.getWidth(), this.getHeight());

        Surface surface = new Surface(surfaceTexture);

        // A null dirty rect locks the whole surface.
        Canvas canvas = surface.lockCanvas(null);
        super.onDraw(canvas);
        surface.unlockCanvasAndPost(canvas);
        // A new Surface is created and released on every draw.
        surface.release();

        // updateTexImage latches the newest frame into the texture and must run on the thread that
        // owns the GL context.
        surfaceTexture.updateTexImage();

        Log.i("Growzee", "ondraw called");
    }

    public void LoadWebsite(String url){

        Log.i("Growzee", "loading url "+ url);

        loadUrl(url);
    }

    public void InvalidateView(){

        drawOnSurfaceTexture(surfaceTexture);
    }

    private void drawOnSurfaceTexture(SurfaceTexture surfaceTexture){

        // Draws into the bitmap-backed canvas field, not into the parameter.
        this.draw(canvas);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // Overwrites only the 256x256 region at offset 0,0 of mip level 0, so the texture must
        // already be at least that large.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
    }
}
