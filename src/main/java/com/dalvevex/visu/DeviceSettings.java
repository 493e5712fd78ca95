package com.dalvevex.visu;

/** The one machine state of the app, for the classes that are not handed it. MainActivity sets it. */
public class DeviceSettings {
    public static DriveController machineState;
}
