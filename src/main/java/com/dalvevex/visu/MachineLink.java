package com.dalvevex.visu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Bluetooth link to the machine: MainActivity's device. State 0 none, 2 connecting,
 * 3 connected.
 *
 * <p>Frame format. One frame is one line of US-ASCII text ended by '\n': fields separated by
 * single spaces, each field key=value, numbers in decimal, lists comma-separated. The panel sends
 * a request, the machine answers it with one line, and CYCLE_MS later the panel applies that answer
 * (on the main thread, in the order listed below, parameter limits before values) and sends the next
 * request.
 *
 * <p>Request (panel to machine):
 * <pre>
 * out=o0,...,o8                       DriveController.outputValues (o0 = the key bits, MainActivity.KEY_WORD)
 * write=mask,paraNr,value,set,clear,check   the next queued parameter write (nextWriteCommandIndex);
 *                                     mask = station bit mask, set/clear/check 0 or 1; absent when none is queued
 * sdo=counter,cmd,index,sub,data,len  the pending SDO request (sdoRequest), absent when none is pending
 * </pre>
 * Answer (machine to panel); each field may be absent, p= and ok= may repeat (a machine sends the
 * parameters it has once, then those that changed, including the ones a write changed):
 * <pre>
 * p=station,paraNr,min,max,value,name a station parameter (name URL-encoded, UTF-8, up to 20 characters)
 * ok=station,paraNr,value             a write with check has been applied to that station's parameter
 * words=w0,...,w127                   paramValues (SDO reply in 22..24, link words 40..44)
 * status=s0,...,s127                  statusValues
 * e1=v                                paramFlags[0]
 * version=main,sub,param,flashCapacity,unitControlRev4   (the last one 0 or 1)
 * slots=e0,...,e63                    stationSlots: '-' inactive, N main station N, Nh additional station N
 * limits=stationLimit,paramLimit
 * </pre>
 * A machine that does not answer a request within ANSWER_TIMEOUT_MS counts as gone.
 */
public class MachineLink {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /** The serial port profile. */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int ANSWER_TIMEOUT_MS = 2000;
    public static final int CYCLE_MS = 50;

    /** Told of each state change on the main thread; message is a string id or 0. */
    public interface StateListener {
        void onStateChange(int state, int message);
    }

    private final DriveController controller;
    private final StateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_NONE;
    private LinkThread link;

    public MachineLink(DriveController controller) {
        this(controller, null);
    }

    public MachineLink(DriveController controller, StateListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    public synchronized int getState() {
        return state;
    }

    /** Puts each '\n'-ended US-ASCII line of in into lines, until the stream ends or is lost. */
    public static void readLines(InputStream in, BlockingQueue<? super String> lines) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    lines.add(line.toString("US-ASCII"));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // lost
        }
    }

    /** Drops a link that is up and connects to the machine with this Bluetooth address. Main thread. */
    public void connect(String address) {
        disconnect();
        controller.reset();
        link = new LinkThread(address);
        setState(STATE_CONNECTING, 0);
        link.start();
    }

    /** Ends the link without a message. Main thread. */
    public void disconnect() {
        if (link != null) {
            link.cancel();
            link = null;
        }
        if (getState() != STATE_NONE) dropped(0);
    }

    /** The machine is gone: the controller is marked not connected and the state drops to none. */
    private void dropped(int message) {
        controller.setConnected(false);
        controller.setReady(false);
        setState(STATE_NONE, message);
    }

    private void setState(int newState, int message) {
        synchronized (this) {
            state = newState;
        }
        if (listener != null) listener.onStateChange(newState, message);
    }

    /** Main thread: the link thread t stopped; it says why unless the link was ended on purpose. */
    private void linkEnded(LinkThread t) {
        if (t != link) return;
        link = null;
        dropped(getState() == STATE_CONNECTED ? R.string.link_connection_lost : R.string.link_connection_failed);
    }

    /** Main thread: applies the machine's answer to the controller, then takes the next request from it. */
    private String cycle(LinkThread t, Answer answer) {
        if (t != link) return null;
        if (answer != null) {
            answer.applyTo(controller);
            controller.setConnected(true);
            controller.setReady(true);
            controller.applyLinkWords();
            controller.updateCompositeSelection();
            controller.updateCompositeMasks();
            if (getState() != STATE_CONNECTED) setState(STATE_CONNECTED, 0);
        }
        return request(controller);
    }

    static String request(DriveController c) {
        StringBuilder b = new StringBuilder("out=");
        for (int i = 0; i < c.outputValues.length; i++) {
            b.append(i == 0 ? "" : ",").append(c.outputValues[i]);
        }
        int w = c.nextWriteCommandIndex();
        if (w >= 0) {
            DriveController.WriteCommand cmd = c.writeCommands[w];
            b.append(" write=").append(cmd.stationIndex).append(',').append(cmd.paraNr).append(',').append(cmd.value)
                    .append(',').append(cmd.setBits ? 1 : 0).append(',').append(cmd.clearBits ? 1 : 0)
                    .append(',').append(cmd.writeWithCheck ? 1 : 0);
        }
        DriveController.SdoRequest sdo = c.sdoRequest;
        if (sdo.isPending()) {
            b.append(" sdo=").append(sdo.cmdCounter).append(',').append(sdo.sdoCmdByte0).append(',').append(sdo.sdoIndex)
                    .append(',').append(sdo.sdoSubIndex).append(',').append(sdo.sdoData).append(',').append(sdo.sdoDataLen);
            sdo.clearPending();
        }
        return b.toString();
    }

    /** One answer of the machine, read whole before any of it is applied. */
    static class Answer {
        final List<long[]> params = new ArrayList<long[]>();
        final List<String> names = new ArrayList<String>();
        final List<long[]> confirms = new ArrayList<long[]>();
        long[] words, status, version, limits;
        Long e1;
        int[] slotStations;
        boolean[] slotHidden;

        static Answer parse(String line) throws IOException {
            Answer a = new Answer();
            try {
                for (String field : line.trim().split(" ")) {
                    int eq = field.indexOf('=');
                    if (eq < 0) continue;
                    String key = field.substring(0, eq), value = field.substring(eq + 1);
                    if (key.equals("p")) {
                        int cut = value.lastIndexOf(',');
                        a.params.add(numbers(value.substring(0, cut), 5));
                        a.names.add(URLDecoder.decode(value.substring(cut + 1), "UTF-8"));
                    } else if (key.equals("ok")) a.confirms.add(numbers(value, 3));
                    else if (key.equals("words")) a.words = numbers(value, 128);
                    else if (key.equals("status")) a.status = numbers(value, 128);
                    else if (key.equals("e1")) a.e1 = Long.parseLong(value);
                    else if (key.equals("version")) a.version = numbers(value, 5);
                    else if (key.equals("limits")) a.limits = numbers(value, 2);
                    else if (key.equals("slots")) {
                        String[] slots = value.split(",");
                        if (slots.length != 64) throw new IOException("expected 64 slots: " + value);
                        a.slotStations = new int[64];
                        a.slotHidden = new boolean[64];
                        for (int i = 0; i < 64; i++) {
                            a.slotHidden[i] = slots[i].endsWith("h");
                            a.slotStations[i] = slots[i].equals("-") ? -1
                                    : Integer.parseInt(a.slotHidden[i] ? slots[i].substring(0, slots[i].length() - 1) : slots[i]);
                        }
                    }
                }
                for (long[] p : a.params) checkParameter(p);
                for (long[] p : a.confirms) checkParameter(p);
                if (a.slotStations != null) for (int s : a.slotStations) if (s > 31) throw new IOException("no station " + s);
                if (a.limits != null && (a.limits[0] < 0 || a.limits[0] > 31)) throw new IOException("no station " + a.limits[0]);
            } catch (RuntimeException e) {
                throw new IOException("bad answer: " + line, e);
            }
            return a;
        }

        private static void checkParameter(long[] p) throws IOException {
            if (p[0] < 0 || p[0] > 31 || p[1] < 0 || p[1] > 127) throw new IOException("no parameter " + p[0] + "/" + p[1]);
        }

        private static long[] numbers(String list, int count) throws IOException {
            String[] parts = list.split(",");
            if (parts.length != count) throw new IOException("expected " + count + " numbers: " + list);
            long[] n = new long[count];
            for (int i = 0; i < count; i++) n[i] = Long.parseLong(parts[i]);
            return n;
        }

        /** Limits before values: setValue refuses what lies outside [min,max]. */
        void applyTo(DriveController c) {
            for (int i = 0; i < params.size(); i++) {
                long[] p = params.get(i);
                DriveController.Parameter par = c.stations[(int) p[0]].parameters[(int) p[1]];
                par.minValue = p[2];
                par.maxValue = p[3];
                par.setValue(p[4]);
                String name = names.get(i);
                for (int k = 0; k < par.text.length; k++) par.text[k] = k < name.length() ? name.charAt(k) : 0;
            }
            for (long[] p : confirms) {
                DriveController.Parameter par = c.stations[(int) p[0]].parameters[(int) p[1]];
                par.valueSetAlt = true;
                par.writePending = false;
            }
            if (words != null) System.arraycopy(words, 0, c.paramValues, 0, 128);
            if (status != null) for (int i = 0; i < 128; i++) c.statusValues[i] = (int) status[i];
            if (e1 != null) c.paramFlags[0] = (short) (long) e1;
            if (version != null) {
                c.setSwMainVersion((short) version[0]);
                c.setSwSubVersion((short) version[1]);
                c.setParameterVersion((short) version[2]);
                c.setMasterFlashUpdateCapacity((int) version[3]);
                c.setUnitControlRev4(version[4] != 0);
            }
            if (slotStations != null) {
                for (int i = 0; i < 64; i++) {
                    c.stationSlots[i].isActive = slotStations[i] >= 0;
                    c.stationSlots[i].isHidden = slotHidden[i];
                    c.stationSlots[i].stationNr = Math.max(slotStations[i], 0);
                }
            }
            if (limits != null) {
                c.stationLimit = (short) limits[0];
                c.paramLimit = (short) limits[1];
            }
        }
    }

    /** Connects, then runs the request/answer cycle until the socket is lost or the link is cancelled. */
    private class LinkThread extends Thread {
        private final String address;
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        private volatile boolean running = true;
        private volatile BluetoothSocket socket;
        private Thread reader;

        LinkThread(String address) {
            super("MachineLink");
            this.address = address;
            setDaemon(true);
        }

        void cancel() {
            running = false;
            close();
            interrupt();
        }

        private void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            if (reader != null) reader.interrupt();
        }

        @Override
        public void run() {
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                final InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                reader = new Thread("MachineLinkReader") {
                    public void run() {
                        read(in);
                    }
                };
                reader.setDaemon(true);
                reader.start();
                Answer answer = null;
                while (running) {
                    String request = onMainThread(answer);
                    if (request == null) break;
                    out.write((request + "\n").getBytes("US-ASCII"));
                    out.flush();
                    Object got = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    if (!(got instanceof String)) throw new IOException("no answer");
                    answer = Answer.parse((String) got);
                    Thread.sleep(CYCLE_MS);
                }
            } catch (Exception e) {
                // IOException: socket refused, lost, or no answer; InterruptedException: cancelled
            } finally {
                close();
            }
            if (running) {
                handler.post(new Runnable() {
                    public void run() {
                        linkEnded(LinkThread.this);
                    }
                });
            }
        }

        /** Reads answer lines into answers; at the end of the stream it puts an end mark there. */
        private void read(InputStream in) {
            readLines(in, answers);
            answers.add(Boolean.FALSE);
        }

        /** Runs cycle() on the main thread, so no one there sees half an answer, and waits for its request. */
        private String onMainThread(final Answer answer) throws Exception {
            FutureTask<String> task = new FutureTask<String>(new java.util.concurrent.Callable<String>() {
                public String call() {
                    return cycle(LinkThread.this, answer);
                }
            });
            handler.post(task);
            while (running) {
                try {
                    return task.get(200, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // main thread busy
                }
            }
            return null;
        }
    }
}
