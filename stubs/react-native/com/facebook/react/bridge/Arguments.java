/*
 * Stand-in for React Native's Java side: react-android is an AAR whose native bridge (libreactnativejni.so)
 * only loads on Android, so this repo runs on a plain stand-in of the members its code calls.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Makes the maps and arrays passed across the bridge, here backed by plain Java collections. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    private static final class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override public boolean hasKey(String name) { return containsKey(name); }
        @Override public String getString(String name) { return (String) get(name); }
        @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
        @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
        @Override public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
        @Override public void putString(String key, String value) { put(key, value); }
        @Override public void putDouble(String key, double value) { put(key, value); }
        @Override public void putBoolean(String key, boolean value) { put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { put(key, value); }
        @Override public void merge(ReadableMap source) { putAll((JavaMap) source); }
    }

    private static final class JavaArray extends ArrayList<Object> implements WritableArray {
        @Override public String getString(int index) { return (String) get(index); }
        @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
        @Override public void pushString(String value) { add(value); }
        @Override public void pushMap(ReadableMap value) { add(value); }
    }
}
