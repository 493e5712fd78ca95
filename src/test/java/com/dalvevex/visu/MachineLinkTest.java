package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class MachineLinkTest {

    /**
     * Reads the connection-state label on the main screen.
     */
    private static String stateText(MainActivity a) {
        return ((TextView) a.findViewById(R.id.main_connection_state)).getText().toString();
    }

    @Test
    public void machinePickedFromPairedListConnectsAndItsValuesArrive() {
        StandInMachine m = new StandInMachine(6, 8);
        m.setParameter(0, 62, 1, 500, 120, "Index speed");
        m.pair("Machine A", "00:11:22:33:44:55");
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        a.findViewById(R.id.button_main_connect).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The connect request is run as a real device-list activity, whose result is then handed
        // back to the main activity.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.device_list_paired);
        // Each paired entry is listed as its name and address separated by a newline.
        assertEquals("Machine A\n00:11:22:33:44:55", devices.getItemAtPosition(0));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        shadowOf(a).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the unlock comes before the link connects: the code the start hands it (UnlockTest)
        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        MooseDroidLockingActivity lock = Robolectric.buildActivity(MooseDroidLockingActivity.class, unlock).setup().get();
        ((EditText) lock.findViewById(R.id.mosse_droid_editText_unlock_code)).setText(unlock.getStringExtra("CORRECT_ACCESS_CODE"));
        lock.findViewById(R.id.moose_droid_button_unlock).performClick();
        shadowOf(a).receiveResult(unlock, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());

        assertTrue(StandInMachine.idleUntil(() -> a.device.getState() == MachineLink.STATE_CONNECTED, 5000));
        assertEquals(8, a.driveController.getStationCount());
        assertEquals(120, a.driveController.stations[0].parameters[62].getValue());
        // The parameter text is a char array and is trimmed before comparing.
        assertEquals("Index speed", new String(a.driveController.stations[0].parameters[62].text).trim());
        assertEquals(a.getString(R.string.main_connected), stateText(a));
    }

    @Test
    public void checkedParameterWriteReachesMachineAndComesBackConfirmed() {
        StandInMachine m = new StandInMachine(6, 8);
        m.setParameter(0, 84, 0, 100, 10, "Fix pin delay");
        MainActivity a = StandInMachine.startConnected(m);
        final DriveController.Parameter p = a.driveController.stations[0].parameters[84];

        a.driveController.writeParameter((short) 84, 1, 42, true, false, false, true);
        // writePending is set at once when the write is queued. It is cleared, and valueSetAlt is
        // set, only once the machine's reply comes back.
        assertTrue(p.writePending);
        assertTrue(StandInMachine.idleUntil(() -> p.valueSetAlt && !p.writePending, 5000));
        assertEquals(42, m.getParameter(0, 84));
    }

    @Test
    public void sdoReadAndWriteComplete() {
        StandInMachine m = new StandInMachine(1, 8);
        m.setSdoObject(0x3011, 24, 2);
        MainActivity a = StandInMachine.startConnected(m);
        final DriveController d = a.driveController;

        d.sdoRequest.setRequest((short) 0x40, 0x3011, (short) 24, 0, (short) 0);
        assertTrue(StandInMachine.idleUntil(d::hasSdoResponse, 5000));
        // The mask 0xF2 ignores bits 0x01, 0x04 and 0x08 of the reply command, so only the
        // remaining bits must equal 0x42.
        assertEquals(0x42, d.getSdoReplyCommand() & 0xF2);
        assertEquals(0x3011, d.getSdoReplyIndex());
        assertEquals(24, d.getSdoReplySubIndex());
        assertEquals(2, d.getSdoReplyData());

        d.sdoRequest.setRequest((short) 0x22, 0x3011, (short) 24, 1, (short) 4);
        assertTrue(StandInMachine.idleUntil(d::hasSdoResponse, 5000));
        assertEquals(0x60, d.getSdoReplyCommand());
        assertEquals(Long.valueOf(1), m.getSdoObject(0x3011, 24));
    }

    @Test
    public void machineGoingAwayClosesSetupScreenAndShowsNotConnected() {
        StandInMachine m = new StandInMachine(6, 8);
        final MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_setup).performClick();
        assertEquals(ScreenManager.SCREEN_SETUP, a.screenManager.getCurrentScreen());

        m.goAway();
        // Any state below CONNECTED counts as dropped.
        assertTrue(StandInMachine.idleUntil(() -> a.device.getState() < MachineLink.STATE_CONNECTED, 5000));
        // Losing the link returns the setup screen to the main screen.
        assertEquals(ScreenManager.SCREEN_MAIN, a.screenManager.getCurrentScreen());
        assertFalse(a.driveController.isConnected());
        assertEquals(a.getString(R.string.main_not_connected), stateText(a));
        assertEquals(a.getString(R.string.link_connection_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressThatDoesNotAnswerLeavesLinkNotConnected() {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No machine is paired or answering at this address, so the link goes to CONNECTING at
        // once and falls back to NONE within the limit.
        a.connectTo("00:11:22:33:44:66");
        assertEquals(MachineLink.STATE_CONNECTING, a.device.getState());

        assertTrue(StandInMachine.idleUntil(() -> a.device.getState() == MachineLink.STATE_NONE, 5000));
        assertFalse(a.driveController.isConnected());
        assertEquals(a.getString(R.string.main_not_connected), stateText(a));
        assertEquals(a.getString(R.string.link_connection_failed), ShadowToast.getTextOfLatestToast());
    }
}
