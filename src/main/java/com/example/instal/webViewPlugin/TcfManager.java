/*
 * Thin wrapper over the app's default SharedPreferences, held in one static field. initPreferences
 * must run first because every other method uses that field; WebBridge calls it before each write
 * and clear. Writes only add keys that are not yet present, reads log what they find, and
 * exceptions are printed rather than thrown.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class TcfManager {

    static SharedPreferences sharedPreferences;

    public static void initPreferences(Activity act){

        // Only the first call's activity is used; later calls keep the existing instance.
        if(sharedPreferences == null) sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
    }

    static void writeOnSharedPreferences(String resourceName, String resourceValue){

        try{
            // Existing keys are never overwritten: writing "a"="2" after "a"="1" logs a refusal
            // and keeps "1".
            if(!sharedPreferences.contains(resourceName)){

                // apply() writes to disk asynchronously, but contains() sees the new key at once
                // through the in-memory map.
                sharedPreferences.edit().putString(resourceName, resourceValue).apply();

                Log.i("SharedPreferences", "String saved successfully: key " + resourceName + "  -  value " + resourceValue);

            }
            else Log.i("SharedPreferences", "Couldn't save string because a value with key " + resourceName + " already exists");

        }catch(Exception e){

            e.printStackTrace();
        }
    }

    static void writeOnSharedPreferences(String resourceName, int resourceValue){

        try{
            if(!sharedPreferences.contains(resourceName)){

                sharedPreferences.edit().putInt(resourceName, resourceValue).apply();

                Log.i("SharedPreferences", "Integer saved successfully: key " + resourceName + "  -  value " + resourceValue);

            }
            else Log.i("SharedPreferences", "Couldn't save integer because a value with key " + resourceName + " already exists");

        }catch(Exception e){

            e.printStackTrace();
        }
    }

    static void readIntFromSharedPreferences(String resourceName){

        try{

            // A missing key yields the default 9, and any result of 9 takes the not-found log
            // branch; the value is only logged, not returned. A key that holds a string makes
            // getInt throw, and that exception is printed.
            int result = sharedPreferences.getInt(resourceName,9);

            if(result == 9) Log.i("SharedPreferences", "No integer found with key: " + resourceName);
            else Log.i("SharedPreferences", "Integer retrieved: " + result);

        }catch(Exception e){

            e.printStackTrace();
        }
    }

    static String readStringFromSharedPreferences(String resourceName){

        try{

            // A missing key and a stored empty string log alike; "" is also returned after an
            // exception, for example when the key holds an int.
            String result = sharedPreferences.getString(resourceName,"");

            if(result.equals("")) Log.i("SharedPreferences", "No string found with key: " + resourceName);
            else Log.i("SharedPreferences", "string retrieved: " + result);

            return result;

        }catch(Exception e){

            e.printStackTrace();
        }
        return "";
    }

    static void clearSharedPreferences(){

        try{

            // This removes every key in the default preferences file, not only the keys written
            // through this class.
            sharedPreferences.edit().clear().apply();

            Log.i("SharedPreferences", "Cleared successfully");

        }catch(Exception e){

            e.printStackTrace();
        }

    }
}
