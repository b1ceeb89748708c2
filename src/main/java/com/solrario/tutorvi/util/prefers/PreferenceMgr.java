/*
 * Wraps one private SharedPreferences file, named after a PrefName, with typed getters and
 * setters. Lists and maps are kept as JSON text in a single string entry. A UserData is spread
 * over one key per field, using PreferUserInfo's key names, and is rebuilt from those keys.
 * getInstance builds a new wrapper on every call instead of caching one. Most writes use apply()
 * and return at once; setBoolean alone uses commit().
 */
package com.solrario.tutorvi.util.prefers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrario.tutorvi.network.data.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One preference file per PrefName. Java, so callers can use both userData and getUserData().
 * Missing keys read as "" / 0, so getUserData() never returns null (au_seq 0 means no saved login).
 */
public class PreferenceMgr {

    /**
     * The constant's name() is the file name, so renaming a constant points it at a different,
     * empty file.
     */
    public enum PrefName { UserInfo, Etc, PushToken, Register }

    private final SharedPreferences prefs;

    public PreferenceMgr(Context context, PrefName name) {
        prefs = context.getSharedPreferences(name.name(), Context.MODE_PRIVATE);
    }

    public static PreferenceMgr getInstance(Context context, PrefName name) {
        return new PreferenceMgr(context, name);
    }

    /**
     * The arguments are positional, so their order must follow UserData's constructor; swapping
     * two String keys would still compile but mix up the fields.
     */
    public UserData getUserData() {
        return new UserData(
                getInt(PreferUserInfo.Companion.getCLASS_CNT()),
                getString(PreferUserInfo.Companion.getJWT_TOKEN()),
                getString(PreferUserInfo.Companion.getAU_DEVICE_KEY()),
                getString(PreferUserInfo.Companion.getAU_EMAIL()),
                getInt(PreferUserInfo.Companion.getAU_PROFILE_SEQ()),
                getString(PreferUserInfo.Companion.getAU_PROFILE_URL()),
                getString(PreferUserInfo.Companion.getAU_PUSH_TOKEN()),
                getString(PreferUserInfo.Companion.getAU_TYPE()),
                getString(PreferUserInfo.Companion.getAU_NAME()),
                getInt(PreferUserInfo.Companion.getAU_SEQ()),
                getString(PreferUserInfo.Companion.getAUS_PROVIDER()),
                getString(PreferUserInfo.Companion.getAUS_PROVIDER_UID()),
                getInt(PreferUserInfo.Companion.getCLASSLIMITCNT()),
                getInt(PreferUserInfo.Companion.getSTUDENTCNT()));
    }

    public void setUserData(UserData data) {
        // All fourteen entries go into one editor and one apply(), so they are stored together.
        prefs.edit()
                .putInt(PreferUserInfo.Companion.getCLASS_CNT(), data.getClasscnt())
                .putString(PreferUserInfo.Companion.getJWT_TOKEN(), data.getJwtToken())
                .putString(PreferUserInfo.Companion.getAU_DEVICE_KEY(), data.getAu_device_key())
                .putString(PreferUserInfo.Companion.getAU_EMAIL(), data.getAu_email())
                .putInt(PreferUserInfo.Companion.getAU_PROFILE_SEQ(), data.getAu_profile_seq())
                .putString(PreferUserInfo.Companion.getAU_PROFILE_URL(), data.getAu_profile_url())
                .putString(PreferUserInfo.Companion.getAU_PUSH_TOKEN(), data.getAu_push_token())
                .putString(PreferUserInfo.Companion.getAU_TYPE(), data.getAu_type())
                .putString(PreferUserInfo.Companion.getAU_NAME(), data.getAu_name())
                .putInt(PreferUserInfo.Companion.getAU_SEQ(), data.getAu_seq())
                .putString(PreferUserInfo.Companion.getAUS_PROVIDER(), data.getAus_provider())
                .putString(PreferUserInfo.Companion.getAUS_PROVIDER_UID(), data.getAus_provider_uid())
                .putInt(PreferUserInfo.Companion.getCLASSLIMITCNT(), data.getClasslimitcnt())
                .putInt(PreferUserInfo.Companion.getSTUDENTCNT(), data.getStudentcnt())
                .apply();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        String value = prefs.getString(key, defValue);
        // Guards against a null read, so a non-null defValue means a non-null result.
        return value == null ? defValue : value;
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // If the key was stored with another type, SharedPreferences throws ClassCastException
        // instead of returning 0.
        return prefs.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /** Returns whether the value was written. */
    public boolean setBoolean(String key, boolean value) {
        // commit() blocks until the disk write finishes, unlike the apply() used by the other
        // setters.
        return prefs.edit().putBoolean(key, value).commit();
    }

    public ArrayList<String> getStringArrayPref(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list. Text that does not parse, such
            // as "", is logged and also gives an empty list. Elements that are not strings come
            // back as text, so [1,"a"] gives "1" and "a".
            JSONArray array = new JSONArray(getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void setStringArrayPref(String key, ArrayList<String> values) {
        // Stored as JSON array text, such as ["a","b"], which getStringArrayPref parses back.
        setString(key, new JSONArray(values).toString());
    }

    public Map<String, String> getMap(String key) {
        Map<String, String> map = new HashMap<>();
        try {
            // Works like getStringArrayPref, with "{}" as the default: a missing or unparseable
            // value gives an empty map. Entry order is lost because a HashMap is filled.
            JSONObject json = new JSONObject(getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, json.optString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public void setMap(String key, Map<String, String> map) {
        setString(key, new JSONObject(map).toString());
    }

    public void reset() {
        // Removes every key in this instance's file only; the other PrefName files are untouched.
        prefs.edit().clear().apply();
    }

    /** Clears the sign-up scratch data (the Register file). */
    public void resetRegisterData() {
        // Clears the file this instance was opened on, so it has this effect only on an instance
        // made with PrefName.Register.
        reset();
    }
}
