package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Advances the main looper's clock by the given milliseconds, running any tasks that fall due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsOnTheMainScreenAndFlipsToSetupAndBack() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ScreenManager.SCREEN_MAIN, a.screenManager.getCurrentScreen());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_panel).getVisibility());
        for (int id : new int[] { R.id.button_main_connect, R.id.button_main_setup, R.id.button_main_parameters,
                R.id.button_main_extra, R.id.button_main_debug, R.id.button_main_screen_move, R.id.button_main_error,
                R.id.button_main_log, R.id.button_main_registration, R.id.button_main_update })
            assertTrue(a.findViewById(id).isShown());

        a.findViewById(R.id.button_main_setup).performClick();
        // Idles 1200 so the screen change has completed before the current screen is checked.
        idle(1200);
        assertEquals(ScreenManager.SCREEN_SETUP, a.screenManager.getCurrentScreen());
        assertTrue(a.findViewById(R.id.button_setup_servo).isShown());

        a.findViewById(R.id.button_setup_back).performClick();
        idle(1200);
        assertEquals(ScreenManager.SCREEN_MAIN, a.screenManager.getCurrentScreen());
        assertTrue(a.findViewById(R.id.button_main_setup).isShown());
    }

    @Test
    public void withoutAMachineTheMachineButtonsSaySo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] { R.id.button_main_parameters, R.id.button_main_registration, R.id.button_setup_servo,
                R.id.button_setup_fu_oval2, R.id.button_setup_fu_menu, R.id.button_setup_send_parameters }) {
            // The toast record is reset each round, so the assert sees the toast from this click
            // alone.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.main_not_connected), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void keyBitsAreToggledPulsedAndHeldWhileTheButtonIsHeld() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // out is the controller's own array, so changes made by the activity show in it directly.
        long[] out = a.driveController.outputValues;
        // Toggling the same bit twice sets 0x400000 and then clears it back to 0.
        a.toggleKeyBits(0x400000);
        assertEquals(0x400000, out[MainActivity.KEY_WORD]);
        a.toggleKeyBits(0x400000);
        assertEquals(0, out[MainActivity.KEY_WORD]);

        // A pulse sets 32 and clears it by the time 600 has passed.
        a.pulseKeyBits(32);
        assertEquals(32, out[MainActivity.KEY_WORD]);
        idle(600);
        assertEquals(0, out[MainActivity.KEY_WORD]);

        // Two presses of the same button leave bit 2 set rather than toggling it off; only the
        // release clears it.
        a.handleButtonAction(2, false);
        a.handleButtonAction(2, false);
        assertEquals(2, out[MainActivity.KEY_WORD]);
        a.handleButtonAction(2, true);
        assertEquals(0, out[MainActivity.KEY_WORD]);
    }

    @Test
    public void leavingTheSetupScreenClosesTheSetupDialog() {
        MainActivity a = StandInMachine.startConnected(new StandInMachine(3, 6));
        a.findViewById(R.id.button_main_setup).performClick();
        a.findViewById(R.id.button_setup_oval).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Idles 300 so the dialog is shown before the back button is pressed.
        idle(300);
        assertTrue(d.isShowing());
        a.findViewById(R.id.button_setup_back).performClick();
        idle(300);
        assertFalse(d.isShowing());
    }
}
