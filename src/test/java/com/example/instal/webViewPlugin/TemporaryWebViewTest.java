/*
 * Follows one TemporaryWebView through its whole life in a single test. The test loads an HTML
 * fragment that comes out wrapped in a full page, evaluates a script, destroys the view, and then
 * loads again after disposal. Results reach the game through UnityPlayer.UnitySendMessage, which
 * logs under the "Unity" tag, so the test asserts those log lines in order.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TemporaryWebViewTest {

    @Test
    public void loadsRunsAndDisposesThenReportsLoadFailures() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TemporaryWebView temporary = new TemporaryWebView();
        // The shadow is taken before disposal and kept, so it can still report that destroy was
        // called.
        ShadowWebView webView = shadowOf(temporary.webView);

        temporary.LoadHtml("<div id=\"offer\">Offer</div>");
        String page = webView.getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        assertTrue(page.contains("<base href = \"https://webview.com\">"));
        // The expected text includes the spaces between the fragment and </body> exactly as the
        // wrapper writes them.
        assertTrue(page.contains("<body>\n<div id=\"offer\">Offer</div>               </body>"));

        temporary.ExecuteJavascript("document.getElementById('offer').click()");
        assertEquals("document.getElementById('offer').click()", webView.getLastEvaluatedJavascript());

        temporary.DisposeWebView();
        assertTrue(webView.wasDestroyCalled());
        // This load comes after DisposeWebView, which produces the exception report checked last.
        temporary.LoadHtml("<p>late</p>");

        List<String> results = ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
        // Exactly three messages arrive: two from DisposeWebView, in the order shown, and one from
        // the late load. The earlier successful load and script evaluation log nothing under
        // "Unity".
        assertEquals(3, results.size());
        assertEquals("GrowzeeProductPlacement.ShowResults: temporary webview destroyed", results.get(0));
        assertEquals("GrowzeeProductPlacement.ShowResults: temporary webview is now null", results.get(1));
        assertTrue(results.get(2).startsWith("GrowzeeProductPlacement.ShowResults: Exception when loading html"));
    }
}
