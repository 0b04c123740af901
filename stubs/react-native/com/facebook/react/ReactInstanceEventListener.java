/*
 * Stand-in for React Native's Java side: react-android is an AAR whose native bridge (libreactnativejni.so)
 * only loads on Android, so this repo runs on a plain stand-in of the members its code calls.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Told, on the main thread, when a React context has been created. */
public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
