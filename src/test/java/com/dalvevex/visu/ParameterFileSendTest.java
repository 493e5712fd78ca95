package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.screen.FileListDialog;
import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class ParameterFileSendTest {

    /** An SPE drive (type 5) with the objects of its default files. */
    private static StandInMachine speDrive() {
        StandInMachine m = new StandInMachine(5, 8);
        // This gives eight objects, 8988 to 8995, plus 9277 and 13086 below; all are at sub-index
        // 0 and start at 0, so any value read back later came from a send.
        for (int index = 8988; index <= 8995; index++) m.setSdoObject(index, 0, 0);
        m.setSdoObject(9277, 0, 0);
        m.setSdoObject(13086, 0, 0);
        return m;
    }

    private static void writeCustomFile(MainActivity a, String name, String text) throws IOException {
        File folder = a.getParameterFolder();
        // The folder does not exist until the first custom file is written; the first test relies
        // on that and finds only the three defaults.
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, name))) {
            w.write(text);
        }
    }

    /** Opens the file list from the setup screen, picks the row and presses OK; returns the send dialog's title. */
    private static TextView send(MainActivity a, int rows, int row) {
        a.findViewById(R.id.button_setup_send_parameters).performClick();
        ShadowLooper.idleMainLooper();
        FileListDialog files = (FileListDialog) ShadowDialog.getLatestDialog();
        ListView list = files.listView;
        // Checking the row count first shows that the list holds the defaults plus any custom
        // files before a row is picked by position.
        assertEquals(rows, list.getCount());
        // OK sends whichever row is selected, so the item click has to come before the OK click.
        list.performItemClick(list.getChildAt(row), row, row);
        files.okButton.performClick();
        // Once OK is pressed, the newest dialog is the send dialog, whose title reports the
        // result.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_send_parameters_title);
    }

    @Test
    public void defaultAndCustomFileAreSentAndEveryRecordConfirmed() throws IOException {
        StandInMachine m = speDrive();
        MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_setup).performClick();

        final TextView spe08 = send(a, 3, 0); // the three SPE defaults; no custom folder yet
        assertTrue(StandInMachine.idleUntil(() -> spe08.getText().toString().equals("OK"), 15000));
        // These are the values the first default file carries for the two objects.
        assertEquals(Long.valueOf(15000), m.getSdoObject(9277, 0));
        assertEquals(Long.valueOf(20), m.getSdoObject(13086, 0));
        // The send dialog is closed before the next send so that getLatestDialog finds the new
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_custom_dialog_send_parameters_cancel).performClick();

        // The records are semicolon-separated, with indexes in decimal or hex, and '#' lines are
        // skipped. 0x331E is 13086, so the second record overwrites the 20 written by the default
        // file with 7.
        writeCustomFile(a, "own.txt", "# own ramps\n0x22;8988;0;33;4\n0x22;0x331E;0;7;4\n");
        // Row 3 is the fourth entry: the custom file is listed after the three defaults.
        final TextView own = send(a, 4, 3);
        assertTrue(StandInMachine.idleUntil(() -> own.getText().toString().equals("OK"), 15000));
        assertEquals(Long.valueOf(33), m.getSdoObject(8988, 0));
        assertEquals(Long.valueOf(7), m.getSdoObject(13086, 0));
    }

    @Test
    public void recordTheMachineRefusesShowsTheAbortTextAndFails() throws IOException {
        StandInMachine m = speDrive();
        m.setSdoAbortCode(0x06090030L);
        MainActivity a = StandInMachine.startConnected(m);
        a.findViewById(R.id.button_main_setup).performClick();
        // The first record targets an object speDrive created; the second targets 0x2222, which
        // speDrive never creates.
        writeCustomFile(a, "bad.txt", "0x22;8988;0;33;4\n0x22;0x2222;0;1;4\n");

        final TextView title = send(a, 4, 3);
        assertTrue(StandInMachine.idleUntil(() -> title.getText().toString().equals("Failed"), 20000));
        assertEquals(a.getString(R.string.The_value_writen_is_out_of_range), ShadowToast.getTextOfLatestToast());
        // The send ends Failed, but the record written before the refusal keeps its value of 33.
        assertEquals(Long.valueOf(33), m.getSdoObject(8988, 0));
    }
}
