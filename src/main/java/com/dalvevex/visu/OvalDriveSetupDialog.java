/*
 * Runs the oval drive setup dialog: buttons send key-bit masks through MainActivity, and a text
 * field with plus and minus buttons edits parameter 84 of station 0. Once the views are wired,
 * startUpdates begins a 100 ms loop on a Handler. Each pass refreshes button states and the field
 * from the controller, and the loop reposts itself while the activity's current screen is
 * SCREEN_SETUP. When the screen changes or cancel is pressed, stopAndClose removes the pending
 * callback and dismisses the dialog. The dialog is not cancelable, so the back key does not close
 * it.
 */
package com.dalvevex.visu;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Serves as the click listener for the adjust, plus and minus buttons and as the editor listener
 * for the delay field; the cancel, index and fix pin toggle buttons get their own anonymous
 * listeners.
 */
public class OvalDriveSetupDialog extends Dialog implements TextView.OnEditorActionListener, View.OnClickListener {

    public MainActivity activity;
    public View mainView;
    public DriveController controller;
	/**
	 * Created in startUpdates with the no-argument constructor, so it posts to the Looper of the
	 * thread that built the dialog, and that thread must have one.
	 */
	public Handler handler;

    public Button cancelButton  = null;
    public Button idxLeftButton = null;
    public Button idxRightButton = null;
    public Button fixPinToggleButton = null;
    public Button adjustButton = null;

    public Button fixPinPlusButton = null;
    public Button fixPinMinusButton = null;
    public EditText fixPinDelayEdit = null;

    public OvalDriveSetupDialog(Context context, MainActivity mainActivity, int theme, DriveController controller)
    {
        super(context, theme);

        this.controller = controller;
        this.activity = mainActivity;

        setContentView(R.layout.oval_drive_setup_menue);

        mainView = findViewById(R.id.RelativeLayout_OvalDriveSetupMenue_main);

        cancelButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenue_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAndClose();
            }
        });

        // The left index request sends mask 1 and the right one sends mask 2.
        idxLeftButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenue_idx_left_req);
        idxLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toggleKeyBits(1);
            }
        });

        idxRightButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenue_idx_right_req);
        idxRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toggleKeyBits(2);
            }
        });

        adjustButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenue_AdjustButton);
        adjustButton.setOnClickListener(this);

        fixPinToggleButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenue_FixPinToggle);
        fixPinToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2<<21 is bit 22, value 0x400000.
                activity.toggleKeyBits(2<<21);
            }
        });

        //EditText...
        fixPinDelayEdit = (EditText)findViewById(R.id.EditText_OvalDriveSetupMenueFixPinDelay);
        fixPinDelayEdit.setOnEditorActionListener(this);

        //Plus / Minus
        fixPinPlusButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenueFixPinDelayPlus);
        fixPinPlusButton.setOnClickListener(this);
        fixPinMinusButton = (Button)findViewById(R.id.Button_OvalDriveSetupMenueFixPinDelayMinus);
        fixPinMinusButton.setOnClickListener(this);

        //set initial value...
        fixPinDelayEdit.setText(""+controller.stations[0].parameters[84].getValue());


        startUpdates();

        // Because the back key cannot dismiss the dialog, it closes through stopAndClose, which
        // also stops the update loop.
        setCancelable(false);

        // Keeps the soft keyboard hidden when the dialog opens, even though it contains an
        // EditText.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



    }

    public final void startUpdates() {
        handler = new Handler();
        handler.postDelayed(updateRunnable, 100);
    }

    /**
     * Each run refreshes the controls first. It reposts itself only while the setup screen is
     * current; otherwise it closes the dialog, which ends the loop. If activity is null, the loop
     * stops without closing.
     */
    public final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {

            refreshControls();
            if (activity != null) {
                if (activity.screenManager.getCurrentScreen() == ScreenManager.SCREEN_SETUP)
                {
                    handler.postDelayed(updateRunnable, 100);
                } else {
                    stopAndClose();
                }
            }
        }
    };

    public void stopAndClose() {
        // Removing the callback before dismissing keeps a pending refresh from running, and
        // reposting itself, after the dialog is gone.
        handler.removeCallbacks(updateRunnable);
        this.dismiss();
    }

    /**
     * Enable states are set only when they differ from the wanted state. The fix pin button is
     * enabled when status1 bit 1 is set and E1 bit 1 is clear, and it is drawn pressed while
     * flag16 bit 7 is set.
     */
    public void refreshControls() {

        if ((!controller.hasE1Bit1()) && controller.hasStatus1Bit1()){
            if (!fixPinToggleButton.isEnabled()) {
                fixPinToggleButton.setEnabled(true);
            }
        } else {
            if (fixPinToggleButton.isEnabled()) {
                fixPinToggleButton.setEnabled(false);
            }
        }
        if (controller.hasFlag16Bit7()) {
            fixPinToggleButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        } else {
            fixPinToggleButton.setBackgroundResource(R.drawable.button_rounded);
        }


        // Both index buttons need status1 bit 1 set, status1 bit 4 clear and the drive ready to
        // run.
        if (controller.hasStatus1Bit1() && (!controller.hasStatus1Bit4()) && controller.isReadyToRun()) {
            if (!idxLeftButton.isEnabled()) {
                idxLeftButton.setEnabled(true);
            }
            if (!idxRightButton.isEnabled()) {
                idxRightButton.setEnabled(true);
            }
        } else {
            if (idxLeftButton.isEnabled()) {
                idxLeftButton.setEnabled(false);
            }
            if (idxRightButton.isEnabled()) {
                idxRightButton.setEnabled(false);
            }
        }

        // Skipping the update while the field has focus keeps the 100 ms refresh from overwriting
        // what the user is typing.
        if (! (fixPinDelayEdit.hasFocus() || fixPinDelayEdit.isInEditMode())) {
            fixPinDelayEdit.setText("" + controller.stations[0].parameters[84].getValue());
        }
    }

    @Override
    public void onClick(View v) {
        int val;
        switch (v.getId()) {

            //Reifen verstellen...
            case R.id.Button_OvalDriveSetupMenue_AdjustButton:
                // Sends a pulse of bit 4 (value 16) instead of a toggle.
                activity.pulseKeyBits(1<<4);
                break;

            case R.id.Button_OvalDriveSetupMenue_FixPinToggle:
                activity.toggleKeyBits(2<<21);
                break;

            case R.id.Button_OvalDriveSetupMenue_cancel:
                stopAndClose();
                break;

            case R.id.Button_OvalDriveSetupMenue_idx_left_req:
                activity.toggleKeyBits(1);
                break;

            case R.id.Button_OvalDriveSetupMenue_idx_right_req:
                activity.toggleKeyBits(2);
                break;

            //plus/minus fix pin timeout parameter
            case R.id.Button_OvalDriveSetupMenueFixPinDelayPlus:
            case R.id.Button_OvalDriveSetupMenueFixPinDelayMinus:
                // Empty or non-numeric text counts as 0 before the step; for example, "abc" with
                // minus gives -1, which is then raised to minValue if that is higher.
                val = 0;


                if (!fixPinDelayEdit.getText().toString().equals("")) {
                    try {
                        val = Integer.parseInt(fixPinDelayEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        //no-op
                    }
                }

                if (v.getId() == R.id.Button_OvalDriveSetupMenueFixPinDelayPlus) {
                    val = val + 1;
                } else {
                    val = val - 1;
                }
                // Clamps to the parameter's limits; with maxValue 50, text "50" plus one gives 51,
                // which is written as 50.
                if (val > controller.stations[0].parameters[84].maxValue) {
                    val = (int)controller.stations[0].parameters[84].maxValue;
                } else if (val < controller.stations[0].parameters[84].minValue) {
                    val = (int)controller.stations[0].parameters[84].minValue;
                }

                fixPinDelayEdit.setText(""+val);

                // Parameter 84 is written with station mask 0x01, that is station 0, the same
                // station its value is read from.
                controller.writeParameter((short) 84, 0x01, val, true, false, false, false );
                Log.e("Write OVAL FIX PIN ", "val = "+val);
                break;

            default:
                break;
        }
    }

    /**
     * Acts only on the keyboard Done action for the delay field. Empty text restores the current
     * value without writing, and non-numeric text restores it and returns. A number is clamped to
     * the limits, shown again if it changed, and written to station 0.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int val = 0;


        switch (v.getId()) {

            case R.id.EditText_OvalDriveSetupMenueFixPinDelay:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (fixPinDelayEdit.getText().toString().equals("")) {
                        fixPinDelayEdit.setText(""+controller.stations[0].parameters[84].getValue());
                    } else {
                        try {
                            val = Integer.parseInt(fixPinDelayEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            fixPinDelayEdit.setText(""+controller.stations[0].parameters[84].getValue());
                            return false;
                        }

                        if (val > controller.stations[0].parameters[84].maxValue) {
                            val = (int)controller.stations[0].parameters[84].maxValue;
                            fixPinDelayEdit.setText(""+val);
                        } else if (val < controller.stations[0].parameters[84].minValue) {
                            val = (int)controller.stations[0].parameters[84].minValue;
                            fixPinDelayEdit.setText(""+val);
                        }

                        Log.e("Write OVAL FIX PIN ", "val = "+val);
                        controller.writeParameter((short) 84, 0x01, val, true, false, false, false );
                    }
                }

                break;
            default:
                break;
        }

        // Returns false on every path, so the action is not reported as consumed and the editor's
        // default handling still runs.
        return false;
    }



}
