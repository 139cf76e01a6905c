/*
 * Reads the device language and the advertising identifier and limit-ad-tracking flag. Each
 * advertising value is read first from a secure-settings key and then from the Play services
 * AdvertisingIdClient if that fails. The constructor caches the uppercase language, but the static
 * methods need no instance. Failures are swallowed: the identifier becomes an empty string and the
 * flag becomes false.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class GetInfoManager {

    /**
     * Set once by the constructor, e.g. a default locale language of "en" is stored as "EN".
     */
    String language = "";

    WebBridge bridge;

    public GetInfoManager(Context context, WebBridge bridge){

        this.bridge = bridge;
        // Locale.ROOT keeps the uppercasing free of locale-specific case rules, so the code
        // matches on every device.
        language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
    }

    public static String GetLanguage(){

        return Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);

    }

    /**
     * A null or empty secure-settings value throws into the outer catch. That catch tries
     * AdvertisingIdClient, and any failure there returns an empty string. The client call blocks
     * and throws if it is made on the main thread, which also ends in an empty result.
     */
    public static String GetAdvertisingId(Activity context){

        try {

            String adId = "";

            // Amazon devices expose the id through secure settings
            String amazonId = Settings.Secure.getString(context.getContentResolver(),
                    "advertising_id");

            if (amazonId != null && !amazonId.equals("")) {

                Log.i("Growzee", "ifa retrieved with amazon");
                adId = amazonId;
            } else throw new Exception("Couldn't retrieve ifa");

            return adId;

        }catch(Exception e){

            try {

                String adId = "";

                // The application context is passed here, not the activity itself.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                String googleId = idInfo.getId();

                if (googleId != null && !googleId.equals("")) {

                    Log.i("Growzee", "ifa retrieved with google");
                    adId = googleId;
                } else throw new Exception("Couldn't retrieve ifa");

                return adId;

            }catch(Exception er){

                return "";
            }
        }
    }

    /**
     * Settings.Secure.getInt throws when the key is absent, which sends control to the client
     * fallback. Any nonzero setting counts as limited, e.g. 1 gives true.
     */
    public static boolean GetLimitAdvertising(Context context){
        try{

            // Amazon devices expose the flag through secure settings
            int amazonLimitAdTracking = Settings.Secure.getInt(context.getContentResolver(),"limit_ad_tracking");

            boolean isLimitAdTrackingEnabled = amazonLimitAdTracking != 0;

            Log.i("Growzee", "limit ad tracking amazon implementation used");

            return isLimitAdTrackingEnabled;

        }catch(Exception e){

            Log.i("Growzee", "limit ad tracking not found");

            try{

                // The given context is passed as is, unlike GetAdvertisingId.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

                boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();

                Log.i("Growzee", "limit ad tracking google implementation used");

                return isLimitAdTrackingEnabled;

            }catch(Exception er){

                // When neither source answers, tracking is reported as not limited.
                return false;
            }
        }
    }

}
