package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class FuSetupTest {

    /** The objects FuSetupDialog and the SP5000 variant read: ramps (x10), torque (x0.01), window, position, encoders. */
    private static StandInMachine rampDrive(int driveType) {
        StandInMachine m = new StandInMachine(driveType, 8);
        // Each ramp object holds 25, which the dialogs show as "250.0".
        for (int index = 8988; index <= 8995; index++) m.setSdoObject(index, 0, 25);
        // 1250 shows as "12.5" in the emergency torque field.
        m.setSdoObject(9277, 0, 1250);
        m.setSdoObject(13086, 0, 20);
        m.setSdoObject(8758, 0, 1000);
        m.setSdoObject(12319, 0, 2000);
        // 3000 is the value the tests wait for in the enc2 field ("3000.0").
        m.setSdoObject(12320, 0, 3000);
        return m;
    }

    /** The FU table: positions, speeds (x0.0125), times (x10), S-curves, P-values (x0.01). */
    private static StandInMachine tableDrive() {
        StandInMachine m = new StandInMachine(2, 8);
        // 456 shows as "45.6" and puts the progress bar at 45.
        m.setSdoObject(0x221C, 0, 456);
        // Every table column gets the same value at each sub-index, so any one field reads back
        // the same number: 3200 × 0.0125 = 40.0 for speeds, 60 × 10 = 600.0 for times and 50 ×
        // 0.01 = 0.5 for P-values.
        for (int sub : new int[] { 0x0E, 0xB0, 0x40 }) m.setSdoObject(0x2701, sub, 300);
        for (int sub : new int[] { 0x20, 0x04, 0x08, 0x10, 0x42 }) {
            m.setSdoObject(0x230A, sub, 3200);
            m.setSdoObject(0x231C, sub, 60);
            m.setSdoObject(0x231E, sub, 60);
            m.setSdoObject(0x2320, sub, 10);
            m.setSdoObject(0x2704, sub, 50);
        }
        return m;
    }

    /**
     * Switches to the setup screen and presses the given button there; the caller fetches the
     * dialog that button opened from ShadowDialog.
     */
    private static MainActivity openOnSetupScreen(StandInMachine m, int button) {
        MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_setup).performClick();
        a.findViewById(button).performClick();
        return a;
    }

    /** Types a value into the field and presses Done, as the soft keyboard does. */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The field shows the text, confirmed (green). */
    private static boolean shows(EditText field, String text) {
        return field.getText().toString().equals(text) && field.getCurrentTextColor() == Color.GREEN;
    }

    @Test
    public void fuSetupDialogReadsTheRampsAndWritesAnEditedOne() {
        final StandInMachine m = rampDrive(6);
        openOnSetupScreen(m, R.id.button_setup_fu_oval2);
        final FuSetupDialog d = (FuSetupDialog) ShadowDialog.getLatestDialog();

        // Waits for enc2 to show its value before checking the other fields.
        assertTrue(StandInMachine.idleUntil(() -> d.enc2Edit.getText().toString().equals("3000.0"), 10000));
        assertEquals("250.0", d.startRampEdit.getText().toString());
        assertEquals("12.5", d.emergencyTorqueEdit.getText().toString());

        enter(d.stopRampEdit, "400");
        // 0xFF00FF00 is Color.GREEN. A single stop-ramp entry also writes the clockwise stop ramp,
        // so both fields must turn green.
        assertTrue(StandInMachine.idleUntil(() -> d.stopRampCwEdit.getCurrentTextColor() == 0xFF00FF00
                && d.stopRampEdit.getCurrentTextColor() == 0xFF00FF00, 10000));
        // The entered 400 is divided by 10 and written as 40 to both objects 8990 and 8991.
        assertEquals(Long.valueOf(40), m.getSdoObject(8990, 0));
        assertEquals(Long.valueOf(40), m.getSdoObject(8991, 0));
    }

    @Test
    public void fuTableVariantReadsTheTableAndWritesAnEditedValue() {
        final StandInMachine m = tableDrive();
        openOnSetupScreen(m, R.id.button_setup_fu_menu);
        final FuSetupMenuDialog d = (FuSetupMenuDialog) ShadowDialog.getLatestDialog();

        assertTrue(StandInMachine.idleUntil(() -> d.encoderPosPercentText.getText().toString().equals("45.6"), 15000));
        assertEquals("40.0", d.maxSpeedWithLoadLeft.getText().toString());
        assertEquals("0.5", d.pValueClean.getText().toString());
        assertEquals(45, d.encoderPosProgressBar.getProgress());

        enter(d.accTimeWithoutLoadRight, "800");
        assertTrue(StandInMachine.idleUntil(() -> d.accTimeWithoutLoadRight.getCurrentTextColor() == Color.GREEN, 10000));
        // 800 is divided by 10 and written as 80 to object 0x231C at sub-index 0x10; the other
        // sub-indexes keep 60.
        assertEquals(Long.valueOf(80), m.getSdoObject(0x231C, 0x10));
    }

    @Test
    public void fuSp5000VariantReadsTheRampsAndWritesAnEditedOne() {
        final StandInMachine m = rampDrive(5);
        m.setParameter(0, 68, 0, 100000, 1234, "Gear ratio");
        openOnSetupScreen(m, R.id.button_setup_fu_menu);
        final FuSetupMenuDialog d = (FuSetupMenuDialog) ShadowDialog.getLatestDialog();
        // Drive type 5 makes the menu dialog take its SP5000 form.
        assertTrue(d.sp5000);

        assertTrue(StandInMachine.idleUntil(() -> d.enc2Edit.getText().toString().equals("3000.0"), 10000));
        assertEquals("250.0", d.startRampSCurveEdit.getText().toString());
        // Parameter 68 holds 1234 and is shown in thousandths as "1.234".
        assertEquals("1.234", d.gearRatioEdit.getText().toString());

        enter(d.emergencyTorqueEdit, "14.5");
        assertTrue(StandInMachine.idleUntil(() -> d.emergencyTorqueEdit.getCurrentTextColor() == Color.GREEN, 10000));
        // 14.5 is multiplied by 100 and written as 1450 to object 9277.
        assertEquals(Long.valueOf(1450), m.getSdoObject(9277, 0));
    }

    /**
     * Enters a value, taps the field again before its write went out and then taps elsewhere;
     * then confirms a lone point. Each time the drive's value is read back into the field.
     */
    private static void tappedAgainOrNoNumberIsReadBack(EditText field, View elsewhere, String driveValue) {
        // The field must first show the drive value, confirmed in green, so that the later
        // read-backs can be told apart from the entry.
        assertTrue(StandInMachine.idleUntil(() -> shows(field, driveValue), 10000));
        enter(field, "400");
        field.requestFocus();
        elsewhere.requestFocus();
        assertTrue(StandInMachine.idleUntil(() -> shows(field, driveValue), 10000));
        enter(field, ".");
        assertTrue(StandInMachine.idleUntil(() -> shows(field, driveValue), 10000));
    }

    @Test
    public void rampTappedAgainBeforeItsWriteOrConfirmedWithoutANumberIsReadBack() {
        StandInMachine m = rampDrive(5);
        MainActivity a = openOnSetupScreen(m, R.id.button_setup_fu_oval2);
        FuSetupDialog d = (FuSetupDialog) ShadowDialog.getLatestDialog();
        // The same sequence runs on FuSetupDialog, which is then cancelled, and again on the
        // SP5000 menu dialog.
        tappedAgainOrNoNumberIsReadBack(d.stopRampEdit, d.cancelButton, "250.0");
        d.cancelButton.performClick();

        a.findViewById(R.id.button_setup_fu_menu).performClick();
        FuSetupMenuDialog s = (FuSetupMenuDialog) ShadowDialog.getLatestDialog();
        tappedAgainOrNoNumberIsReadBack(s.stopRampEdit, s.cancelButton, "250.0");
        // If 400 had been written it would read 40, so 25 shows that neither dialog sent the
        // entry.
        assertEquals(Long.valueOf(25), m.getSdoObject(8990, 0));
    }

    @Test
    public void tableFieldTappedAgainBeforeItsWriteOrConfirmedWithoutANumberIsReadBack() {
        StandInMachine m = tableDrive();
        openOnSetupScreen(m, R.id.button_setup_fu_menu);
        FuSetupMenuDialog d = (FuSetupMenuDialog) ShadowDialog.getLatestDialog();
        tappedAgainOrNoNumberIsReadBack(d.accTimeWithoutLoadRight, d.cancelButton, "600.0");
        // 60 is unchanged; a write of the entered 400 would have put 40 there.
        assertEquals(Long.valueOf(60), m.getSdoObject(0x231C, 0x10));
    }

    @Test
    public void fixPinDelayThatIsNoWholeNumberIsPutBackAndNotWritten() {
        StandInMachine m = rampDrive(6);
        m.setParameter(0, 84, 0, 500, 100, "Fix pin delay");
        openOnSetupScreen(m, R.id.button_setup_fu_oval2);
        FuSetupDialog d = (FuSetupDialog) ShadowDialog.getLatestDialog();

        enter(d.fixPinDelayEdit, "1.5");
        // The entry is put back as soon as Done is pressed, without idling.
        assertEquals("100", d.fixPinDelayEdit.getText().toString());
        // Parameter 84 must still hold 100 after 1000.
        assertFalse(StandInMachine.idleUntil(() -> m.getParameter(0, 84) != 100, 1000));
    }

    @Test
    public void emergencyTorqueIsShownWithItsHundredths() {
        StandInMachine m = rampDrive(5);
        m.setSdoObject(9277, 0, 1234);
        MainActivity a = openOnSetupScreen(m, R.id.button_setup_fu_oval2);
        FuSetupDialog d = (FuSetupDialog) ShadowDialog.getLatestDialog();
        // 1234 is shown with both hundredths ("12.34"), while 1250 elsewhere is shown as "12.5".
        assertTrue(StandInMachine.idleUntil(() -> shows(d.emergencyTorqueEdit, "12.34"), 10000));
        d.cancelButton.performClick();

        a.findViewById(R.id.button_setup_fu_menu).performClick();
        FuSetupMenuDialog s = (FuSetupMenuDialog) ShadowDialog.getLatestDialog();
        assertTrue(StandInMachine.idleUntil(() -> shows(s.emergencyTorqueEdit, "12.34"), 10000));
    }
}
