/*
 * Callback interface that accepts one Intent handed over by the caller.
 */
package app.util;

import android.content.Intent;

public interface IntentCallback {
    void accept(Intent intent);
}
