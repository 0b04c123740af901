package com.brasafen;

import java.io.File;

/**
 * MainApplication as Robolectric hosts it: Android fills in the native-library folder that
 * SoLoader reads, Robolectric leaves it null, so it is given here before the app starts.
 */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getPath();
        super.onCreate();
    }
}
