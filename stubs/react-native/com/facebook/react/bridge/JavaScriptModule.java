/*
 * Stand-in for React Native's Java side: react-android is an AAR whose native bridge (libreactnativejni.so)
 * only loads on Android, so this repo runs on a plain stand-in of the members its code calls.
 */
package com.facebook.react.bridge;

/** Marker of the interfaces through which native code calls JavaScript. */
public interface JavaScriptModule {
}
