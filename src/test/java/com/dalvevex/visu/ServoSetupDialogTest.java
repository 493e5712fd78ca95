package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class ServoSetupDialogTest {
    /**
     * An opaque ARGB green: a field counts as read from the drive only when its text has this
     * colour.
     */
    private static final int GREEN = 0xFF00FF00;

    /** The servo's objects that the dialog reads one after the other, and the apply object. */
    private static StandInMachine servo() {
        StandInMachine m = new StandInMachine(1, 3);
        int[][] objects = { { 0x3011, 24 }, { 0x3011, 26 }, { 0x3011, 29 }, { 0x3012, 1 }, { 0x3012, 2 }, { 0x3012, 3 },
                { 0x3013, 1 }, { 0x3013, 2 }, { 0x3013, 3 }, { 0x303A, 1 }, { 0x6064, 0 }, { 0x3004, 1 } };
        for (int[] o : objects) m.setSdoObject(o[0], o[1], 0);
        return m;
    }

    private static ServoSetupDialog open(MainActivity a) {
        a.findViewById(R.id.button_main_setup).performClick();
        a.findViewById(R.id.button_setup_servo).performClick();
        // Both clicks run synchronously, so the servo dialog is the newest dialog afterwards.
        return (ServoSetupDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean shows(EditText e, String text) {
        // A field turns red while its value is read again, as the second test shows, so requiring
        // green waits until the read has finished.
        return e.getText().toString().equals(text) && e.getCurrentTextColor() == GREEN;
    }

    @Test
    public void servoValueIsReadAndWrittenBySdo() {
        StandInMachine m = servo();
        m.setSdoObject(0x3012, 3, 500);
        // A negative position also checks that signed values come through.
        m.setSdoObject(0x6064, 0, -1200);
        ServoSetupDialog d = open(StandInMachine.startConnected(m));

        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl1KppEdit, "500") && shows(d.aktPosEdit, "-1200"), 10000));
        d.ctrl1KppEdit.setText("750");
        // Done on the keyboard writes the entry; the field must come back green with 750, and the
        // object must hold 750.
        d.ctrl1KppEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl1KppEdit, "750"), 10000));
        assertEquals(Long.valueOf(750), m.getSdoObject(0x3012, 3));
        assertEquals(Long.valueOf(1), m.getSdoObject(0x3004, 1)); // applied
    }

    @Test
    public void anSdoFieldLeftWithoutAnEntryIsReadAgain() {
        StandInMachine m = servo();
        m.setSdoObject(0x3013, 2, 80);
        ServoSetupDialog d = open(StandInMachine.startConnected(m));
        // The test also waits for hmiStateReceived before it touches any field.
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl2TnnEdit, "80") && d.hmiStateReceived, 10000));

        // Focusing an SDO field clears it for a new entry.
        d.ctrl2TnnEdit.requestFocus();
        assertEquals("", d.ctrl2TnnEdit.getText().toString());
        // The machine's value changes while the field is empty, so the value shown after the
        // re-read proves a fresh read took place.
        m.setSdoObject(0x3013, 2, 81);
        // Leaving the field without an entry turns it red and reads the object again, which ends
        // in 81 instead of the 80 shown before.
        d.cancelButton.requestFocus();
        assertEquals(0xFFFF0000, d.ctrl2TnnEdit.getCurrentTextColor());
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl2TnnEdit, "81"), 5000));
    }

    @Test
    public void anEntryTappedAgainBeforeItsWriteOrThatIsNoNumberIsNotWritten() {
        StandInMachine m = servo();
        m.setSdoObject(0x3012, 3, 500);
        ServoSetupDialog d = open(StandInMachine.startConnected(m));
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl1KppEdit, "500") && d.hmiStateReceived, 10000));

        d.ctrl1KppEdit.setText("750");
        d.ctrl1KppEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Focusing the field again before the write goes through drops the entry, and the field
        // reads back 500.
        d.ctrl1KppEdit.requestFocus();
        d.cancelButton.requestFocus();
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl1KppEdit, "500"), 5000));
        // "." is not a number, so Done writes nothing, and the object keeps 500.
        d.ctrl1KppEdit.setText(".");
        d.ctrl1KppEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(StandInMachine.idleUntil(() -> shows(d.ctrl1KppEdit, "500"), 5000));
        assertEquals(Long.valueOf(500), m.getSdoObject(0x3012, 3));
    }

    @Test
    public void adjustAndCleanReachTheMachineAndTheButtonsFollowItsAnswer() {
        StandInMachine m = servo();
        MainActivity a = StandInMachine.startConnected(m);
        ServoSetupDialog d = open(a);
        // At the start, Adjust is enabled and Clean is disabled.
        assertTrue(StandInMachine.idleUntil(() -> d.adjButton.isEnabled() && !d.cleanButton.isEnabled(), 2000));

        d.adjButton.performClick();
        // Pressing Adjust sets the bit with value 16 in the key word the machine receives.
        assertTrue(StandInMachine.idleUntil(() -> (m.getKeyWord() & 16) != 0, 2000));
        // The machine answers with status1 bit 1, after which Adjust becomes disabled.
        assertTrue(StandInMachine.idleUntil(() -> a.driveController.hasStatus1Bit1() && !d.adjButton.isEnabled(), 5000));

        assertTrue(StandInMachine.idleUntil(() -> d.cleanButton.isEnabled(), 2000));
        d.cleanButton.performClick();
        assertTrue(StandInMachine.idleUntil(() -> pressed(a, d.cleanButton), 5000));
        assertTrue(StandInMachine.idleUntil(() -> !pressed(a, d.cleanButton), 5000)); // cleaning over
    }

    private static boolean pressed(MainActivity a, View button) {
        // Drawables loaded from the same resource share one ConstantState, so this equality shows
        // whether the button currently has the pressed background.
        return button.getBackground().getConstantState() == a.getDrawable(R.drawable.button_rounded_pressed).getConstantState();
    }
}
