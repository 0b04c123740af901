/*
 * Exposes two JavaScript-callable methods that hide or show the soft keyboard through the focused
 * view's WindowInsetsController, each started together with a 300 ms eased value animator. Both
 * post their work to the UI thread and do nothing unless there is a current activity, a focused
 * view and a non-null controller. The animator is started first and the hide or show request
 * follows right away, so the two run side by side.
 */
package com.brasafen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class KeyboardVisibilityModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public KeyboardVisibilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "KeyboardVisibilityModule";
    }

    @ReactMethod
    public void hideKeyboardWithAnimation() {
        // React methods are called off the UI thread, so the view work is posted with
        // runOnUiThread.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Get the currently focused view
                View focusedView = activity.getCurrentFocus();
                // With no focused view there is no window to take a controller from, so the call
                // quietly does nothing.
                if (focusedView != null) {
                    // View.getWindowInsetsController exists from API level 30 onward.
                    WindowInsetsController windowInsetsController = focusedView.getWindowInsetsController();
                    if (windowInsetsController != null) {
                        // Run a 1 -> 0 animator alongside the hide
                        ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
                        fadeOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        // AccelerateDecelerateInterpolator moves slowly at both ends and fastest
                        // in the middle; it is symmetric, so at 150 ms the value from 1 to 0 is at
                        // 0.5.
                        fadeOutAnimator.setDuration(300); // Set desired duration for transition (in ms)
                        fadeOutAnimator.addUpdateListener(animation -> {
                            // The animated value is read but not applied
                            float alpha = (float) animation.getAnimatedValue();
                        });
                        // start() returns at once, so the hide request below goes out without
                        // waiting for the animation to finish.
                        fadeOutAnimator.start();
                        
                        // Now apply the native hide operation
                        windowInsetsController.hide(WindowInsets.Type.ime());
                    }
                }
            });
        }
    }

    @ReactMethod
    public void showKeyboardWithAnimation() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Get the currently focused view
                View focusedView = activity.getCurrentFocus();
                // The same guards as hide apply: without a focused view or its controller, no show
                // request is made.
                if (focusedView != null) {
                    WindowInsetsController windowInsetsController = focusedView.getWindowInsetsController();
                    if (windowInsetsController != null) {
                        // Run a 0 -> 1 animator alongside the show
                        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
                        fadeInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        // Runs from 0 to 1 over the same 300 ms, so the animated value at the 150
                        // ms midpoint is again 0.5.
                        fadeInAnimator.setDuration(300); // Set desired duration for transition (in ms)
                        fadeInAnimator.addUpdateListener(animation -> {
                            // The animated value is read but not applied
                            float alpha = (float) animation.getAnimatedValue();
                        });
                        // The show request follows immediately; the system animates the keyboard
                        // in on its own timing.
                        fadeInAnimator.start();

                        // Now apply the native show operation
                        windowInsetsController.show(WindowInsets.Type.ime());
                    }
                }
            });
        }
    }
}
