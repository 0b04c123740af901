/*
 * Supplies React Native with a single MessageInterceptorModule, created on the context it
 * receives, and an empty list of view managers.
 */
package com.brasafen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the module that relays message events and reads SMS history.
 */
public class MessageInterceptorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module instance, so no module is shared between contexts.
        return Arrays.asList(new MessageInterceptorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
