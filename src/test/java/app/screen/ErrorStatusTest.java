/*
 * Checks how ErrorStatus decodes the machine's error words into a code, a text, a list of stations
 * and a faulted flag. Most tests put the error number in the top byte of word 26 through error().
 * As needed, they also set word 14 (the reason or mask word), word 19 (readjust) or the warning
 * word, then read a freshly built ErrorStatus. One test instead starts the whole activity on a
 * StandInMachine and reads the dialog the error button opens.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvevex.visu.DeviceSettings;
import com.dalvevex.visu.DriveController;
import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMachine;

/** The decoding branches of ErrorStatus: error number, error mask, reason words, warning. */
@RunWith(RobolectricTestRunner.class)
public class ErrorStatusTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private DriveController m;

    @Before
    public void machine() {
        m = new DriveController();
        // ErrorStatus is built from a context alone, so the controller whose words the tests set
        // is installed as the shared machine state before each test.
        DeviceSettings.machineState = m;
    }

    private ErrorStatus error(int number) {
        // The cast comes before the shift, so 255 gives 0xFF000000 as a positive long rather than
        // a negative int; 5 gives 0x05000000.
        m.paramValues[26] = (long) number << 24;
        // A new object is built on each call, so it decodes the words as they stand at that
        // moment.
        return new ErrorStatus(c);
    }

    private String s(int id) {
        return c.getString(id);
    }

    @Test
    public void theMachinesErrorIsShownWithItsText() {
        StandInMachine machine = new StandInMachine(1, 3);
        machine.setWord(26, 5L << 24); // index timeout
        // The top byte of word 14 is the reason number that the dialog title ends with.
        machine.setWord(14, 0x0B000000L); // reason 11
        MainActivity a = StandInMachine.startConnected(machine);
        a.findViewById(R.id.button_main_error).performClick();
        CustomAlertDialog d = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.ERROR_CODE_INDEX_TIMEOUT) + "11", d.titleView.getText().toString());
        // The message is the error's own text, then the text for reason 11 on its own line.
        assertEquals(s(R.string.Text_IndexTimeout) + "\n" + s(R.string.ERROR_TEXT_DRIVE_SLIP), d.messageView.getText().toString());
        // The dialog's first button is expected to close it.
        d.button1.performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void number255IsNoError() {
        ErrorStatus e = error(255);
        assertFalse(e.isActive());
        assertEquals(s(R.string.ERROR_CODE_NO_ERROR), e.getCode());
        assertEquals("", e.getText());
        assertNull(e.getStations());
    }

    @Test
    public void quickStopNamesTheSafetyStationsBelowTheStationCount() {
        // The maximum of parameter 29 is raised first so the count fits its range; a count of 4
        // means only stations 0 to 3 can be named.
        m.stations[0].parameters[29].maxValue = 32;
        m.stations[0].parameters[29].setValue(4);
        m.cmpLocalSafetyActivated = 0b10101; // station 4 is beyond the count
        // Mask bit 1 matches error number 1, which is why the quick stop is not faulted below.
        m.paramValues[14] = 0x2;
        ErrorStatus e = error(1);
        assertEquals(s(R.string.ERROR_CODE_QUICK_STOP), e.getCode());
        assertEquals(s(R.string.Text_EmergencySwitch), e.getText());
        // Bits 0, 2 and 4 of the safety word leave stations 0 and 2 once station 4 is dropped; the
        // first follows the label after a space, the second is formatted with the comma string.
        assertEquals(s(R.string.Text_Check_Station) + " 0" + c.getString(R.string.const_comma, 2), e.getStations());
        assertFalse(e.isFaulted());
    }

    @Test
    public void aClearMaskBitFaultsUnlessTheBranchDecides() {
        // With word 14 clear, error 2 faults; setting its own bit, 0x4 = 1 << 2, lifts the fault.
        assertTrue(error(2).isFaulted());
        m.paramValues[14] = 0x4;
        assertFalse(error(2).isFaulted());
        m.paramValues[14] = 0;
        assertFalse(error(17).isFaulted()); // large software package: never faulted
    }

    @Test
    public void readjustTakesItsReasonFromTheLowNibble() {
        // 0x1A is 26: the low nibble 0xA gives reason 10 in the code, and the whole word appears
        // in the text as 26 padded to ten digits.
        m.paramValues[19] = 0x1A;
        ErrorStatus e = error(4);
        assertTrue(e.isReadjust());
        assertEquals(s(R.string.ERROR_CODE_READJUST) + "10", e.getCode());
        assertEquals(s(R.string.Text_TimeGameOver_10) + "\nREADJUST: 0000000026\n" + s(R.string.Text_PleaseCallMHMService), e.getText());
    }

    @Test
    public void indexTimeoutReason13ReplacesTheHeadlineAndAWarningIsAppended() {
        // Top byte 0x0D is reason 13.
        m.paramValues[14] = 0x0D000000L;
        ErrorStatus e = error(5);
        assertEquals(s(R.string.ERROR_CODE_INDEX_TIMEOUT) + "13", e.getCode());
        assertEquals(s(R.string.ERROR_TEXT_CRITICAL_ERROR) + "\n" + s(R.string.ERROR_TEXT_Position_Sensor_failed) + "\n\n"
                + s(R.string.ERROR_TEXT_contact_MHM_service), e.getText());
        assertTrue(e.isFaulted());

        // Reason 14 keeps the ordinary index timeout text, and warning word 31 is appended as four
        // hex digits, 001F.
        m.paramValues[14] = 0x0E000000L;
        m.paramValues[DriveController.WORD_DRIVE_WARNING] = 31;
        assertEquals(s(R.string.Text_IndexTimeout) + "\n" + s(R.string.DRIVE_CONTROLLER_WARNING) + ": 001F", error(5).getText());
    }

    @Test
    public void numbersFrom32UseTheSecondTable() {
        // Error numbers from 32 on decode through a second table, 33 being the lift bottom sensor.
        ErrorStatus e = error(33);
        assertEquals(s(R.string.ERROR_CODE_LIFT_BOTTOM_SENSOR), e.getCode());
        assertEquals(s(R.string.ERROR_TEXT_LIFT_BOTTOM_SENSOR), e.getText());
        assertTrue(e.isFaulted());
        assertFalse(error(36).isFaulted()); // drive controller needs reset
    }

    @Test
    public void anUnknownBitHasNoCodeAndTheUnknownText() {
        // 0 and 44 both fall outside the decoded numbers, giving an empty code and the
        // unknown-reason text.
        for (int n : new int[] { 0, 44 }) {
            ErrorStatus e = error(n);
            assertEquals("", e.getCode());
            assertEquals(s(R.string.Text_ReasonUnknown), e.getText());
            assertFalse(e.isFaulted());
        }
    }
}
