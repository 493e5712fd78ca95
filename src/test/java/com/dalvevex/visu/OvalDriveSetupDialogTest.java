package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class OvalDriveSetupDialogTest {

    /**
     * Switches to the setup screen and opens the oval drive dialog from there.
     */
    private static OvalDriveSetupDialog open(MainActivity a) {
        a.findViewById(R.id.button_main_setup).performClick();
        a.findViewById(R.id.button_setup_oval).performClick();
        return (OvalDriveSetupDialog) ShadowDialog.getLatestDialog();
    }

    private static StandInMachine oval() {
        StandInMachine m = new StandInMachine(3, 3);
        // Parameter 84 ranges from 0 to 500 and starts at 100.
        m.setParameter(0, 84, 0, 500, 100, "Fix pin delay");
        return m;
    }

    @Test
    public void fixPinDelayIsWrittenAsParameter84() {
        StandInMachine m = oval();
        OvalDriveSetupDialog d = open(StandInMachine.startConnected(m));
        // The field shows the value as soon as the dialog opens, without idling.
        assertEquals("100", d.fixPinDelayEdit.getText().toString());

        d.fixPinDelayEdit.setText("250");
        d.fixPinDelayEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(StandInMachine.idleUntil(() -> m.getParameter(0, 84) == 250, 5000));
        d.fixPinPlusButton.performClick();
        // The plus button steps the written value by one, from 250 to 251, and the field follows.
        assertTrue(StandInMachine.idleUntil(() -> m.getParameter(0, 84) == 251, 5000));
        assertEquals("251", d.fixPinDelayEdit.getText().toString());
    }

    @Test
    public void anUnparsableEntryIsPutBackAndNothingIsWritten() {
        StandInMachine m = oval();
        MainActivity a = StandInMachine.startConnected(m);
        OvalDriveSetupDialog d = open(a);

        // 99999999999 is beyond the int range, so it cannot be parsed.
        d.fixPinDelayEdit.setText("99999999999");
        d.fixPinDelayEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("100", d.fixPinDelayEdit.getText().toString());
        assertEquals(100, a.driveController.stations[0].parameters[84].getValue());
        // The machine must keep 100 throughout the 500 wait.
        assertFalse(StandInMachine.idleUntil(() -> m.getParameter(0, 84) != 100, 500));
    }
}
