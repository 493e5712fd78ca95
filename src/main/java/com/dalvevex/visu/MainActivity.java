package com.dalvevex.visu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.BitmapCallback;
import app.screen.CustomAlertDialog;
import app.screen.ErrorStatus;
import app.screen.FileListDialog;
import app.screen.ParameterRecord;
import app.screen.ScreenshotCapture;
import app.sydero.SydeRoDialog;
import app.util.FlipAnimator;
import app.util.ResultCallback;
import com.dalvatia.machine.WebClientWithView;
import com.pelvaro.machine.WebserverWithView;
import render.SceneRenderer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import log.LogFileDialog;
import log.LogWriter;
import machinedata.MachineDataCollector;
import mhm.visu.Update.UpdateActivity;

/**
 * The start: creates the one DriveController and its link, the main screen and the setup screen
 * (3), and opens each dialog and activity from its button.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    public static final int THEME = R.style.AlertDialogCustom;
    /** The outgoing command word that carries the key bits; the link sends it with every frame. */
    public static final int KEY_WORD = 0;
    private static final int PULSE_MS = 500;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_REGISTRATION = 10;

    public DriveController driveController;
    public MachineLink device;
    public final ScreenManager screenManager = new ScreenManager();

    private final Handler handler = new Handler();
    private final FlipAnimator flipAnimator = new FlipAnimator();
    private CustomReceiverBattery batteryReceiver;
    private CustomReceiverWiFi wifiReceiver;
    private WebserverWithView webserverView;
    private WebClientWithView webclientView;
    private int screenshotCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        driveController = new DriveController();
        DeviceSettings.machineState = driveController;
        device = new MachineLink(driveController, new MachineLink.StateListener() {
            public void onStateChange(int state, int message) {
                showLinkState(state, message);
            }
        });

        batteryReceiver = new CustomReceiverBattery(this, driveController);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        for (int id : new int[] { R.id.button_main_connect, R.id.button_main_setup, R.id.button_main_parameters,
                R.id.button_main_extra, R.id.button_main_debug, R.id.button_main_screen_move, R.id.button_main_error,
                R.id.button_main_log, R.id.button_main_registration, R.id.button_main_update, R.id.button_setup_servo,
                R.id.button_setup_fu_oval2, R.id.button_setup_fu_menu, R.id.button_setup_oval,
                R.id.button_setup_send_parameters, R.id.button_setup_back })
            findViewById(id).setOnClickListener(this);
        ((CustomButtonLongPress) findViewById(R.id.button_setup_index_left)).setSampleLongpress(this, 1);
        ((CustomButtonLongPress) findViewById(R.id.button_setup_index_right)).setSampleLongpress(this, 2);

        // Remote viewing: both views share one WiFi receiver.
        wifiReceiver = new CustomReceiverWiFi(this);
        IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
        webserverView = (WebserverWithView) findViewById(R.id.main_webserver_view);
        webclientView = (WebClientWithView) findViewById(R.id.main_webclient_view);
        webserverView.attachServices(driveController, wifiReceiver);
        webclientView.attach(driveController, wifiReceiver);
        createScreenshotCapture();
        startDataTick();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        device.disconnect();
        screenshotCapture.handler.removeCallbacks(screenshotCapture.captureTask);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(wifiReceiver);
        if (webserverView.server.isRunning()) webserverView.server.stop(); // frees its fixed port
        super.onDestroy();
    }

    // ---- The 3D view of the machine and the screenshots
    private static final int GL_TICK_MS = 500;
    GLSurfaceView glView;
    SceneRenderer sceneRenderer;
    ScreenshotCapture screenshotCapture;
    private int glStationCount;
    private boolean glOval;

    /** Creates the 3D view once the station count is known, and again when it or the layout changes. */
    private final Runnable glTick = new Runnable() {
        public void run() {
            int count = driveController.getStationCount();
            boolean oval = driveController.getDriveType() == 3 || driveController.getDriveType() == 6;
            if (count > 0 && (glView == null || count != glStationCount || oval != glOval)) {
                createGlView(count, oval);
            }
            handler.postDelayed(this, GL_TICK_MS);
        }
    };

    private void createGlView(int count, boolean oval) {
        ViewGroup container = (ViewGroup) findViewById(R.id.main_gl_container);
        container.removeAllViews();
        glStationCount = count;
        glOval = oval;
        final SceneRenderer renderer = new SceneRenderer(getApplicationContext(), driveController);
        sceneRenderer = renderer;
        glView = new GLSurfaceView(this);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The scene uploads its textures and buffers once, so the context must outlive a pause.
        glView.setPreserveEGLContextOnPause(true);
        glView.setRenderer(renderer);
        glView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return renderer.handleTouch(event);
            }
        });
        container.addView(glView);
    }

    private void createScreenshotCapture() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenshotCapture = new ScreenshotCapture(dm.widthPixels, dm.heightPixels, findViewById(R.id.main_root), driveController);
        screenshotCapture.setListener(new BitmapCallback() {
            public void onBitmap(Bitmap bm) {
                publishScreenshot(bm);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) glView.onResume();
        handler.post(glTick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(glTick);
        if (glView != null) glView.onPause();
        super.onPause();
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
        else if (id == R.id.button_main_registration) { if (connectedOrSay()) startActivityForResult(new Intent(this, RegistrationActivity.class)
                .putExtra("REGISTRATION_MACHINE_CODE", String.valueOf(driveController.macNumber)), REQUEST_REGISTRATION); }
        else if (id == R.id.button_main_log) showLogFiles();
        else if (id == R.id.button_main_update) { if (connectedOrSay()) startUpdate(); }
        else if (id == R.id.button_main_connect) startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
        else if (id == R.id.button_main_parameters) { if (connectedOrSay()) new CustomParameterDialog(this, THEME, driveController).show(); }
        else if (id == R.id.button_setup_fu_oval2) { if (connectedOrSay()) new FuSetupDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_setup_fu_menu) { if (connectedOrSay()) new FuSetupMenuDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_setup_send_parameters) { if (connectedOrSay()) showParameterFiles(); }
        else if (id == R.id.button_setup_servo) { if (connectedOrSay()) new ServoSetupDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_setup_oval) { if (connectedOrSay()) new OvalDriveSetupDialog(this, this, THEME, driveController).show(); }
        else if (id == R.id.button_main_extra) { if (connectedOrSay()) new ExtraFunctionDialog(this, THEME, driveController).show(); }
        else if (id == R.id.button_main_debug) { if (connectedOrSay()) new DebugFunctionDialog(this, THEME, driveController).show(); }
        else if (id == R.id.button_main_screen_move) { if (connectedOrSay()) showScreenMove(); }
        else if (id == R.id.button_main_error) { if (connectedOrSay()) showErrorStatus(); }
    }

    /** Folder of the custom parameter files (FuParameterFile's format), listed after the defaults. */
    public File getParameterFolder() {
        File base = getExternalFilesDir(null);
        return new File(base != null ? base : getFilesDir(), "parameter");
    }

    /** FileListDialog; its OK button reads the selected file and sends it with SendFuParametersDialog. */
    private void showParameterFiles() {
        final FileListDialog files = new FileListDialog(this, this, THEME, getParameterFolder().getAbsolutePath(), "txt");
        files.okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ParameterRecord[] records;
                try {
                    records = FuParameterFile.read(MainActivity.this, files.selectedPath);
                } catch (IOException e) {
                    Toast.makeText(MainActivity.this, getString(R.string.fu_parameter_file_unreadable, e.getMessage()), Toast.LENGTH_LONG).show();
                    return;
                }
                files.closeDialog();
                new SendFuParametersDialog(MainActivity.this, MainActivity.this, THEME, driveController, records, null, null).show();
            }
        });
        files.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == RESULT_OK)
            unlockAndConnect(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        else if (requestCode == REQUEST_UNLOCK && resultCode == RESULT_OK) {
            driveController.setKeyFromString(data.getStringExtra("CORRECT_ACCESS_CODE"));
            connectTo(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            driveController.setTabledConnected(true); // unlocked: the tablet is at the right machine
        } else if (requestCode == REQUEST_UPDATE) updateFinished(data);
    }

    /** Connects the link to the machine with this Bluetooth address. */
    public void connectTo(String address) {
        machineAddress = address;
        device.connect(address);
    }

    /** The link's state: shown, with the link's message if any; without a machine the setup screen closes. */
    private void showLinkState(int state, int message) {
        ((TextView) findViewById(R.id.main_connection_state)).setText(state == MachineLink.STATE_CONNECTED ? R.string.main_connected
                : state == MachineLink.STATE_CONNECTING ? R.string.link_connecting : R.string.main_not_connected);
        if (message != 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (state < MachineLink.STATE_CONNECTED) showScreen(ScreenManager.SCREEN_MAIN);
        else {
            String name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(machineAddress).getName();
            logWriter.setMachineName(name);
            logWriter.log(LogWriter.LogType.MACHINE_CONNECTED, machineAddress, name);
            dataCollector.setMachineName(name);
        }
    }

    /** The machine jobs (setup, parameters, extra, debug, screen move, error, registration, update): without the link they say so. */
    private boolean connectedOrSay() {
        if (device.getState() == MachineLink.STATE_CONNECTED) return true;
        Toast.makeText(this, R.string.main_not_connected, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** The log folder; a file opened there is shown with its rows. */
    private void showLogFiles() {
        LogFileDialog logs = new LogFileDialog(this, THEME);
        logs.setOpenListener(new ResultCallback() {
            public void onResult(int resultCode, String path, String[] messageTxt) {
                File file = new File(path);
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                showAlert(file.getName(), new String(bytes));
            }
        });
        logs.show();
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
        showAlert(err.getCode(), err.getStations() == null ? err.getText() : err.getText() + "\n" + err.getStations());
    }

    private void showAlert(String title, String message) {
        final CustomAlertDialog d = new CustomAlertDialog(this, THEME, 1);
        d.titleView.setText(title);
        d.messageView.setText(message);
        d.button1.setText(R.string.Text_OK);
        d.button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                d.dismiss();
            }
        });
        d.show();
    }

    /** Each screenshot goes to a new 24-bit BMP file in the cache dir, which both web views then serve. */
    public void publishScreenshot(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight(), rowSize = (w * 3 + 3) & ~3;
        int[] pixels = new int[w * h];
        bm.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bmp = new byte[54 + rowSize * h];
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'B').put((byte) 'M').putInt(bmp.length).putInt(0).putInt(54) // file header
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24) // info header
                .putInt(0).putInt(rowSize * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < h; y++) { // rows bottom-up, pixels as blue, green, red
            for (int x = 0, p = 54 + (h - 1 - y) * rowSize; x < w; x++, p += 3) {
                int c = pixels[y * w + x];
                bmp[p] = (byte) c;
                bmp[p + 1] = (byte) (c >> 8);
                bmp[p + 2] = (byte) (c >> 16);
            }
        }
        File file = new File(getCacheDir(), "screenshot_" + System.currentTimeMillis() + "_" + (++screenshotCount) + ".bmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        webserverView.set_new_memfile(file.getAbsolutePath());
        webclientView.set_new_memfile(file.getAbsolutePath());
    }

    /** Leaving the setup screen closes the setup dialogs: they poll getCurrentScreen(). */
    public void showScreen(int screen) {
        if (screen == screenManager.getCurrentScreen()) return;
        screenManager.setCurrentScreen(screen);
        flipAnimator.startFlip(screen == ScreenManager.SCREEN_MAIN ? -1 : screen, 0f, 90f, 310f,
                (RelativeLayout) findViewById(R.id.main_root), findViewById(R.id.main_panel), findViewById(R.id.setup_panel));
    }

    // ---- Unlock, firmware update
    public static final int REQUEST_UNLOCK = 11;
    public static final int REQUEST_UPDATE = 12;
    /** The address the link was last connected to. */
    public String machineAddress;

    /**
     * The unlock before the link connects to a picked machine: its number from the address (macNumber)
     * to show, and the code that NATIVELib gives for that number.
     */
    private void unlockAndConnect(String address) {
        driveController.setMacAddress(address, null);
        startActivityForResult(new Intent(this, MooseDroidLockingActivity.class)
                .putExtra("MOOSE_DROID_TARGET_ADDRESS", address)
                .putExtra("ACCESS_KEY_TO_DISPLAY", String.valueOf(driveController.macNumber))
                .putExtra("CORRECT_ACCESS_CODE", String.valueOf(driveController.nativeLib.en32(driveController.macNumber))),
                REQUEST_UNLOCK);
    }

    /** The update opens its own link to the machine, so this one is closed first. */
    private void startUpdate() {
        Intent update = new Intent(this, UpdateActivity.class)
                .putExtra(UpdateActivity.deviceAddressExtra, machineAddress)
                .putExtra(UpdateActivity.machineUpdateFlashCapabilityExtra, driveController.getMasterFlashUpdateCapacity())
                .putExtra(UpdateActivity.unitControlRev4UpdateRequiredExtra, driveController.isUnitControlRev4());
        device.disconnect();
        startActivityForResult(update, REQUEST_UPDATE);
    }

    /** Done or cancelled by the user: the result names the machine to reconnect to; failed: its text. */
    private void updateFinished(Intent data) {
        if (data == null) return;
        String address = data.getStringExtra(DeviceListActivity.resultDeviceAddressExtra);
        String error = data.getStringExtra(UpdateActivity.errorTextExtra);
        if (address != null) {
            connectTo(address);
            driveController.setTabledConnected(true); // the machine unlocked before the update
        } else if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    // ---- Error log and machine data, fed from the link's values
    public static final int DATA_TICK_MS = 500;
    public final LogWriter logWriter = new LogWriter("/Acme/log");
    public MachineDataCollector dataCollector;
    private String lastErrorCode = "";
    private int lastWarning;
    private long lastIndexBits;

    private void startDataTick() {
        dataCollector = new MachineDataCollector("/Acme/data", getFilesDir().getPath());
        handler.post(dataTick);
    }

    /**
     * A new error or drive-controller warning of the machine goes into the log, and so does the first
     * index start after it; the machine's data into the data files once they have settled. Both take
     * the machine's name when the link connects (showLinkState). The machine's option flag for remote
     * viewing lets the web server and client be used.
     */
    private final Runnable dataTick = new Runnable() {
        public void run() {
            if (device.getState() == MachineLink.STATE_CONNECTED) {
                ErrorStatus err = new ErrorStatus(MainActivity.this);
                String errorCode = err.isActive() ? err.getCode() : "";
                if (!errorCode.isEmpty() && !errorCode.equals(lastErrorCode))
                    logWriter.log(LogWriter.LogType.ERROR, errorCode, err.getText());
                lastErrorCode = errorCode;
                int warning = driveController.getDriveControllerWarning();
                if (warning != 0 && warning != lastWarning)
                    logWriter.log(LogWriter.LogType.DRV_CONTR_ERROR_WARN_CODE, String.format("%04X", warning), getString(R.string.DRIVE_CONTROLLER_WARNING));
                lastWarning = warning;
                long indexBits = driveController.outputValues[KEY_WORD] & 3; // 1 index left, 2 index right
                if (indexBits != 0 && lastIndexBits == 0 && logWriter.errorPending)
                    logWriter.log(LogWriter.LogType.POST_ERROR_IDX_START, String.valueOf(indexBits),
                            getString((indexBits & 1) != 0 ? R.string.setup_index_left : R.string.setup_index_right));
                lastIndexBits = indexBits;
                boolean remoteViewing = driveController.hasFlag17Bit7();
                webserverView.set_server_usage(remoteViewing);
                webclientView.set_client_usage(remoteViewing);
                dataCollector.update(MachineDataCollector.DataType.MODE, String.valueOf(driveController.getDriveType()));
                dataCollector.update(MachineDataCollector.DataType.PIECES_PRODUCED, String.valueOf(driveController.getStatus3()));
                dataCollector.update(MachineDataCollector.DataType.PIECES_LEFT_TO_PRODUCE, String.valueOf(driveController.getStatus6()));
                dataCollector.update(MachineDataCollector.DataType.ERROR_CODE, err.getCode());
                dataCollector.flushIfQuiet();
            }
            handler.postDelayed(this, DATA_TICK_MS);
        }
    };
}
