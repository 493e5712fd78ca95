package com.dalvevex.visu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;

import mhm.visu.Update.UpdateActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /** From the start: the update button closes the link and starts the update for the connected machine. */
    private static ActivityController<UpdateActivity> startUpdate(MainActivity a, StandInMachine m) {
        a.findViewById(R.id.button_main_update).performClick();
        assertEquals(MachineLink.STATE_NONE, a.device.getState());
        // Only peeks at the request, so each test can still take it with
        // `getNextStartedActivityForResult` and hand its result back to the main activity.
        Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(m.getAddress(), request.getStringExtra(UpdateActivity.deviceAddressExtra));
        m.takeNewConnection();
        ActivityController<UpdateActivity> c = Robolectric.buildActivity(UpdateActivity.class, request).setup();
        final UpdateActivity u = c.get();
        final TextView message = (TextView) u.findViewById(R.id.update_textView_message);
        // the machine reports its emergency stop engaged: the question for the 2.195 line (capacity 256)
        assertTrue(StandInMachine.idleUntil(() -> u.startButton.isEnabled(), 5000));
        assertEquals(u.getString(R.string.text_update_machine_firmware_question) + " [2.195]", message.getText().toString());
        return c;
    }

    @Test
    public void updateRunsToDoneAndTheLinkReconnects() throws Exception {
        StandInMachine m = new StandInMachine(6, 8);
        final MainActivity a = StandInMachine.startConnected(m);
        final UpdateActivity u = startUpdate(a, m).get();
        // Consumes the request that the helper only peeked at, so the result can be delivered to
        // the main activity below.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;

        ((Button) u.findViewById(R.id.update_button_start_update)).performClick();
        assertTrue(StandInMachine.idleUntil(u::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        InputStream in = u.getResources().openRawResource(R.raw.firmware_2_195);
        byte[] image = in.readAllBytes();
        in.close();
        byte[] got = m.getUpdateImage();
        // Only the first image.length bytes the machine received are compared with the bundled
        // firmware file.
        assertArrayEquals(image, Arrays.copyOf(got, image.length));

        m.takeNewConnection();
        // Handing the OK result back to the main activity is what makes it reconnect to the
        // machine.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(u).getResultIntent());
        assertTrue(StandInMachine.idleUntil(() -> a.device.getState() == MachineLink.STATE_CONNECTED, 5000));
        assertTrue(a.driveController.isTabledConnected()); // the machine keeps its unlock
    }

    @Test
    public void lostConnectionFailsWithItsText() {
        StandInMachine m = new StandInMachine(6, 8);
        final MainActivity a = StandInMachine.startConnected(m);
        final UpdateActivity u = startUpdate(a, m).get();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;

        m.goAway();
        assertTrue(StandInMachine.idleUntil(u::isFinishing, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(u).getResultCode());
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(u).getResultIntent());
        // A cancelled update result leads the main activity to show the connection-failed text and
        // leave the link unconnected.
        assertEquals(a.getString(R.string.text_connection_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(MachineLink.STATE_NONE, a.device.getState());
    }

    @Test
    public void leavingWithBackWhileConnectedStopsTheUpdate() throws Exception {
        StandInMachine m = new StandInMachine(6, 8);
        final MainActivity a = StandInMachine.startConnected(m);
        ActivityController<UpdateActivity> c = startUpdate(a, m);
        // The worker thread is captured before Back, because the update activity is destroyed
        // afterwards.
        Thread worker = c.get().updater.worker;

        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Allows the worker 2000 to finish after the full pause, stop and destroy lifecycle, then
        // requires it to be dead.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
