/*
 * Stand-in for React Native's Java side: react-android is an AAR whose native bridge (libreactnativejni.so)
 * only loads on Android, so this repo runs on a plain stand-in of the members its code calls.
 */
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

/** Joins a ReactActivity to the application's ReactInstanceManager. */
public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Starts creating the React context; no JavaScript runs, so no root view is shown. */
    protected void onCreate(Bundle savedInstanceState) {
        ReactInstanceManager manager = getReactInstanceManager();
        if (!manager.hasStartedCreatingInitialContext()) {
            manager.createReactContextInBackground();
        }
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(activity, activity);
    }

    protected void onPause() {
        getReactInstanceManager().onHostPause();
    }

    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        getReactInstanceManager().onNewIntent(intent);
    }
}
