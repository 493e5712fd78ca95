package com.dalvevex.visu;

/**
 * The Bluetooth link to the machine: MainActivity's device. State 0 none, 2 connecting,
 * 3 connected.
 */
public class MachineLink {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final DriveController controller;
    private int state = STATE_NONE;

    public MachineLink(DriveController controller) {
        this.controller = controller;
    }

    public synchronized int getState() {
        return state;
    }
}
