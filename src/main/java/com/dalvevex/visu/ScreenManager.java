package com.dalvevex.visu;

/** The screen MainActivity shows; on SCREEN_SETUP the setup dialogs keep polling, elsewhere they close. */
public class ScreenManager {
    public static final int SCREEN_MAIN = 0;
    public static final int SCREEN_SETUP = 3;

    private volatile int currentScreen = SCREEN_MAIN;

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }
}
