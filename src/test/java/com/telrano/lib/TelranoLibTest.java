/*
 * Covers three parts of the library under Robolectric. One test checks that a listener registered
 * on one ExternalRequestsReceiver also gets intents delivered to another instance. Another checks
 * that InelButtonLongPress reports repeated held presses during a long press and then exactly one
 * release. The last checks that LayoutTinyExplorer shows no files when external storage points at
 * a directory that cannot be listed.
 */
package com.telrano.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.util.IntentCallback;
import app.util.ViewToggleListener;

@RunWith(RobolectricTestRunner.class)
public class TelranoLibTest {

    @Test
    public void externalRequestReachesTheRegisteredListener() {
        final List<Intent> got = new ArrayList<Intent>();
        new ExternalRequestsReceiver().registerListener(new IntentCallback() {
            public void accept(Intent intent) { got.add(intent); }
        });
        Intent request = new Intent("some.external.REQUEST");
        // a receiver instance the system would create gets the same listener
        new ExternalRequestsReceiver().onReceive(RuntimeEnvironment.getApplication(), request);
        // The listener is a static field, so it is cleared before the asserts; a failing assert
        // would otherwise leave it set for other tests.
        ExternalRequestsReceiver.listener = null;
        assertEquals(1, got.size());
        assertSame(request, got.get(0));
    }

    @Test
    public void heldButtonRepeatsUntilReleased() {
        InelButtonLongPress button = new InelButtonLongPress(RuntimeEnvironment.getApplication());
        final List<Boolean> calls = new ArrayList<Boolean>();
        button.setOntInelButtonLongPressListener(new ViewToggleListener() {
            public void onPress(View view, boolean held) { calls.add(held); }
        });
        button.performLongClick();
        // Advances the main looper's clock by 500 ms so that the repeats the long press posts
        // actually run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int whileHeld = calls.size();
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP with down time and event time both set to now ends the hold; the second
        // idle lets any pending repeat run so a late extra call would show up.
        button.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(whileHeld >= 3);
        for (int i = 0; i < whileHeld; i++) assertEquals(true, calls.get(i));
        // After the release there must be exactly one more call, with held false, and no repeats
        // after it.
        assertEquals(whileHeld + 1, calls.size());
        assertEquals(false, calls.get(whileHeld));
    }

    @Test
    public void explorerOverStorageThatCannotBeListedShowsNoFiles() throws Exception {
        // Only "storage" is created; the resolved "not-listable" path never is, so listing it
        // yields nothing to show.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage").resolve("not-listable"));
        LayoutTinyExplorer explorer = new LayoutTinyExplorer(RuntimeEnvironment.getApplication());
        assertEquals(0, explorer.listView.getAdapter().getCount());
    }
}
