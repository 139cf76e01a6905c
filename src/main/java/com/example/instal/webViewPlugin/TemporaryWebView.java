/*
 * Wraps a plain WebView, with JavaScript and DOM storage on, for running HTML snippets and scripts
 * apart from the rendered view. LoadHtml wraps a snippet in a full document, loads it, and
 * installs a chrome client that polls document.readyState on each progress change.
 * ExecuteJavascript runs a script and discards its result. DisposeWebView destroys the view and
 * sets it to null; after that the other two methods throw, and their exceptions are caught. Status
 * and errors are sent to a Unity game object through UnitySendMessage.
 */
package com.example.instal.webViewPlugin;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class TemporaryWebView {

    public WebView webView;

    public TemporaryWebView(){

        // The field is null in a fresh instance, so each construction creates its own WebView on
        // UnityPlayer.currentActivity.
        if(webView == null) webView = new WebView(UnityPlayer.currentActivity);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

    }

    public void LoadHtml(String html){

        try {
            // The snippet is inserted unchanged into the body, under a head that sets a base
            // element for relative URLs and a UTF-8 charset.
            String htmlLoadData =

                               "<!DOCTYPE html>\n" +

                                       "               <html lang=\"en\">\n" +

                                       "               <head>\n" +

                                       "               <base href = \"https://webview.com\">\n" +

                                       "               <meta charset=\"UTF-8\">\n" +

                                       "               <title>Title</title>\n" +

                                       "               </head>\n" +

                                       "               <body>\n"

                            + html

                            + "               </body>\n" +

                            "               </html>";

            // With a null base URL the page loads as about:blank, and relative links resolve
            // against the document's own base element.
            webView.loadDataWithBaseURL(null, htmlLoadData, "text/html; charset=utf-8", "utf-8", null);

            // Single-element arrays let the anonymous callback change these flags, since captured
            // locals must be effectively final; each LoadHtml call gets its own set.
            boolean[] wasLoading = new boolean[1];
            boolean[] wasCompleted = new boolean[1];
            boolean[] isFullyExecuted = new boolean[1];

            // Tracks document.readyState transitions while the page loads
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    // evaluateJavascript delivers the result JSON-encoded, so a string arrives
                    // with its quotes, hence comparisons against "\"complete\"".
                    webView.evaluateJavascript("document.readyState", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            // Traced order: "loading" or "interactive" sets wasLoading; the first
                            // "complete" sets wasCompleted; a later "complete" reaches the last
                            // branch and sets isFullyExecuted only if wasLoading is already true.
                            if (s.equals("\"loading\"")) wasLoading[0] = true;
                            else if (s.equals("\"interactive\"")) wasLoading[0] = true;
                            else if (s.equals("\"complete\"") && !wasCompleted[0]) {

                                wasCompleted[0] = true;
                            }
                            else if ((s.equals("\"complete\"") && wasLoading[0] && !isFullyExecuted[0])
                                    || (wasCompleted[0] && isFullyExecuted[0])) {

                                isFullyExecuted[0] = true;
                            }

                        }
                    });
                }
            });

        }catch(Exception e){

            // Failures are reported to the game through the ShowResults message instead of being
            // thrown.
            UnityPlayer.UnitySendMessage("GrowzeeProductPlacement", "ShowResults", "Exception when loading html " + e.getMessage());
        }

    }

    public void ExecuteJavascript(String javascript){

        try {

            // The result callback is null, so the script's return value is dropped; exceptions,
            // such as one after DisposeWebView has nulled the view, are swallowed.
            webView.evaluateJavascript(javascript, null);

        }catch(Exception e){

        }
    }

    public void DisposeWebView(){

        try{

            if(webView != null) {

                webView.destroy();
                UnityPlayer.UnitySendMessage("GrowzeeProductPlacement", "ShowResults", "temporary webview destroyed");
            }
            // On a repeated call the destroy step is skipped and only the null-state message is
            // sent.
            webView = null;

            UnityPlayer.UnitySendMessage("GrowzeeProductPlacement", "ShowResults", "temporary webview is now null");

        }catch(Exception e){

          UnityPlayer.UnitySendMessage("GrowzeeProductPlacement", "ShowResults", "Exception when disposing webview " + e.getMessage());
        }
    }
}
