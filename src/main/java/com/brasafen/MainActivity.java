package com.brasafen;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import activityresult.ActivityResultForwarder;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hosts the React Native UI and drives the default-SMS-app setup flow. Request code 2 is the
 * ROLE_SMS request and 3 is the restricted-settings screen; onActivityResult tells the two apart
 * only by these numbers.
 */
public class MainActivity extends ReactActivity {

    /**
     * Holds the intent that handleIntent could not deliver yet, so it can be replayed once the
     * React context is ready. handleIntent clears it once it has emitted the events.
     */
    private Intent pendingIntent = null;

    /** The last intent handleIntent delivered; onStart does not handle it again. */
    private Intent handledIntent = null;

    /** The listener onStart added, so a later start or onDestroy can remove it. */
    private ReactInstanceEventListener reactContextListener = null;

    /** Set once onResume has begun the setup flow, so each resume after it does not begin it again. */
    private boolean setupPrompted = false;

    /**
     * On API 34+, sends the user to the restricted-settings screen first and only requests the SMS
     * role when that screen returns (request code 3). Below 34, or when the screen cannot be
     * opened, it asks for the role directly.
     */
    private void promptRestrictedSettings() {
        if (Build.VERSION.SDK_INT >= 34) { // Android 14+
            Log.d("MainActivity", "Running on Android 14 (or later). Checking restricted settings.");
            RoleManager roleManager = getSystemService(RoleManager.class);
            // Returns early only on API 34+; below that, requestDefaultSmsRole does its own
            // isRoleHeld check.
            if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                Log.i("MainActivity", "App is already the default SMS app. No further action needed.");
                return;
            }

            SharedPreferences prefs = getSharedPreferences("SmsSettings", MODE_PRIVATE);
            // The "restrictedSettingsDenied" flag only changes the toast wording here. It is set
            // after a denied or failed role request and removed after a successful one.
            boolean previouslyDenied = prefs.getBoolean("restrictedSettingsDenied", false);

            String promptMessage = previouslyDenied 
                ? "Restricted settings are required for SMS features. Please enable them in Settings."
                : "Please allow restricted settings to enable SMS features.";
            Toast.makeText(this, promptMessage, Toast.LENGTH_LONG).show();

            // The app's details screen is where Android lets the user allow restricted settings.
            Intent appRestrictionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appRestrictionsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            
            // If nothing resolves this action, startActivityForResult would throw, so the code
            // falls through to the direct role request instead.
            if (appRestrictionsIntent.resolveActivity(getPackageManager()) != null) {
                Log.i("MainActivity", "Prompting user to allow restricted settings.");
                try {
                    // Request code 3 for restricted settings activity result
                    startActivityForResult(appRestrictionsIntent, 3); 
                    // Returning here leaves the role request to onActivityResult for code 3;
                    // falling through would open the role dialog on top of the settings screen.
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "Error starting APPLICATION_DETAILS_SETTINGS activity: " + e.getMessage(), e);
                    Toast.makeText(this, "Unable to open restricted settings. Please enable manually in Settings.", Toast.LENGTH_LONG).show();
                    // Fall through to try requesting role directly, though it might be denied.
                }
            } else {
                Log.w("MainActivity", "APPLICATION_DETAILS_SETTINGS activity not found. Attempting default SMS role request.");
            }
        } else {
            Log.d("MainActivity", "Running on Android version below 14. Directly checking default SMS app status.");
        }
        // Below Android 14, or if the restricted settings screen could not be opened, request the default role.
        requestDefaultSmsRole();
    }

    /**
     * Checks first, so repeat calls from onResume and onActivityResult do not open the dialog once
     * the role is held. A failure to launch is recorded as a denial.
     */
    private void requestDefaultSmsRole() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        if (roleManager == null) {
            Log.e("MainActivity", "RoleManager is null. Cannot request SMS role.");
            Toast.makeText(this, "Cannot manage SMS settings. Please set manually in Settings.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            Log.i("MainActivity", "App is not the default SMS app. Requesting SMS role.");
            Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
            try {
                // Request code 2 for ROLE_SMS activity result
                startActivityForResult(roleRequestIntent, 2); 
            } catch (Exception e) {
                Log.e("MainActivity", "Could not start activity for ROLE_SMS: " + e.getMessage(), e);
                SharedPreferences prefs = getSharedPreferences("SmsSettings", MODE_PRIVATE);
                // Records a launch failure the same way as a user denial, so the next prompt uses
                // the stronger wording.
                prefs.edit().putBoolean("restrictedSettingsDenied", true).apply();
                Toast.makeText(this, "Failed to request default SMS role. Please enable restricted settings.", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.i("MainActivity", "App is already the default SMS app.");
        }
    }

    /**
     * A missing RoleManager counts as "not default", which sends onResume into the setup flow.
     */
    private boolean isDefaultSmsApp() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
    }

    @Override
    protected String getMainComponentName() {
        return "BrasaFen";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
                this,
                getMainComponentName(),
                DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    /**
     * Public so MessageInterceptorModule.checkInitialIntent can call it from the JS side. Acts
     * only on OPEN_CONVERSATION intents with both contactName and contactId present. If React is
     * not ready, it stores the intent in pendingIntent instead of emitting.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            Log.d("MainActivity", "handleIntent: Intent is null.");
            return;
        }
        Log.d("MainActivity", "handleIntent: Processing action: " + intent.getAction());
        
        if ("OPEN_CONVERSATION".equals(intent.getAction())) {
            String contactName = intent.getStringExtra("contactName");
            String contactId = intent.getStringExtra("contactId");

            if (contactName != null && contactId != null) {
                ReactInstanceManager reactInstanceManager = getReactInstanceManager();
                if (reactInstanceManager == null) {
                    Log.w("MainActivity", "handleIntent: ReactInstanceManager is null. Cannot emit NavigateToConversation.");
                    pendingIntent = intent; // Store intent to be re-handled in onStart's ReactContextInitialized callback.
                    return;
                }
                
                ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
                // Emitting before the catalyst instance is active would lose the event. Deferral
                // relies on the onReactContextInitialized listener added in onStart.
                if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                    WritableMap params = Arguments.createMap();
                    params.putString("contactName", contactName);
                    params.putString("contactId", contactId);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("NavigateToConversation", params);
                    Log.d("MainActivity", "Emitted NavigateToConversation event from handleIntent for contactId: " + contactId);
                    
                    // Also emit SyncMessages from here directly when handling intent
                    WritableMap syncParams = Arguments.createMap();
                    syncParams.putString("contactId", contactId);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("SyncMessages", syncParams);
                    Log.d("MainActivity", "Emitted SyncMessages event from handleIntent for contactId: " + contactId);
                    // Delivered: neither a later start nor a React reload replays it.
                    handledIntent = intent;
                    pendingIntent = null;

                } else {
                    Log.w("MainActivity", "handleIntent: ReactContext is null or not active. Deferring event emission. ReactContext: " + reactContext);
                    // Store the intent to be processed by the ReactContextInitialized listener in onStart
                    pendingIntent = intent;
                }
            } else {
                Log.w("MainActivity", "handleIntent: Missing contactName or contactId. contactName: " + contactName + ", contactId: " + contactId);
            }
        } else {
            Log.d("MainActivity", "handleIntent: Not an OPEN_CONVERSATION action. Current action: " + intent.getAction());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, including codes 2 and 3, before the SMS handling below. Listeners
        // there must ignore codes they did not issue.
        if (ActivityResultForwarder.getInstance() != null) {
            ActivityResultForwarder.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        SharedPreferences prefs = getSharedPreferences("SmsSettings", MODE_PRIVATE);

        if (requestCode == 2) { // Result from ROLE_SMS request (set default SMS app)
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "App set as default SMS app", Toast.LENGTH_SHORT).show();
                Log.i("MainActivity", "onActivityResult: App successfully set as default SMS app.");
                // App is now default SMS app. Reset the denial flag.
                prefs.edit().remove("restrictedSettingsDenied").apply();
            } else {
                Toast.makeText(this, "Failed to set as default SMS app. Please try again.", Toast.LENGTH_LONG).show();
                Log.w("MainActivity", "onActivityResult: User denied or failed to set app as default SMS app. Result code: " + resultCode);
                // Set the denial flag so the restricted settings prompt wording changes next time.
                prefs.edit().putBoolean("restrictedSettingsDenied", true).apply();
            }
        } else if (requestCode == 3) { // Result from the APPLICATION_DETAILS_SETTINGS activity
            Log.d("MainActivity", "onActivityResult: Returned from restricted settings screen. Result code: " + resultCode);
            // Proceed to request the default SMS role, if not already default.
            Toast.makeText(this, "Now requesting to set as default SMS app.", Toast.LENGTH_SHORT).show();
            // Runs regardless of resultCode, because a back press from the settings screen gives
            // no reliable result.
            requestDefaultSmsRole(); // This will check if the app is already default before requesting.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Only the onHost* calls are here; the base class is not otherwise relied on to notify the
        // instance manager.
        super.onDestroy();
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (reactInstanceManager != null) {
            reactInstanceManager.removeReactInstanceEventListener(reactContextListener);
            reactInstanceManager.onHostDestroy();
            Log.d("MainActivity", "onDestroy: Notified ReactInstanceManager");
        } else {
            Log.w("MainActivity", "onDestroy: ReactInstanceManager is null");
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); 
        // Set before handleIntent, which clears it again when the emission succeeds; otherwise a
        // later listener callback replays it.
        this.pendingIntent = intent; // Store the new intent
        Log.d("MainActivity", "onNewIntent received. Action: " + (intent != null ? intent.getAction() : "null"));
        handleIntent(intent); // Handle the new intent immediately
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause();
            Log.d("MainActivity", "onPause: Notified ReactInstanceManager");
        } else {
            Log.w("MainActivity", "onPause: ReactInstanceManager is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(this, this);
            Log.d("MainActivity", "onResume: Notified ReactInstanceManager");
        } else {
            Log.w("MainActivity", "onResume: ReactInstanceManager is null");
        }

        // Check default SMS status on resume and prompt if necessary, once: returning from the
        // settings screen or the role dialog resumes the activity too.
        if (!setupPrompted && !isDefaultSmsApp()) {
            setupPrompted = true;
            Log.d("MainActivity", "App is not default SMS app onResume. Initiating setup.");
            promptRestrictedSettings(); // This will eventually call requestDefaultSmsRole if needed
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the launch intent on every start, but one already delivered, here or by
        // onNewIntent, is not handled again when the activity comes back to the foreground.
        if (getIntent() != handledIntent) {
            pendingIntent = getIntent(); // Set initial pendingIntent
            handleIntent(pendingIntent); // Attempt to handle intent as soon as possible
        }

        // Start MessageInterceptorService for SMS reception
        Intent smsServiceIntent = new Intent(this, MessageInterceptorService.class);
        smsServiceIntent.setAction("com.brasafen.START_SMS_SERVICE");
        // Started on each onStart; repeated starts of a running service go to its onStartCommand
        // with the same action.
        startForegroundService(smsServiceIntent);
        Log.d("MainActivity", "Started MessageInterceptorService for SMS reception in onStart");

        // Start MmsInterceptorService for MMS reception
        Intent mmsServiceIntent = new Intent(this, MmsInterceptorService.class);
        mmsServiceIntent.setAction("com.brasafen.START_MMS_SERVICE");
        startForegroundService(mmsServiceIntent);
        Log.d("MainActivity", "Started MmsInterceptorService for MMS reception in onStart");

        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (reactInstanceManager != null) {
            // A new one-shot listener replaces the one of an earlier start. It fires only when a
            // context initializes after registration, then removes itself.
            reactInstanceManager.removeReactInstanceEventListener(reactContextListener);
            reactContextListener = new ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    if (pendingIntent != null) { // Check instance variable again here
                        Log.d("MainActivity", "ReactContext initialized, re-handling pending intent.");
                        handleIntent(pendingIntent);

                        // handleIntent clears pendingIntent once it has emitted SyncMessages itself.
                        String actionContactId = pendingIntent != null ? pendingIntent.getStringExtra("contactId") : null;
                        String logMessage;
                        if (actionContactId != null) {
                            WritableMap params = Arguments.createMap();
                            params.putString("contactId", actionContactId);
                            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("SyncMessages", params);
                            logMessage = "Emitted SyncMessages event from ReactContextInitialized for contactId: " + actionContactId;
                        } else {
                            logMessage = "No contactId in pendingIntent during ReactContext initialization for SyncMessages.";
                        }
                        Log.d("MainActivity", logMessage);
                    }
                    // Removed even when there was no pending intent, so each listener runs at most
                    // once.
                    reactInstanceManager.removeReactInstanceEventListener(this); // Use the captured reactInstanceManager
                }
            };
            reactInstanceManager.addReactInstanceEventListener(reactContextListener);
        }
    }
}
