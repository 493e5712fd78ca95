/*
 * Starts RotationController's settle loop with only zoom and pitch away from their targets, runs
 * the main looper for 2 s, and checks that both have eased close to their targets. Because yaw
 * already sits at its target, the loop must have stopped posting itself.
 */
package render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotationControllerTest {
    @Test
    public void zoomAndPitchEaseAndTheLoopEndsWhenYawIsAlreadyAtItsTarget() {
        RotationController camera = new RotationController(); // yaw, yawTarget and yawLimit 0
        camera.zoomTarget = 5f;
        camera.pitchTarget = 7f;
        // Distance is pinned to its own target so that only zoom and pitch have anything to
        // settle.
        camera.distanceTarget = camera.distance;
        camera.handler.post(camera.settleRunnable);
        // Two seconds of looper time is long enough for the loop to either finish settling or keep
        // reposting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5f, camera.zoom, 1f);
        assertEquals(7f, camera.pitch, 0.7f);
        // No settle callback may still be queued once the loop has ended.
        assertFalse(camera.handler.hasCallbacks(camera.settleRunnable));
    }
}
