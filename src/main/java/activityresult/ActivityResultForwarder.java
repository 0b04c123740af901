package activityresult;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub that MainActivity hands every activity result to; it passes each one on to the
 * listeners registered with it.
 */
public final class ActivityResultForwarder {

    public interface Listener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final ActivityResultForwarder INSTANCE = new ActivityResultForwarder();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ActivityResultForwarder() {
    }

    public static ActivityResultForwarder getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Listener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
