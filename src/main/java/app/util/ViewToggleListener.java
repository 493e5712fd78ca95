package app.util;

import android.view.View;

/**
 * Notified with the pressed view and whether it is still held down.
 */
public interface ViewToggleListener {
    void onPress(View view, boolean held);
}
