package com.dalvevex.visu;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.screen.CustomAlertDialog;
import app.screen.ErrorStatus;
import app.sydero.SydeRoDialog;
import app.util.FlipAnimator;

/**
 * The start: creates the one DriveController and its link, the main screen and the setup screen
 * (3), and opens each dialog and activity from its button.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    public static final int THEME = R.style.AlertDialogCustom;
    /** The outgoing command word that carries the key bits; the link sends it with every frame. */
    public static final int KEY_WORD = 0;
    private static final int PULSE_MS = 500;

    public DriveController driveController;
    public MachineLink device;
    public final ScreenManager screenManager = new ScreenManager();

    private final Handler handler = new Handler();
    private final FlipAnimator flipAnimator = new FlipAnimator();
    private CustomReceiverBattery batteryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        driveController = new DriveController();
        DeviceSettings.machineState = driveController;
        device = new MachineLink(driveController);

        batteryReceiver = new CustomReceiverBattery(this, driveController);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        for (int id : new int[] { R.id.button_main_connect, R.id.button_main_setup, R.id.button_main_parameters,
                R.id.button_main_extra, R.id.button_main_debug, R.id.button_main_screen_move, R.id.button_main_error,
                R.id.button_main_log, R.id.button_main_registration, R.id.button_main_update, R.id.button_setup_servo,
                R.id.button_setup_fu_oval2, R.id.button_setup_fu_menu, R.id.button_setup_fu_sp5000, R.id.button_setup_oval,
                R.id.button_setup_send_parameters, R.id.button_setup_back })
            findViewById(id).setOnClickListener(this);
        ((CustomButtonLongPress) findViewById(R.id.button_setup_index_left)).setSampleLongpress(this, 1);
        ((CustomButtonLongPress) findViewById(R.id.button_setup_index_right)).setSampleLongpress(this, 2);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /** Key requests that stay until they are sent again: 1/2 index left/right, 0x400000 fix pin, ... */
    public void toggleKeyBits(int bits) {
        driveController.outputValues[KEY_WORD] ^= bits;
    }

    /** Key requests that are sent for a moment: 16 adjust, 32 clean. */
    public void pulseKeyBits(final int bits) {
        driveController.outputValues[KEY_WORD] |= bits;
        handler.postDelayed(new Runnable() {
            public void run() {
                driveController.outputValues[KEY_WORD] &= ~bits;
            }
        }, PULSE_MS);
    }

    /** CustomButtonLongPress: the key request is held while the button is held; a click pulses it. */
    public void handleButtonAction(int actionCode, boolean last) {
        if (!last) {
            driveController.outputValues[KEY_WORD] |= actionCode;
        } else if ((driveController.outputValues[KEY_WORD] & actionCode) != 0) {
            driveController.outputValues[KEY_WORD] &= ~actionCode;
        } else {
            pulseKeyBits(actionCode);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_main_setup) showScreen(ScreenManager.SCREEN_SETUP);
        else if (id == R.id.button_setup_back) showScreen(ScreenManager.SCREEN_MAIN);
        else if (id == R.id.button_setup_servo) { if (connectedOrSay()) new ServoSetupDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_setup_oval) { if (connectedOrSay()) new OvalDriveSetupDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_main_debug) { if (connectedOrSay()) new DebugFunctionDialog(this, THEME, driveController).show(); }
        else if (id == R.id.button_main_screen_move) { if (connectedOrSay()) showScreenMove(); }
        else if (id == R.id.button_main_error) { if (connectedOrSay()) showErrorStatus(); }
    }

    /** The machine jobs of the setup, debug, screen move and error buttons: without the link they say so. */
    private boolean connectedOrSay() {
        if (device.getState() == MachineLink.STATE_CONNECTED) return true;
        Toast.makeText(this, R.string.main_not_connected, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** The screen reference drive of the selected stations (a mask by station number). */
    private void showScreenMove() {
        SydeRoDialog d = new SydeRoDialog(this, THEME, driveController);
        d.start(SydeRoDialog.ACTION_START_REF_DRIVE, driveController.getSelectedMainFunction(), 0, false, (short) 0, (short) 0, (short) 0);
        d.show();
    }

    /** The machine's current error: code as title, text (and the stations of a quick stop) as message. */
    private void showErrorStatus() {
        ErrorStatus err = new ErrorStatus(this);
        final CustomAlertDialog d = new CustomAlertDialog(this, THEME, 1);
        d.titleView.setText(err.getCode());
        d.messageView.setText(err.getStations() == null ? err.getText() : err.getText() + "\n" + err.getStations());
        d.button1.setText(R.string.Text_OK);
        d.button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                d.dismiss();
            }
        });
        d.show();
    }

    /** Leaving the setup screen closes the setup dialogs: they poll getCurrentScreen(). */
    public void showScreen(int screen) {
        if (screen == screenManager.getCurrentScreen()) return;
        screenManager.setCurrentScreen(screen);
        flipAnimator.startFlip(screen == ScreenManager.SCREEN_MAIN ? -1 : screen, 0f, 90f, 310f,
                (RelativeLayout) findViewById(R.id.main_root), findViewById(R.id.main_panel), findViewById(R.id.setup_panel));
    }
}
