/*
 * Wraps one named SharedPreferences file. Each typed putValue overload opens a fresh editor,
 * writes one key and commits synchronously, returning whether the write succeeded. Getters read
 * straight from the preferences; getFloat and getLong default to 0 when the key is absent.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceHandler {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private String xmlName;

    public PreferenceHandler(Context context, String xmlName, int mode){
        this.context = context;
        this.xmlName = xmlName;
        preferences = context.getSharedPreferences(xmlName, mode);
        editor = preferences.edit();
    }

    public boolean putValue(String key, String value){
        // A new editor for each write, so no change is left pending from an earlier call.
        editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public String getString(String key, String defValue){
        return preferences.getString(key, defValue);
    }

    public boolean putValue(String key, int value){
        editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public int getInt(String key, int defValue){
        return preferences.getInt(key, defValue);
    }

    public boolean putValue(String key, float value){
        editor = preferences.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public float getFloat(String key){
        return preferences.getFloat(key, 0f);
    }

    public boolean putValue(String key, boolean value){
        editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue){
        return preferences.getBoolean(key, defValue);
    }

    public boolean putValue(String key, long value){
        editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public long getLong(String key){
        return preferences.getLong(key, 0L);
    }

    public boolean putValue(String key, Set<String> value){
        editor = preferences.edit();
        editor.putStringSet(key, value);
        return editor.commit();
    }

    public Set<String> getStringSet(String key, Set<String> defValues){
        return preferences.getStringSet(key, defValues);
    }

    public boolean removeItem(String key) {
        // Reopens the file by name in MODE_PRIVATE rather than the constructor's mode, removes one
        // key and commits.
        return context.getSharedPreferences(xmlName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public boolean clearData(){
        // Clears every key in the file through the editor created last, by the constructor or the
        // latest putValue, and commits.
        return editor.clear().commit();
    }
}
