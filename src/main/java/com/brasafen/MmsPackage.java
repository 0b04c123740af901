/*
 * Supplies React Native with MMSModule and MmsReceiverModule, both built on the same context, and
 * no view managers.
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
 * Registers the MMS sending and receiving modules.
 */
public class MmsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // MmsReceiverModule emits IncomingMessage through the JS event emitter of the context it
        // is given here.
        return Arrays.asList(new MMSModule(reactContext), new MmsReceiverModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
