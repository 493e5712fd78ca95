/*
 * Runs the screen-move dialog end to end against a StandInMachine with stations 1 and 2 both
 * selected, and lets only station 1 report its reference. It then expects the dialog to end in
 * phase 30 naming station 2, to offer a retry, and to have queued 0xE0001 on parameter 122 for the
 * station mask 0b110.
 */
package app.sydero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalvevex.visu.DriveController;
import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class SydeRoDialogTest {

    @Test
    public void screenMoveOfTheSelectedStationsNamesTheOneThatDoesNotArrive() {
        StandInMachine m = new StandInMachine(1, 3);
        for (int s = 1; s <= 2; s++) {
            // Each station is marked active, given its own number, and starts at screen state 0,
            // with the referenced bit clear.
            m.setParameter(s, 1, 0, 1, 1, "Active");
            m.setParameter(s, 21, 0, 99, s, "Number");
            m.setParameter(s, 90, 0, 255, 0, "Screen state");
        }
        m.setWord(25, 0b110); // both screens unlocked
        final MainActivity a = StandInMachine.startConnected(m);
        a.driveController.selectedStations = 0b110; // as the carousel view selects them
        // The test waits up to 2 s until the derived main-function mask follows the selection
        // before it presses the button.
        assertTrue(StandInMachine.idleUntil(() -> a.driveController.getSelectedMainFunction() == 0b110, 2000));

        a.findViewById(R.id.button_main_screen_move).performClick();
        SydeRoDialog d = (SydeRoDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.Start_Screen_reference_Drive), d.titleView.getText().toString());
        d.findViewById(R.id.button_asmk_move_dlg_start).performClick();
        // Screen state 4 sets bit 2, the bit that marks a station as referenced.
        m.setParameter(1, 90, 0, 255, 4, "Screen state"); // station 1 arrives at its reference, station 2 never

        // The looper idles for up to 10 s until the dialog reaches phase 30.
        assertTrue(StandInMachine.idleUntil(() -> d.phase == 30, 10000));
        assertEquals(a.getString(R.string.Position_not_reached), d.titleView.getText().toString());
        assertEquals(a.getString(R.string.Station) + "2", d.textView.getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.button_asmk_move_dlg_try_again).getVisibility());
        boolean sent = false;
        // The whole command ring is scanned, since other writes may be queued around the move.
        for (DriveController.WriteCommand c : a.driveController.writeCommands)
            sent |= c.paraNr == 122 && c.value == 0xE0001 && c.stationIndex == 0b110;
        assertTrue(sent);
    }
}
