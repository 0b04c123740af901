package com.brasafen;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;

/**
 * Starts creating the React context when the process starts, so that the services reach the
 * modules and the context before any screen opens.
 */
public final class ReactInstanceInitializer {

    private ReactInstanceInitializer() {
    }

    public static void initialize(Application application, ReactInstanceManager reactInstanceManager) {
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
    }
}
