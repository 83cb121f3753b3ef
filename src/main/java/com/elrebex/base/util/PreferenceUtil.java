/*
 * Wraps the app's default SharedPreferences, all looked up through the application object on every
 * call, with plain get/put/remove helpers, user-scoped variants and Gson-based map storage. Each
 * ByUser method builds a scoped key from the caller's key and the current user id from
 * UserManager, then delegates to the plain method of the same kind. A value written by a ByUser
 * method can therefore only be read back through the matching ByUser method while the same user id
 * is current. Scalar writes use commit() and report its result; map storage serializes to a JSON
 * string under one key.
 */
package com.elrebex.base.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.manager.UserManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/***
 *
 * 封装SharedPreferences
 * 1. 支持用户相关
 * 2. 支持HashMap存储
 */

public class PreferenceUtil {

    /**
     * Checks the exact key only; a value stored through a ByUser method lives under the scoped key
     * and is not seen here.
     */
    public static boolean contains(String key) {
        SharedPreferences sp = getDefaultPreferences();
        return sp.contains(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = getDefaultPreferences();
        return sp.getBoolean(key, defaultValue);
    }

    public static boolean containsByUser(String key) {
        long userId = UserManager.getInstance().getUserId();
        // Scoped key format is key, underscore, user id; for example "theme" with user id 42
        // becomes "theme_42". Every ByUser method repeats this format, so changing it in one place
        // orphans data written by the others.
        String uid = String.format("%s_%s", key, userId);
        return contains(uid);
    }

    public static boolean getBooleanByUser(String key, boolean defaultValue) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return getBoolean(uid, defaultValue);
    }

    /**
     * Resolved on each call rather than cached, so callers need no Context but the application
     * object must already be available.
     */
    public static SharedPreferences getDefaultPreferences() {
        Application application = BaseApplication.getDefaultApplication();
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * Reverses putHashMapData by parsing the stored JSON string as one object and converting each
     * member with Gson into clazz. Map keys come back as the JSON member names, so non-String keys
     * written by putHashMapData return as their string form.
     */
    public static <V> HashMap<String, V> getHashMapData(String key, Class<V> clazz) {
        SharedPreferences sp = getDefaultPreferences();
        String json = sp.getString(key, "");
        HashMap<String, V> modelMap = new HashMap<String, V>();
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String entryKey = entry.getKey();
            // Each member is cast to JsonObject, so this only reads maps whose values serialized
            // to JSON objects; primitive or array values cannot be read back this way.
            JsonObject value = (JsonObject) entry.getValue();
            V v = gson.fromJson(value, clazz);
            modelMap.put(entryKey, v);
        }
        return modelMap;
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences sp = getDefaultPreferences();
        return sp.getInt(key, defaultValue);
    }

    public static int getIntByUser(String key, int defaultValue) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return getInt(uid, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences sp = getDefaultPreferences();
        return sp.getLong(key, defaultValue);
    }

    public static long getLongByUser(String key, long defaultValue) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return getLong(uid, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences sp = getDefaultPreferences();
        return sp.getString(key, defaultValue);
    }

    public static String getStringByUser(String key, String defaultValue) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return getString(uid, defaultValue);
    }

    /**
     * commit() writes synchronously and returns whether the write reached storage; the scalar put
     * and remove methods all follow this pattern.
     */
    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences sp = getDefaultPreferences();
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean putBooleanByUser(String key, boolean value) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return putBoolean(uid, value);
    }

    /**
     * Writes only when the key is absent, so an existing user choice is never overwritten. It
     * returns false both when the key already exists and when the commit fails.
     */
    public static boolean putDefaultBoolean(String key, boolean value) {
        SharedPreferences sp = getDefaultPreferences();
        if (!sp.contains(key)) {
            return putBoolean(key, value);
        }
        return false;
    }

    /**
     * Stores the whole map as a single Gson JSON string under key. The result only reflects
     * whether serialization succeeded, not the disk write.
     */
    public static <K, V> boolean putHashMapData(String key, Map<K, V> map) {
        boolean result = true;
        SharedPreferences sp = getDefaultPreferences();
        SharedPreferences.Editor editor = sp.edit();
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(map);
            editor.putString(key, jsonString);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        // apply() is asynchronous and reports nothing. It runs even after a serialization failure,
        // which then commits an edit that changes nothing.
        editor.apply();
        return result;
    }

    public static boolean putInt(String key, int value) {
        SharedPreferences sp = getDefaultPreferences();
        Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putIntByUser(String key, int value) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return putInt(uid, value);
    }


    public static boolean putLong(String key, long value) {
        SharedPreferences sp = getDefaultPreferences();
        Editor editor = sp.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean putLongByUser(String key, long value) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return putLong(uid, value);
    }

    public static boolean putString(String key, String value) {
        SharedPreferences sp = getDefaultPreferences();
        Editor editor = sp.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean putStringByUser(String key, String value) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return putString(uid, value);
    }

    public static boolean remove(String key) {
        SharedPreferences sp = getDefaultPreferences();
        Editor editor = sp.edit();
        editor.remove(key);
        return editor.commit();
    }

    public static boolean removeByUser(String key) {
        long userId = UserManager.getInstance().getUserId();
        String uid = String.format("%s_%s", key, userId);
        return remove(uid);
    }
}
