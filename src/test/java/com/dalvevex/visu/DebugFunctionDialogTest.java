package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class DebugFunctionDialogTest {

    @Test
    public void motorErrorCountersAreShownAndTheChosenOneIsAskedToBlink() {
        MainActivity a = StandInMachine.startConnected(new StandInMachine(1, 3));
        a.findViewById(R.id.button_main_debug).performClick();
        DebugFunctionDialog d = (DebugFunctionDialog) ShadowDialog.getLatestDialog();
        Spinner counters = (Spinner) d.findViewById(R.id.spinner_debug_function_menue);
        String[] names = a.getResources().getStringArray(R.array.ids_motor_error_counter_names);
        assertEquals(7, counters.getCount());
        assertEquals(names[0], counters.getSelectedItem().toString());

        counters.setSelection(5); // the sixth name is counter 7
        // The looper is idled so the spinner's selection takes effect before the button is
        // pressed.
        ShadowLooper.idleMainLooper();
        // 0xF0007 carries 0xF in the upper half and counter 7 in the low 16 bits.
        d.findViewById(R.id.button_debug_function_menue_request_error_blinking).performClick();
        boolean queued = false;
        // Other writes may be queued, so the whole ring is searched.
        for (DriveController.WriteCommand c : a.driveController.writeCommands)
            queued |= c.paraNr == 122 && c.value == 0xF0007 && c.stationIndex == 1;
        assertTrue(queued);
    }
}
