package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.screen.FrameInfo;
import app.screen.ParameterSendDialog;
import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class ParameterCheckTest {

    /**
     * Both dialog types use the custom_dialog_send_parameters_title id for their title, so this
     * one helper reads either dialog's outcome.
     */
    private static TextView title(android.app.Dialog d) {
        return (TextView) d.findViewById(R.id.custom_dialog_send_parameters_title);
    }

    /**
     * Wraps a single write of value into parameter paraNr of the given station in the one-element
     * array that ParameterWriteDialog takes.
     */
    private static FrameInfo[] write(int station, int paraNr, long value) {
        FrameInfo f = new FrameInfo();
        f.station = station;
        f.paraNr = paraNr;
        f.value = value;
        return new FrameInfo[] { f };
    }

    @Test
    public void parameterWriteDialogShowsOkWhenConfirmedAndFailedWhenNot() {
        StandInMachine m = new StandInMachine(6, 8);
        m.setParameter(0, 84, 0, 100, 10, "Fix pin delay");
        MainActivity a = StandInMachine.startConnected(m);

        // First pass, with the machine confirming writes: the dialog must finish, show the success
        // title, and leave 42 in station 0, parameter 84.
        final ParameterWriteDialog ok = new ParameterWriteDialog(a, MainActivity.THEME, a.driveController, write(0, 84, 42), "written", "not written");
        ok.show();
        assertTrue(StandInMachine.idleUntil(ok::isFinished, 5000));
        assertEquals("written", title(ok).getText().toString());
        assertEquals(42, m.getParameter(0, 84));
        ok.dismiss();

        // With confirmations switched off, the write of 43 is never acknowledged, so the dialog
        // has to reach the failure title on its own and must not report finished; it gets a 10 s
        // limit instead of 5 s for that.
        m.setConfirmWrites(false);
        final ParameterWriteDialog failed = new ParameterWriteDialog(a, MainActivity.THEME, a.driveController, write(0, 84, 43), "written", "not written");
        failed.show();
        assertTrue(StandInMachine.idleUntil(() -> title(failed).getText().toString().equals("not written"), 10000));
        assertFalse(failed.isFinished());
    }

    @Test
    public void parameterSendDialogShowsOkWhenTheMachineReportsAndFailedWhenNot() {
        StandInMachine m = new StandInMachine(6, 8);
        MainActivity a = StandInMachine.startConnected(m);
        // The send dialogs are handed this array and watch one word of it, so what the controller
        // stores here decides their outcome.
        long[] words = a.driveController.paramValues;

        a.toggleKeyBits(0x400000); // fix pin; the machine reports it in word 16, bit 7
        // Word 16 with mask 0x80 is bit 7, the bit the comment above names for the fix pin.
        final ParameterSendDialog ok = new ParameterSendDialog(a, MainActivity.THEME, words, 16, 0x80, true, "fix pin on", "no fix pin");
        ok.show();
        assertTrue(StandInMachine.idleUntil(() -> title(ok).getText().toString().equals("fix pin on"), 5000));
        ok.dismiss();

        // Mask 0x100 is bit 8 of word 16, which nothing in this test sets, so the dialog has to
        // fall back to its failure title.
        final ParameterSendDialog failed = new ParameterSendDialog(a, MainActivity.THEME, words, 16, 0x100, true, "drive pin on", "no drive pin");
        failed.show();
        assertTrue(StandInMachine.idleUntil(() -> title(failed).getText().toString().equals("no drive pin"), 10000));

        // This array is not the controller's, so only the test changes word 0.
        long[] late = { 0 }; // the value arrives just before the last check, about 5 s in
        final ParameterSendDialog last = new ParameterSendDialog(a, MainActivity.THEME, late, 0, 5, false, "sent", "not sent");
        last.show();
        // The test idles 4.6 s of looper time, sets the word, then idles 0.5 s more, 5.1 s in all;
        // the success title shows that the change made inside the dialog's checking time is still
        // picked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        late[0] = 5;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("sent", title(last).getText().toString());
    }

    @Test
    public void stationParameterEditedInTheListIsWrittenAndOneOutsideItsLimitsIsRefused() {
        StandInMachine m = new StandInMachine(6, 8);
        m.setParameter(0, 3, 0, 100, 10, "Squeegee");
        m.setParameter(2, 3, 0, 100, 10, "Squeegee");
        m.setWord(17, 1); // rows 3, 4 and 41 shown
        m.setWord(DriveController.WORD_ACTIVE_STATION, 2);
        final MainActivity a = StandInMachine.startConnected(m);
        // The list must open on station 2's values, so the test waits until the controller has
        // taken over the active station from the machine.
        assertTrue(StandInMachine.idleUntil(() -> a.driveController.activeStation == 2, 5000));

        a.findViewById(R.id.button_main_parameters).performClick();
        ShadowLooper.idleMainLooper();
        CustomParameterDialog d = (CustomParameterDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.listView_custom_dialog_parameters);
        // The first row holds parameter 3, which shows its default of 10; the later check of
        // getParameter(2, 3) confirms that row maps to station 2, parameter 3.
        EditText value = (EditText) list.getChildAt(0).findViewById(R.id.EditText_Parameterentry_Adjustment_value);
        assertEquals("10", value.getText().toString());
        value.setText("55");
        // OK closes the dialog at once, and the write reaches the machine afterwards, hence the
        // wait for 55.
        d.okButton.performClick();
        assertFalse(d.isShowing());
        assertTrue(StandInMachine.idleUntil(() -> m.getParameter(2, 3) == 55, 5000));

        a.findViewById(R.id.button_main_parameters).performClick();
        ShadowLooper.idleMainLooper();
        d = (CustomParameterDialog) ShadowDialog.getLatestDialog();
        list = (ListView) d.findViewById(R.id.listView_custom_dialog_parameters);
        ((EditText) list.getChildAt(0).findViewById(R.id.EditText_Parameterentry_Adjustment_value)).setText("150");
        d.okButton.performClick();
        assertEquals(-1, a.driveController.nextWriteCommandIndex());
        assertEquals(55, a.driveController.stations[2].parameters[3].getValue());
    }
}
