package app.util;

import android.view.View;

/**
 * Notified with the view and whether it is now visible.
 */
public interface ViewToggleListener {
    void onVisibilityChanged(View view, boolean visible);
}
