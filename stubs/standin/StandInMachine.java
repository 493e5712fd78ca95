// Stand-in for the printing machine at the other end of the Bluetooth link (tests and the start command only).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dalvevex.visu.MachineLink;
import com.dalvevex.visu.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * A STAND-IN for the printing machine (a device: a plain stand-in, not the machine's firmware), for
 * the tests and the start command. It speaks MachineLink's frame format (see the top of MachineLink)
 * over the two streams of the Bluetooth socket that Robolectric's shadows give MachineLink: each
 * request line is answered with one answer line, built from what it was sent and what the test set.
 *
 * <ul>
 * <li>Parameters: 32 station tables of 128 parameters with limits and names. Station 0's parameter 2
 * is the drive type, parameter 29 the station count. Its first answer reports every parameter that
 * was set (setParameter); later answers those that changed. A write (write=) is applied to each
 * station of its mask when the result lies within that parameter's [min,max] (set/clear bits as the
 * panel does), reported back, and, if it asked for a check, confirmed (ok=) unless
 * setConfirmWrites(false). Parameter 122 is a command, not stored: 0xA0002 / 0xA0001 start the
 * infinite index left / right (paramValues[12] bit 0x80 / 0x100), 0xA0000 stops it; other commands
 * are ignored.
 * <li>SDO (sdo=): each new request counter is run once. Read (0x40) of an object it has: reply 0x4F /
 * 0x4B / 0x47 / 0x43 for 1 / 2 / 3 / 4 bytes (setSdoObject: 4 bytes; a write keeps its length) with
 * the value. Write ((cmd &amp; 0xF2) == 0x22) to an object it has: stored, reply 0x60 with the written
 * value. An object it does not have: 0x80 with the abort code (setSdoAbortCode, default 0x06020000
 * "object does not exist"); another command: 0x80 with 0x05040001. The reply goes into words 22..24:
 * counter&lt;&lt;24 | cmd&lt;&lt;16 | index, counter&lt;&lt;24 | sub&lt;&lt;16 | data bits 0..15,
 * counter&lt;&lt;24 | data bits 16..31 (counter = the request's cmdCounter).
 * <li>Key bits in out[MainActivity.KEY_WORD]. Toggled bits act on each change: 1 / 2 index one step
 * left / right; 0x400000 flips the fix pin (paramValues[16] bit 7), 0x800000 the drive pin (bit 8).
 * Pulsed bits act when they turn on: 16 adjust (positioning, statusValues[1] bit 2, for ADJUST_FRAMES
 * answers, then adjusted, bit 1, which stays), 32 clean (cleaning, statusValues[1] bit 4, for
 * CLEAN_FRAMES answers). An index step lasts INDEX_FRAMES answers with statusValues[1] bit 2. While
 * anything moves (index step, infinite index, clean, adjust) paramFlags[0] bit 1 (in motion) is set
 * and paramValues[16] bit 4 (table on position) is clear; when all has stopped it is the other way.
 * Other key bits are only recorded (getKeyWord).
 * <li>Also reported: the words, status words and E1 flags the test set (setWord, setStatusWord,
 * setE1Flags) with the bits above applied on top, version 2.14:7 (flash capacity 256, no rev 4),
 * slots 1..stationCount-1 holding main stations 1..stationCount-1, limits stationCount-1,127.
 * </ul>
 * Robolectric's shadows give every Bluetooth device one and the same socket, so only one stand-in
 * answers at a time; pair() makes it answer on that socket.
 */
public class StandInMachine {
    public static final int ADJUST_FRAMES = 10;
    public static final int CLEAN_FRAMES = 20;
    public static final int INDEX_FRAMES = 10;
    public static final String DEFAULT_NAME = "Stand-in machine";
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:55";

    private final int stationCount;
    private final long[][] min = new long[32][128];
    private final long[][] max = new long[32][128];
    private final long[][] value = new long[32][128];
    private final String[][] names = new String[32][128];
    private final boolean[][] report = new boolean[32][128];
    private final long[] words = new long[128];
    private final int[] status = new int[128];
    private int e1;
    private final Map<Integer, long[]> sdoObjects = new HashMap<Integer, long[]>();
    private long sdoAbortCode = 0x06020000L;
    private int lastSdoCounter = -1;
    private boolean confirmWrites = true;
    private long keyWord;
    private int adjustFrames, cleanFrames, indexFrames;
    private boolean infiniteRunning;

    private String address;
    private volatile boolean running;
    private Thread thread;
    private OutputStream toPanel;

    public StandInMachine(int driveType, int stationCount) {
        this.stationCount = stationCount;
        setParameter(0, 2, 0, 255, driveType, "Drive type");
        setParameter(0, 29, 0, 64, stationCount, "Stations");
        words[16] = 0x10;
    }

    public synchronized void setParameter(int station, int paraNr, long min, long max, long value, String name) {
        this.min[station][paraNr] = min;
        this.max[station][paraNr] = max;
        this.value[station][paraNr] = value;
        names[station][paraNr] = name;
        report[station][paraNr] = true;
    }

    public synchronized long getParameter(int station, int paraNr) {
        return value[station][paraNr];
    }

    public synchronized void setSdoObject(int index, int subIndex, long value) {
        sdoObjects.put(index << 8 | subIndex, new long[] { value, 4 });
    }

    public synchronized Long getSdoObject(int index, int subIndex) {
        long[] o = sdoObjects.get(index << 8 | subIndex);
        return o == null ? null : o[0];
    }

    public synchronized void setSdoAbortCode(long code) {
        sdoAbortCode = code;
    }

    public synchronized void setWord(int i, long v) {
        words[i] = v;
    }

    public synchronized long getWord(int i) {
        return words[i];
    }

    public synchronized void setStatusWord(int i, long v) {
        status[i] = (int) v;
    }

    public synchronized void setE1Flags(int v) {
        e1 = v;
    }

    public synchronized long getKeyWord() {
        return keyWord;
    }

    public synchronized void setConfirmWrites(boolean confirm) {
        confirmWrites = confirm;
    }

    /** Makes this machine a bonded Bluetooth device and answers on the socket MachineLink gets. */
    public void pair(String name, String address) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(MachineLink.SERIAL_PORT_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream fromPanel = shadow.getOutputStreamSink();
        toPanel = shadow.getInputStreamFeeder();
        running = true;
        thread = new Thread("StandInMachine") {
            public void run() {
                serve(fromPanel);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public String getAddress() {
        return address;
    }

    /** The machine disconnects: its end of the link closes. */
    public void goAway() {
        running = false;
        try {
            toPanel.close();
        } catch (IOException e) {
            // gone anyway
        }
        thread.interrupt();
    }

    private void serve(InputStream in) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while (running && (b = in.read()) >= 0) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String answer = answer(line.toString("US-ASCII"));
                line.reset();
                if (!running) break;
                toPanel.write((answer + "\n").getBytes("US-ASCII"));
                toPanel.flush();
            }
        } catch (IOException e) {
            // the panel went away, or goAway()
        }
    }

    /** Runs one request and builds its answer. */
    synchronized String answer(String request) throws IOException {
        if (request.startsWith("update=")) return updateAnswer(request);
        StringBuilder confirms = new StringBuilder();
        for (String field : request.trim().split(" ")) {
            int eq = field.indexOf('=');
            String key = field.substring(0, eq);
            long[] n = numbers(field.substring(eq + 1));
            if (key.equals("out")) keys(n[MainActivity.KEY_WORD]);
            else if (key.equals("write")) write((int) n[0], (int) n[1], n[2], n[3] != 0, n[4] != 0, n[5] != 0, confirms);
            else if (key.equals("sdo")) sdo((int) n[0], (int) n[1], (int) n[2], (int) n[3], n[4], (int) n[5]);
        }
        step();

        StringBuilder a = new StringBuilder();
        for (int s = 0; s < 32; s++) {
            for (int p = 0; p < 128; p++) {
                if (!report[s][p]) continue;
                report[s][p] = false;
                a.append("p=").append(s).append(',').append(p).append(',').append(min[s][p]).append(',').append(max[s][p])
                        .append(',').append(value[s][p]).append(',')
                        .append(URLEncoder.encode(names[s][p] == null ? "" : names[s][p], "UTF-8")).append(' ');
            }
        }
        a.append(confirms);
        a.append("words=").append(join(words));
        long[] st = new long[128];
        for (int i = 0; i < 128; i++) st[i] = status[i];
        a.append(" status=").append(join(st));
        a.append(" e1=").append((short) e1);
        a.append(" version=2,14,7,256,0");
        a.append(" slots=");
        for (int i = 0; i < 64; i++) a.append(i == 0 ? "" : ",").append(i >= 1 && i < stationCount ? String.valueOf(i) : "-");
        a.append(" limits=").append(stationCount - 1).append(",127");
        return a.toString();
    }

    private void keys(long now) {
        long changed = now ^ keyWord, on = now & ~keyWord;
        keyWord = now;
        if ((changed & 3) != 0) {
            indexFrames = INDEX_FRAMES;
            status[1] |= 0x04;
        }
        if ((changed & 0x400000) != 0) words[16] ^= 0x80;
        if ((changed & 0x800000) != 0) words[16] ^= 0x100;
        if ((on & 16) != 0) {
            adjustFrames = ADJUST_FRAMES;
            status[1] |= 0x04;
        }
        if ((on & 32) != 0) {
            cleanFrames = CLEAN_FRAMES;
            status[1] |= 0x10;
        }
    }

    private void write(int mask, int paraNr, long v, boolean setBits, boolean clearBits, boolean check, StringBuilder confirms) {
        if (paraNr == 122) {
            if (v >> 16 == 0xA) {
                words[12] &= ~0x180L;
                if ((v & 0xFFFF) == 2) words[12] |= 0x80;
                if ((v & 0xFFFF) == 1) words[12] |= 0x100;
                infiniteRunning = (words[12] & 0x180) != 0;
            }
            return;
        }
        for (int s = 0; s < 32; s++) {
            if ((mask & 1 << s) == 0) continue;
            long nv = setBits ? value[s][paraNr] | v : clearBits ? value[s][paraNr] & ~v : v;
            if (nv < min[s][paraNr] || nv > max[s][paraNr]) continue;
            value[s][paraNr] = nv;
            report[s][paraNr] = true;
            if (check && confirmWrites) confirms.append("ok=").append(s).append(',').append(paraNr).append(',').append(nv).append(' ');
        }
    }

    private void sdo(int counter, int cmd, int index, int sub, long data, int len) {
        if (counter == lastSdoCounter) return;
        lastSdoCounter = counter;
        int key = index << 8 | sub;
        long[] o = sdoObjects.get(key);
        int replyCmd;
        long replyData;
        if (o == null && (cmd == 0x40 || (cmd & 0xF2) == 0x22)) {
            replyCmd = 0x80;
            replyData = sdoAbortCode;
        } else if (cmd == 0x40) {
            replyCmd = o[1] == 1 ? 0x4F : o[1] == 2 ? 0x4B : o[1] == 3 ? 0x47 : 0x43;
            replyData = o[0];
        } else if ((cmd & 0xF2) == 0x22) {
            int bytes = (cmd & 1) != 0 ? 4 - (cmd >> 2 & 3) : len >= 1 && len <= 4 ? len : 4;
            long stored = bytes == 4 ? data : data & ((1L << 8 * bytes) - 1);
            sdoObjects.put(key, new long[] { stored, bytes });
            replyCmd = 0x60;
            replyData = stored;
        } else {
            replyCmd = 0x80;
            replyData = 0x05040001L;
        }
        long c = (long) counter << 24;
        words[22] = c | replyCmd << 16 | index & 0xFFFF;
        words[23] = c | (sub & 0xFF) << 16 | replyData & 0xFFFF;
        words[24] = c | replyData >> 16 & 0xFFFF;
    }

    /** One answer's worth of time for what moves. */
    private void step() {
        if (indexFrames > 0 && --indexFrames == 0 && adjustFrames == 0) status[1] &= ~0x04;
        if (adjustFrames > 0 && --adjustFrames == 0) {
            status[1] |= 0x02;
            if (indexFrames == 0) status[1] &= ~0x04;
        }
        if (cleanFrames > 0 && --cleanFrames == 0) status[1] &= ~0x10;
        if (indexFrames > 0 || adjustFrames > 0 || cleanFrames > 0 || infiniteRunning) {
            e1 |= 0x02;
            words[16] &= ~0x10L;
        } else {
            e1 &= ~0x02;
            words[16] |= 0x10;
        }
    }

    private static long[] numbers(String list) {
        String[] parts = list.split(",");
        long[] n = new long[parts.length];
        for (int i = 0; i < parts.length; i++) n[i] = Long.parseLong(parts[i]);
        return n;
    }

    private static String join(long[] v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) b.append(i == 0 ? "" : ",").append(v[i]);
        return b.toString();
    }

    /**
     * Test side: builds MainActivity, pairs the machine (under DEFAULT_NAME / DEFAULT_ADDRESS unless it
     * is paired already) and begins behind the unlock: sets what the connect path through a passed
     * unlock sets (the machine's number, then "tablet at the right machine"), without typing a code,
     * connects the link and idles until its first answer has been applied.
     */
    public static MainActivity startConnected(StandInMachine m) {
        if (m.address == null) m.pair(DEFAULT_NAME, DEFAULT_ADDRESS);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.driveController.setMacAddress(m.address, null);
        activity.connectTo(m.address);
        final int stations = m.stationCount;
        if (!idleUntil(() -> activity.device.getState() == MachineLink.STATE_CONNECTED
                && activity.driveController.getStationCount() == stations, 5000))
            throw new AssertionError("the stand-in machine did not answer");
        activity.driveController.setTabledConnected(true);
        return activity;
    }

    /**
     * Test side: runs the main looper, its clock keeping pace with real time (the link and the machine
     * run on their own threads), until the condition holds or ms have passed; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }

    // ---- Firmware update: update.UpdateService's format (see the top of that class). It reports the
    // emergency stop (engaged unless setEmergencyStop(false)), acknowledges each block it takes (the next in turn) and,
    // once all blocks of the started update are in, answers the next query with done.
    private int updateStatus = 1;
    private int updateCount = -1;
    private int updateBlocks;
    private final ByteArrayOutputStream updateImage = new ByteArrayOutputStream();

    public synchronized void setEmergencyStop(boolean engaged) {
        updateStatus = engaged ? 1 : 0;
    }

    /** The image received by the last update, blocks in order. */
    public synchronized byte[] getUpdateImage() {
        return updateImage.toByteArray();
    }

    /**
     * Robolectric gives every device one socket, which stays closed once the panel closed it: the
     * machine takes the next connection on a new one.
     */
    public void takeNewConnection() {
        org.robolectric.shadows.ShadowBluetoothDevice.reset();
        pair(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName(), address);
    }

    private synchronized String updateAnswer(String request) {
        String[] f = request.trim().substring("update=".length()).split(",");
        if (f[0].equals("start")) {
            updateCount = Integer.parseInt(f[2]);
            updateBlocks = 0;
            updateImage.reset();
        } else if (f[0].equals("block")) {
            int seq = Integer.parseInt(f[1]);
            if (seq == updateBlocks && seq < updateCount) {
                for (int i = 0; i + 1 < f[2].length(); i += 2) updateImage.write(Integer.parseInt(f[2].substring(i, i + 2), 16));
                updateBlocks++;
                return "update=ack," + seq;
            }
        } else if (f[0].equals("query") && updateCount >= 0 && updateBlocks == updateCount) {
            return "update=done";
        }
        return "update=status," + updateStatus;
    }
}
