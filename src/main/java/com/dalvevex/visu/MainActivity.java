package com.dalvevex.visu;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.screen.BitmapCallback;
import app.screen.ScreenshotCapture;
import app.util.FlipAnimator;
import render.SceneRenderer;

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
        createScreenshotCapture();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        screenshotCapture.handler.removeCallbacks(screenshotCapture.captureTask);
        unregisterReceiver(batteryReceiver);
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
            boolean oval = driveController.getOutputValue2() == 3 || driveController.getOutputValue2() == 6;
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

    // The web views are fed from here (web server and web client).
    private void publishScreenshot(Bitmap bm) {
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
    }

    /** Leaving the setup screen closes the setup dialogs: they poll getCurrentScreen(). */
    public void showScreen(int screen) {
        if (screen == screenManager.getCurrentScreen()) return;
        screenManager.setCurrentScreen(screen);
        flipAnimator.startFlip(screen == ScreenManager.SCREEN_MAIN ? -1 : screen, 0f, 90f, 310f,
                (RelativeLayout) findViewById(R.id.main_root), findViewById(R.id.main_panel), findViewById(R.id.setup_panel));
    }
}
