/*
 * Hands React Native two native modules, a ContactPickerModule and an EmailPickerModule, both
 * built on the same ReactApplicationContext, and no view managers.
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
 * Registers the phone-number and e-mail pickers.
 */
public class ContactsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so the caller cannot add modules to it or remove
        // them.
        return Arrays.asList(new ContactPickerModule(reactContext), new EmailPickerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No view managers, so this package adds no native UI components.
        return Collections.emptyList();
    }
}
