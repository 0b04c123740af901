/*
 * Stand-in for React Native's Java side: react-android is an AAR whose native bridge (libreactnativejni.so)
 * only loads on Android, so this repo runs on a plain stand-in of the members its code calls.
 */
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** The autolinked third-party packages: this app links none. */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
