/*
 * Drives a SurfaceTextureWebView through init, a URL load and one InvalidateView under
 * Robolectric. It checks that the redraw logs exactly one "ondraw called" under the "Growzee" tag
 * and leaves no more Surfaces open than before it. The activity is placed in
 * UnityPlayer.currentActivity before the view is built.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureWebViewTest {

    @Test
    public void invalidateViewDrawsThePageOnceAndReleasesItsSurface() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceTextureWebView view = new SurfaceTextureWebView();
        view.init(5);
        view.LoadWebsite("https://example.org/");
        assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());

        // Robolectric keeps each Surface that is not yet released among its open close guards.
        Field openCloseGuards = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        openCloseGuards.setAccessible(true);
        // The open-guard count is taken just before the redraw, so the final check measures only
        // InvalidateView: a Surface it leaves unreleased would raise the count by one.
        int openBefore = ((Set<?>) openCloseGuards.get(null)).size();

        view.InvalidateView();

        // Only messages equal to "ondraw called" are counted, so other logs under the same tag do
        // not affect the count of 1.
        long draws = ShadowLog.getLogsForTag("Growzee").stream()
                .filter(log -> log.msg.equals("ondraw called")).count();
        assertEquals(1, draws);
        assertEquals(openBefore, ((Set<?>) openCloseGuards.get(null)).size());
    }
}
