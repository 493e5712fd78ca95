package com.dalvevex.visu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatia.machine.WebClientWithView;
import com.pelvaro.machine.WebserverWithView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import net.ServerClient;
import standin.StandInMachine;
import standin.StandInViewServer;

/** The web server view and the web client view, from the start, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewingTest {
    private static final String SERVER = "http://127.0.0.1:8089";
    private ActivityController<MainActivity> controller;
    /**
     * Each http call sets this to the Content-Type of the latest response, and the tests read it
     * after page or http.
     */
    private String contentType;

    /** WiFi up at 127.0.0.1. */
    private static void wifiUp() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The address and MAC set here matter: per the client test, the client's login name is
        // built from this MAC without colons.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The start with the machine connected (its option flag for the web server set) and WiFi at 127.0.0.1. */
    private MainActivity start() throws Exception {
        wifiUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        a.driveController.setConnected(true);
        a.driveController.paramValues[17] |= 0x80; // the machine's web server option
        return a;
    }

    private WebserverWithView startServer(MainActivity a) {
        // The credentials are filled in before the toggle is clicked; login later posts the same
        // press1 and secret.
        WebserverWithView ws = a.findViewById(R.id.main_webserver_view);
        ((EditText) ws.findViewById(R.id.editText_webserver_credentials_name)).setText("press1");
        ((EditText) ws.findViewById(R.id.editText_webserver_credentials_password)).setText("secret");
        ws.findViewById(R.id.ToggleButton_webserver_on_off).performClick();
        // Idling runs whatever the click posted to the main looper before the running state and
        // the status text are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ws.server.isRunning());
        assertEquals(a.getString(R.string.server_started), ((TextView) ws.findViewById(R.id.textView_webserver_status)).getText().toString());
        return ws;
    }

    /**
     * getContentType sends the request and reads the headers, so a form body has to be written
     * before it. HttpURLConnection's getInputStream throws on an error status, so a test reaching
     * the return got a success reply.
     */
    private byte[] http(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        }
        contentType = c.getContentType();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop copies the body in chunks of up to 4096 bytes until read returns -1 at the
            // end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    private String page(String method, String url, String form) throws Exception {
        return new String(http(method, url, form), "UTF-8");
    }

    /** Opens the login page and logs in with the given password; returns the session id of the page. */
    private String login(String password, String[] reply) throws Exception {
        // The login page links to /sinu=<id>/machine.html, and the group takes everything up to
        // the next slash as the session id.
        Matcher m = Pattern.compile("sinu=([^/]+)/machine\\.html").matcher(page("GET", SERVER + "/", null));
        assertTrue(m.find());
        // Posting the name and password to that session's machine.html is the login. The reply
        // page goes back through reply[0], so the caller gets both the page and the id.
        reply[0] = page("POST", SERVER + "/sinu=" + m.group(1) + "/machine.html", "machine_name=press1&password=" + password);
        return m.group(1);
    }

    private Bitmap screenshot() {
        // The picture is a 3x2 blue bitmap with a red top-left pixel, so both the row order and
        // the byte order can be checked in the BMP.
        Bitmap bm = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        bm.setPixel(0, 0, Color.RED);
        return bm;
    }

    @After
    public void tearDown() {
        // Destroying the activity stops the server, so the next test can bind port 8089 again.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void browserLogsInAndGetsTheScreenshotAsBmp() throws Exception {
        MainActivity a = start();
        WebserverWithView ws = startServer(a);
        a.publishScreenshot(screenshot());
        String[] reply = new String[1];
        String id = login("secret", reply);
        assertTrue(reply[0].contains("/sinu=" + id + "/machine_view.html"));

        byte[] bmp = http("GET", SERVER + "/sinu=" + id + "/machine_view.html", null);
        assertEquals("image/bmp", contentType);
        // The response must be byte for byte the file the session manager wrote.
        assertArrayEquals(Files.readAllBytes(Paths.get(ws.server.sessionManager.filePath)), bmp);
        // 24-bit BMP, rows of 3 pixels padded to 12 bytes, bottom-up: the top-left red pixel is in the last row
        assertEquals(54 + 2 * 12, bmp.length);
        assertEquals('B', bmp[0]);
        // Offset 28 in a BMP header is the bits-per-pixel field.
        assertEquals(24, bmp[28]);
        // 54 + 12 is the start of the second stored row, which is the top image row. BMP stores
        // pixels as blue, green, red, so red is 0,0,255 and the blue pixel beside it is 255,0,0.
        assertArrayEquals(new byte[] { 0, 0, (byte) 255, (byte) 255, 0, 0 }, Arrays.copyOfRange(bmp, 54 + 12, 54 + 18));
    }

    @Test
    public void wrongPasswordGetsTheLoginPageWithItsError() throws Exception {
        MainActivity a = start();
        startServer(a);
        String[] reply = new String[1];
        login("guess", reply);
        assertTrue(reply[0].contains(a.getString(R.string.Login_failed_please_try_again)));
        // A failed login gets the login form again, with its password field and the error text.
        assertTrue(reply[0].contains("name=password"));
    }

    @Test
    public void expiredSessionGetsTheLoginPageAgain() throws Exception {
        MainActivity a = start();
        WebserverWithView ws = startServer(a);
        a.publishScreenshot(screenshot());
        String id = login("secret", new String[1]);
        ws.server.sessionManager.timeoutMillis = 1; // sessions expire after 1 ms
        // A real sleep makes the session older than the new 1 ms timeout before the poll runs.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the server's poll drops expired sessions

        String reply = page("GET", SERVER + "/sinu=" + id + "/machine_view.html", null);
        // An expired session gets HTML back instead of the BMP.
        assertEquals("text/html", contentType);
        assertTrue(reply.contains(a.getString(R.string.Session_Expired_please_login_again)));
        assertTrue(reply.contains("name=machine_name"));
    }

    @Test
    public void requestWithoutClientAddressGets400AndOtherMethodsGet405() throws Exception {
        WebserverWithView ws = start().findViewById(R.id.main_webserver_view);
        Map<String, String> none = new HashMap<>();
        // serve is called directly with empty header maps; without an http-client-ip header the
        // server answers 400.
        assertEquals(NanoHTTPD.Response.Status.BAD_REQUEST, ws.server.serve("/", NanoHTTPD.Method.GET, none, none, none).getStatus());
        Map<String, String> header = new HashMap<>();
        header.put("http-client-ip", "127.0.0.1");
        // With the address header present, a DELETE is answered with 405.
        assertEquals(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, ws.server.serve("/", NanoHTTPD.Method.DELETE, header, none, none).getStatus());
    }

    @Test
    public void webClientLogsInToTheViewServerAndUploadsTheScreenshot() throws Exception {
        // the login name: the WiFi MAC without colons, then Build.SERIAL's 3rd and 2nd letter ("unknown" since Android 8)
        StandInViewServer viewServer = new StandInViewServer("aabbcc001122" + "kn", "secret");
        String base = viewServer.start();
        try {
            StandInMachine m = new StandInMachine(1, 3);
            m.setWord(17, 0x80); // the machine's option for remote viewing
            wifiUp();
            MainActivity a = StandInMachine.startConnected(m);
            WebClientWithView wc = a.findViewById(R.id.main_webclient_view);
            wc.urlField.setText(base.substring("http://".length())); // the setting, written without a scheme
            wc.passwordField.setText("secret");
            a.publishScreenshot(screenshot());
            // The bytes of the picture the client will upload are read before the toggle, so the
            // upload can be compared against them.
            byte[] bmp = Files.readAllBytes(Paths.get(wc.client.pendingPicturePath(true, null)));
            wc.toggleOnOff.performClick();
            // Switching on rewrites the field to the full URL, adding the scheme back.
            assertEquals(base, wc.urlField.getText().toString());
            // This waits up to 200 rounds of 50 ms, about 10 s, for the view server to receive a
            // picture.
            for (int i = 0; i < 200 && viewServer.getPicture() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertArrayEquals(bmp, viewServer.getPicture());
            wc.toggleOnOff.performClick(); // off again
            assertFalse(wc.client.isRunning());

            m.setWord(17, 0); // without the option a click changes nothing
            assertTrue(StandInMachine.idleUntil(() -> !wc.autostartBox.isEnabled(), 2000)); // the controls are locked
            wc.toggleOnOff.performClick();
            // The click is refused, and the toggle falls back to unchecked.
            assertTrue(StandInMachine.idleUntil(() -> !wc.toggleOnOff.isChecked(), 2000));
            assertFalse(wc.client.isRunning());
        } finally {
            viewServer.stop();
        }
    }

    @Test
    public void refusedTapsLeaveBothTogglesOff() throws Exception {
        wifiUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup(); // no machine, so no remote-viewing option
        MainActivity a = controller.get();
        WebserverWithView ws = a.findViewById(R.id.main_webserver_view);
        ws.nameField.setText("press1");
        ws.passwordField.setText("secret");
        ws.toggleButton.performClick();
        // Without the option bit, the server toggle refuses to stay checked; the client toggle
        // below behaves the same.
        assertFalse(ws.toggleButton.isChecked());
        WebClientWithView wc = a.findViewById(R.id.main_webclient_view);
        wc.passwordField.setText("secret");
        wc.toggleOnOff.performClick();
        assertFalse(wc.toggleOnOff.isChecked());
    }

    @Test
    public void closingTheScreenStopsTheClientAndThePeriodicChecksOfBothViews() throws Exception {
        MainActivity a = start();
        WebserverWithView ws = startServer(a);
        WebClientWithView wc = a.findViewById(R.id.main_webclient_view);
        wc.urlField.setText("127.0.0.1:1"); // no view server there: the client keeps trying
        wc.passwordField.setText("secret");
        wc.toggleOnOff.performClick();
        assertTrue(wc.client.isRunning());
        controller.pause().stop().destroy(); // stops the server; its toggle stays on
        // Setting this to null keeps tearDown from destroying the activity a second time.
        controller = null;
        assertFalse(wc.client.isRunning());
        // 30 s of looper time would run any poll or periodic check that was still scheduled; none
        // may remain queued afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ws.server.isRunning());
        assertFalse(ws.server.handler.hasCallbacks(ws.server.pollTask));
        assertFalse(wc.uiHandler.hasCallbacks(wc.periodicCheck));
    }

    @Test
    public void webClientClosesThePictureFileAfterASync() throws Exception {
        StandInViewServer viewServer = new StandInViewServer("press1", "secret");
        // ServerClient is used here without its view, with a handler on the main looper.
        ServerClient client = new ServerClient(new Handler(Looper.getMainLooper()));
        client.setCredentials(viewServer.start(), "press1", "secret");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.bmp");
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
        client.pendingPicturePath(false, picture.getPath());
        try {
            client.syncWithServer(); // logs in and uploads the picture
            // Only real time is waited here, and the looper is not idled.
            for (int i = 0; i < 100 && viewServer.getPicture() == null; i++) Thread.sleep(50);
            assertArrayEquals(new byte[] { 1, 2, 3 }, viewServer.getPicture());
            int open = 0; // descriptors of this process still open on the picture
            // On Linux each entry in /proc/self/fd is a link to a file this process has open, so
            // its canonical path resolves to that file.
            for (File fd : new File("/proc/self/fd").listFiles())
                if (fd.getCanonicalPath().equals(picture.getCanonicalPath())) open++;
            assertEquals(0, open);
        } finally {
            viewServer.stop();
        }
    }

    @Test
    public void webClientKeepsThePathOfTheServerAddress() throws Exception {
        WebClientWithView wc = start().findViewById(R.id.main_webclient_view);
        assertEquals("http://view.example:8080/view", wc.normalizeUrl("view.example:8080/view"));
        assertEquals("https://view.example/view/up", wc.normalizeUrl("https://view.example/view/up"));
    }

    @Test
    public void settingsAreRestoredWithAutostartAndDeletedWhenUnticked() throws Exception {
        MainActivity a = start();
        WebserverWithView ws = a.findViewById(R.id.main_webserver_view);
        ws.nameField.setText("press1");
        ws.passwordField.setText("secret");
        // Ticking autostart saves the name and password, which the next start reads back.
        ws.autoStartCheck.performClick();
        controller.pause().stop().destroy();

        // start() builds a fresh activity and replaces controller, so tearDown destroys this
        // second one.
        MainActivity b = start(); // the next start reads the settings back
        ws = b.findViewById(R.id.main_webserver_view);
        assertEquals("press1", ws.nameField.getText().toString());
        assertEquals("secret", ws.passwordField.getText().toString());
        // When autostart is restored, the toggle is shown on even before the server runs.
        assertTrue(ws.autoStartCheck.isChecked() && ws.toggleButton.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the machine is connected now: autostart
        assertTrue(ws.server.isRunning());

        ws.toggleButton.performClick(); // off, then untick autostart with the fields cleared
        ShadowLooper.idleMainLooper();
        ws.nameField.setText("");
        ws.passwordField.setText("");
        ws.autoStartCheck.performClick();
        // Unticking autostart with both fields empty deletes webserver_memory entirely.
        assertFalse(b.getFileStreamPath("webserver_memory").exists());

        WebClientWithView wc = b.findViewById(R.id.main_webclient_view);
        CheckBox box = wc.autostartBox;
        wc.passwordField.setText("pw");
        box.performClick();
        // The client keeps the same rule: ticking with a password stores autostart in
        // webclient_memory, and unticking with an empty password deletes the file.
        assertTrue(ReadWriteFile.readFile("webclient_memory", b).contains("autostart"));
        wc.passwordField.setText("");
        box.performClick();
        assertFalse(b.getFileStreamPath("webclient_memory").exists());
    }

    @Test
    public void losingWifiStopsTheServer() throws Exception {
        MainActivity a = start();
        WebserverWithView ws = startServer(a);
        ((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false); // WiFi goes off
        // The broadcast is sent by hand so the activity's receiver sees the WiFi change; the idle
        // that follows delivers it.
        a.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(ws.server.isRunning());
        assertEquals(a.getString(R.string.server_stopped), ((TextView) ws.findViewById(R.id.textView_webserver_status)).getText().toString());
    }
}
