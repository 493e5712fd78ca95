// The start command: runs MainActivity in Robolectric against the stand-in machine (not part of the default test run).
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README, "## Start"), not a test: its name does not end in Test, so the default
 * run skips it. Runs MainActivity in its host, Robolectric, with the stand-in machine paired (the
 * device list shows it; connecting goes through the unlock), idles a few seconds, prints what the
 * main screen and the setup screen show and, where native graphics runs (x86), writes
 * target/start-main.png and target/start-setup.png.
 */
@RunWith(StartApp.Host.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    /** Robolectric, with native graphics where its native runtime exists (x86 only). */
    public static class Host extends RobolectricTestRunner {
        static {
            if (nativeGraphics()) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    static boolean nativeGraphics() {
        String arch = System.getProperty("os.arch");
        return arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86") || arch.equals("i386");
    }

    @Test
    public void start() throws IOException {
        new StandInMachine(6, 8).pair(StandInMachine.DEFAULT_NAME, StandInMachine.DEFAULT_ADDRESS);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInMachine.idleUntil(() -> false, 3000);
        show(activity, "main", R.id.main_panel);

        activity.findViewById(R.id.button_main_setup).performClick();
        StandInMachine.idleUntil(() -> false, 2000);
        show(activity, "setup", R.id.setup_panel);
    }

    private static void show(MainActivity activity, String screen, int panel) throws IOException {
        System.out.println("== " + screen + " screen ==");
        print(activity.findViewById(panel));
        if (!nativeGraphics()) return;
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", "start-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    /** The visible texts and buttons, in layout order. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            if (!text.isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
