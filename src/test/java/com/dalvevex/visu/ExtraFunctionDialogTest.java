package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class ExtraFunctionDialogTest {

    /**
     * Clicks a switch button, waits up to the 10000 limit for the resulting write dialog to
     * finish, reads its title and then cancels it. The main looper is idled after the cancel so
     * the dialog is closed before the caller clicks the next switch.
     */
    private static String switchOn(ExtraFunctionDialog d, int button) {
        d.findViewById(button).performClick();
        ParameterWriteDialog w = (ParameterWriteDialog) ShadowDialog.getLatestDialog();
        assertTrue(StandInMachine.idleUntil(w::isFinished, 10000));
        String shown = ((TextView) w.findViewById(R.id.custom_dialog_send_parameters_title)).getText().toString();
        w.findViewById(R.id.button_custom_dialog_send_parameters_cancel).performClick();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    @Test
    public void foilAndFlockFunctionsAreSwitchedOnAndConfirmed() {
        StandInMachine m = new StandInMachine(1, 3);
        m.setParameter(0, 26, 0, 0xFFFF, 0, "Functions");
        m.setParameter(0, 24, 0, 255, 7, "Changes");
        MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_extra).performClick();
        ExtraFunctionDialog d = (ExtraFunctionDialog) ShadowDialog.getLatestDialog();
        View foilOn = d.findViewById(R.id.Button_extra_function_menue_enable_foil_func);
        assertFalse(pressed(a, foilOn));

        m.setWord(17, 0x100); // the machine shows the foil function once parameter 26 has it
        assertEquals(a.getString(R.string.Text_Foil_Function_Visible), switchOn(d, R.id.Button_extra_function_menue_enable_foil_func));
        // The foil switch sets 0x100 in parameter 26 and moves parameter 24 from its start value
        // of 7 up by one to 8.
        assertEquals(0x100, m.getParameter(0, 26));
        assertEquals(8, m.getParameter(0, 24));
        assertTrue(pressed(a, foilOn));

        assertEquals(a.getString(R.string.Text_Flock_Function_Visible), switchOn(d, R.id.Button_extra_function_menue_enable_flock_func));
        // The flock switch adds 0x200 and keeps the foil bit, so 0x100 becomes 0x300.
        assertEquals(0x300, m.getParameter(0, 26));
    }

    @Test
    public void cancelStopsTheWritesOfASwitchNotYetConfirmed() {
        StandInMachine m = new StandInMachine(1, 3);
        m.setParameter(0, 26, 0, 0xFFFF, 0, "Functions");
        m.setParameter(0, 24, 0, 255, 7, "Changes");
        m.setConfirmWrites(false);
        MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_extra).performClick();
        ((ExtraFunctionDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.Button_extra_function_menue_enable_foil_func).performClick();
        ParameterWriteDialog w = (ParameterWriteDialog) ShadowDialog.getLatestDialog();
        // Waits only until the foil bit reaches the machine, not for the dialog to finish.
        assertTrue(StandInMachine.idleUntil(() -> m.getParameter(0, 26) == 0x100, 5000));

        w.findViewById(R.id.button_custom_dialog_send_parameters_cancel).performClick();
        StandInMachine.idleUntil(() -> false, 500); // a write already queued still goes out
        // Clears parameter 26 again, so any write sent after the cancel would make it non-zero
        // within the next 1500.
        m.setParameter(0, 26, 0, 0xFFFF, 0, "Functions");
        assertFalse(StandInMachine.idleUntil(() -> m.getParameter(0, 26) != 0, 1500));
    }

    /**
     * A button counts as pressed when its background shares its constant state with the pressed
     * rounded drawable.
     */
    private static boolean pressed(MainActivity a, View button) {
        return button.getBackground().getConstantState() == a.getDrawable(R.drawable.button_rounded_pressed).getConstantState();
    }
}
