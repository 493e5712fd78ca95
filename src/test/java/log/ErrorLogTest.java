package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import app.screen.CustomAlertDialog;

import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;
import com.telrano.lib.LayoutTinyExplorer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    @Test
    public void machineErrorLandsInThisMonthsLogWhichTheDialogLists() throws Exception {
        // The arguments are drive type 1 and 3 stations; startConnected waits until the panel
        // reports those 3 stations.
        StandInMachine m = new StandInMachine(1, 3);
        m.setWord(26, 255L << 24); // no error
        m.pair("Machine C", "00:11:22:33:44:88");
        MainActivity a = StandInMachine.startConnected(m);
        m.setWord(26, 5L << 24); // index timeout
        m.setWord(14, 0x0B000000L); // reason 11: drive slip

        Date now = new Date();
        String year = new SimpleDateFormat("yyyy").format(now);
        // For example, in March with an English locale this gives "log_Mar_Machine C.csv", the
        // month abbreviation followed by the paired device's name.
        String fileName = "log_" + new SimpleDateFormat("MMM").format(now) + "_Machine C.csv";
        final File log = new File(Environment.getExternalStorageDirectory(), "/Acme/log/" + year + "/" + fileName);
        // The writer runs apart from the test thread, so the file is polled: 3 rows means the
        // header, the connected row and the error row.
        assertTrue(StandInMachine.idleUntil(() -> rows(log).size() == 3, 5000));
        List<String> rows = rows(log);
        assertEquals("Date;Time;Type;Code;Text/Description", rows.get(0));
        // Every row begins with today's date and an hh:mm:ss time; only the date is fixed, because
        // the time depends on when the row was written.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(now) + ";\\d\\d:\\d\\d:\\d\\d;";
        // The connected row carries the device address as its code and the device name as its
        // text.
        assertTrue(rows.get(1), rows.get(1).matches(day + "MACHINE_CONNECTED;00:11:22:33:44:88;Machine C"));
        // The error row joins the index-timeout code string with the reason number 11 taken from
        // word 14, then the timeout text and the drive-slip text.
        assertTrue(rows.get(2), rows.get(2).matches(day + "ERROR;"
                + a.getString(R.string.ERROR_CODE_INDEX_TIMEOUT) + "11;" + a.getString(R.string.Text_IndexTimeout) + " "
                + a.getString(R.string.ERROR_TEXT_DRIVE_SLIP)));

        m.setWord(42, 0x1A2B); // a drive-controller warning
        assertTrue(StandInMachine.idleUntil(() -> rows(log).size() == 4, 5000));
        rows = rows(log);
        assertTrue(rows.get(3), rows.get(3).matches(day + "DRV_CONTR_ERROR_WARN_CODE;1A2B;" + a.getString(R.string.DRIVE_CONTROLLER_WARNING)));
        a.findViewById(R.id.button_setup_index_right).performClick(); // the first index start after them
        assertTrue(StandInMachine.idleUntil(() -> rows(log).size() == 5, 5000));
        rows = rows(log);
        // The post-error index start is logged with code 2 and the label of the button that
        // started it.
        assertTrue(rows.get(4), rows.get(4).matches(day + "POST_ERROR_IDX_START;2;" + a.getString(R.string.setup_index_right)));
        a.findViewById(R.id.button_setup_index_right).performClick(); // no error pending: not logged
        // The condition is always false, so this always waits the full 1500 ms; that gives a
        // wrongly logged row time to appear before the count is checked.
        StandInMachine.idleUntil(() -> false, 1500);
        rows = rows(log);
        assertEquals(5, rows.size());

        a.findViewById(R.id.button_main_log).performClick();
        LogFileDialog d = (LogFileDialog) ShadowDialog.getLatestDialog();
        LayoutTinyExplorer explorer = (LayoutTinyExplorer) d.findViewById(R.id.layoutTinyExplorer_manuals);
        ListView list = explorer.listView;
        // The explorer opens at the log root, where the first entry is the current year's folder.
        assertEquals(year, explorer.items.get(0).get("key"));
        ShadowLooper.idleMainLooper(); // the list lays out its rows
        // Opening the year folder lists its files, and this month's file sorts last.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(fileName, explorer.items.get(explorer.items.size() - 1).get("key"));

        ShadowLooper.idleMainLooper();
        // Clicking the file opens it in a CustomAlertDialog titled with its name and showing its
        // text, which must include the error row read above.
        list.performItemClick(list.getChildAt(explorer.items.size() - 1), explorer.items.size() - 1, 0);
        CustomAlertDialog opened = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(fileName, opened.titleView.getText().toString());
        assertTrue(opened.messageView.getText().toString().contains(rows.get(2)));
    }

    /**
     * A missing or unreadable file reads as no rows, so idleUntil keeps polling until the first
     * write instead of throwing.
     */
    private static List<String> rows(File log) {
        try {
            return Files.readAllLines(log.toPath());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }
}
