package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    @Test
    public void theUnlockRefusesCodesTypedHereAndTheLinkStaysDown() {
        StandInMachine m = new StandInMachine(6, 8);
        // pair() adds the device to the adapter's bonded set, so it is the only row, at position
        // 0, of the paired list clicked below.
        m.pair("Machine A", "00:11:22:33:44:55");
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.button_main_connect).performClick();
        // The connect click started the device list for a result; the shadow returns that intent
        // so the list activity can be built from it.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.device_list_paired);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // Replays the list's result code and intent into MainActivity as the system would, and
        // that delivery is what starts the unlock screen.
        shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MooseDroidLockingActivity.class.getName(), unlock.getComponent().getClassName());
        MooseDroidLockingActivity lock = Robolectric.buildActivity(MooseDroidLockingActivity.class, unlock).setup().get();
        // The code shown on the lock screen must be the drive controller's macNumber in decimal.
        assertEquals(String.valueOf(a.driveController.macNumber),
                ((TextView) lock.findViewById(R.id.moose_droid_textView_code)).getText().toString());

        EditText field = (EditText) lock.findViewById(R.id.mosse_droid_editText_unlock_code);
        for (String typed : new String[] { "0", "" }) { // 0: the code before any unlock; empty: nothing typed
            // Reset on each pass so the latest toast can only come from this pass's click.
            ShadowToast.reset();
            field.setText(typed);
            lock.findViewById(R.id.moose_droid_button_unlock).performClick();
            assertEquals(lock.getString(R.string.invalid_code_entered_please_try_again), ShadowToast.getTextOfLatestToast());
            assertEquals("", field.getText().toString());
            assertFalse(lock.isFinishing());
        }
        // Neither attempt set a result, so the lock still holds the default cancelled code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        assertEquals(MachineLink.STATE_NONE, a.device.getState());
    }
}
