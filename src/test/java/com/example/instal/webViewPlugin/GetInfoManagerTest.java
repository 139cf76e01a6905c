/*
 * Checks, under Robolectric, the three device values that GetInfoManager reports: the language,
 * taken from the default locale, and the advertising id and limit-ad-tracking flag, read from the
 * secure settings of a started activity. The @Before method builds the activity and keeps its
 * content resolver, which the settings tests use to write values between calls.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GetInfoManagerTest {

    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, so its content resolver is
        // ready before any test writes secure settings through it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    @Test
    public void languageIsTheUpperCaseCodeOfTheDefaultLocale() {
        // The default locale is shared by the whole JVM, so it is saved here and restored in
        // finally; otherwise a failed assertion would leave Italian in place for later tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            // Locale.ITALY has language "it" and country "IT", so "IT" is the upper-cased language
            // code.
            assertEquals("IT", GetInfoManager.GetLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void advertisingIdComesFromTheSecureSettingElseEmpty() {
        // No Google Play services here, so the fallback finds nothing.
        assertEquals("", GetInfoManager.GetAdvertisingId(activity));
        // Once the secure setting holds a value, the same call returns it, so the empty first
        // result was not cached.
        Settings.Secure.putString(resolver, "advertising_id", "df07c7dc-cea7-4a89-b328-810ff5acb15d");
        assertEquals("df07c7dc-cea7-4a89-b328-810ff5acb15d", GetInfoManager.GetAdvertisingId(activity));
    }

    @Test
    public void limitAdTrackingFollowsTheSecureSettingElseFalse() {
        // An unset flag reads as false; writing 1 and then 0 shows the result follows the stored
        // value both ways.
        assertFalse(GetInfoManager.GetLimitAdvertising(activity));
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        assertTrue(GetInfoManager.GetLimitAdvertising(activity));
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        assertFalse(GetInfoManager.GetLimitAdvertising(activity));
    }
}
