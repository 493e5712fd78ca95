package machinedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class MachineDataTest {

    @Test
    public void dataLandInTodaysFolderAndLastWeeksIsRemoved() throws Exception {
        // With Locale.ENGLISH the folder is always named by the short English weekday, for example
        // "Mon", whatever the device locale is.
        String today = new SimpleDateFormat("EE", Locale.ENGLISH).format(new Date());
        final File folder = new File(Environment.getExternalStorageDirectory(), "/Acme/data/" + today);
        folder.mkdirs();
        final File old = new File(folder, "old.txt");
        old.createNewFile();
        FileWriter marker = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), today + "_created"));
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, so the marker says the folder was created eight
        // days ago, past the one-week limit.
        marker.write((System.currentTimeMillis() - 8 * 24 * 3600 * 1000L) + "\n");
        marker.close();

        StandInMachine m = new StandInMachine(5, 3);
        m.setWord(26, 255L << 24); // no error
        m.setStatusWord(3, 40); // pieces produced
        m.setStatusWord(6, 60); // pieces left
        m.pair("Machine B", "00:11:22:33:44:77");
        MainActivity a = StandInMachine.startConnected(m);

        // The old file's removal and the new file's arrival happen off the test thread, so both
        // are polled together.
        assertTrue(StandInMachine.idleUntil(() -> !old.exists() && folder.list() != null && folder.list().length == 1, 5000));
        String name = folder.list()[0];
        // The name is the machine name followed by a four-digit year and five two-digit fields.
        assertTrue(name, name.matches("Machine B_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.txt"));
        // Each line is a number and a value separated by ";": 5 is the constructor's drive type,
        // 60 and 40 are the status words set above, and 6 carries the no-error text.
        assertEquals("1;5\n2;60\n3;40\n6;" + a.getString(R.string.ERROR_CODE_NO_ERROR) + "\n", new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8"));
    }
}
