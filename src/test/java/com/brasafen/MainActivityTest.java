/*
 * Exercises MainActivity's launch flow for becoming the default SMS app and its handling of
 * conversation intents. If something resolves the app details settings intent, the activity opens
 * that screen on resume before making the RoleManager request; otherwise it makes the request
 * straight away. Results arrive through receiveResult. A refusal is recorded in the SmsSettings
 * preferences and changes the toast shown on the next launch. Conversation intents arriving at
 * launch, through onNewIntent or through the module's checkInitialIntent become
 * NavigateToConversation and SyncMessages events, and each intent is handled once.
 */
package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 2, the default-SMS-app setup, and job 3, opening a conversation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the preferences where the activity records a refused role request under
     * restrictedSettingsDenied.
     */
    private static SharedPreferences smsSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);
    }

    private static Intent conversation(String contactId) {
        // contactId may be null; the last test uses this to check that such an intent is ignored.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("OPEN_CONVERSATION")
                .putExtra("contactName", "Ana").putExtra("contactId", contactId);
    }

    @Test
    public void withoutRestrictedSettingsScreenTheRoleIsRequestedAndItsResultRecorded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

        // Nothing resolves the details settings intent here, so the activity shows a toast and
        // goes straight to the role request, with request code 2.
        assertEquals("Please allow restricted settings to enable SMS features.", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        assertEquals(2, request.requestCode);

        // A cancelled role request gives the failure toast and sets the denied flag, which
        // outlives this activity instance.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to set as default SMS app. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(smsSettings().getBoolean("restrictedSettingsDenied", false));

        // A fresh activity sees the flag and shows the stronger toast before asking again.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertEquals("Restricted settings are required for SMS features. Please enable them in Settings.",
                ShadowToast.getTextOfLatestToast());
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("App set as default SMS app", ShadowToast.getTextOfLatestToast());
        // Granting the role removes the flag rather than setting it to false.
        assertFalse(smsSettings().contains("restrictedSettingsDenied"));
    }

    @Test
    public void restrictedSettingsScreenComesFirstThenTheRoleRequest() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppRestrictions";
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.brasafen"));
        // Registering a resolver for the app's details settings intent makes the activity open
        // that screen first, with request code 3.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(details, settings);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();

        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(details.getAction(), screen.intent.getAction());
        assertEquals(details.getData(), screen.intent.getData());
        assertEquals(3, screen.requestCode);
        // The role request waits until the settings screen returns.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Now requesting to set as default SMS app.", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult role = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, role.requestCode);

        // Denied: coming back to the activity does not begin the setup again.
        shadowOf(activity).receiveResult(role.intent, Activity.RESULT_CANCELED, null);
        // Pausing and resuming runs onResume again; with the role refused, nothing new is started.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withTheRoleHeldNothingIsAsked() {
        // With the SMS role already held, the activity starts nothing and shows no toast.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void conversationIntentBeforeReactIsReadyIsReplayedOnceItIs() {
        Robolectric.buildActivity(MainActivity.class, conversation("+15551234567")).create().start().resume();
        // No React context exists at this point, so the events read below were held by the
        // activity and delivered once a context was created.
        assertNull(reactContextIfCreated());

        ReadableMap navigate = (ReadableMap) events("NavigateToConversation").get(0);
        assertEquals("Ana", navigate.getString("contactName"));
        assertEquals("+15551234567", navigate.getString("contactId"));
        // Exactly one sync request is made, for the opened contact.
        assertEquals(List.of("+15551234567"), events("SyncMessages").stream()
                .map(sync -> ((ReadableMap) sync).getString("contactId")).collect(Collectors.toList()));
    }

    @Test
    public void conversationIntentWithReactActiveIsEmittedAtOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        reactContext();
        // newIntent goes through onNewIntent, and with a React context active both events are
        // emitted at once.
        controller.newIntent(conversation("42"));
        assertEquals(1, events("NavigateToConversation").size());
        assertEquals(1, events("SyncMessages").size());

        // Coming back to the app does not handle it again, nor does a React reload replay it.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, events("NavigateToConversation").size());
        ((com.facebook.react.ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().createReactContextInBackground();
        // After a React reload, the intent already handled is not replayed.
        assertTrue(events("NavigateToConversation").isEmpty());

        // checkInitialIntent reads the activity's current intent, so after setIntent it emits
        // contactId 7.
        controller.get().setIntent(conversation("7"));
        reactContext().getNativeModule(MessageInterceptorModule.class).checkInitialIntent();
        assertEquals("7", ((ReadableMap) events("NavigateToConversation").get(0)).getString("contactId"));

        controller.newIntent(conversation(null));
        List<Object> navigations = events("NavigateToConversation");
        // An intent without a contactId adds no navigation, so only the earlier one remains.
        assertEquals(1, navigations.size());
    }

    private static Object reactContextIfCreated() {
        // getCurrentReactContext only reports a context and does not create one, so null means
        // React has not started.
        return ((com.facebook.react.ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }
}
