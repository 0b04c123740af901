package com.brasafen;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Registers the app's native modules with React Native and sets up the bridge when the process
 * starts.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off, so the JS bundle must be packaged in the app; there is no dev
      // server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Autolinked packages come first, then the app's own modules. Any name clash between them
      // would show up as a duplicate-module error.
      List<ReactPackage> packages = new PackageList(this).getPackages();

      packages.add(new SmsPackage());
      packages.add(new MmsPackage());
      packages.add(new TelephonyPackage());
      packages.add(new ContactsPackage());
      packages.add(new MessageInterceptorPackage());
      packages.add(new ConversationPackage());

      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected boolean isNewArchEnabled() {
      // The old bridge is used, which the ReactInstanceManager-based code in MainActivity depends
      // on.
      return false;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loaded before the instance manager is created on the next line.
    SoLoader.init(this, /* allowLazyInit = */ false);

    ReactInstanceInitializer.initialize(this, getReactNativeHost().getReactInstanceManager());
  }
}
