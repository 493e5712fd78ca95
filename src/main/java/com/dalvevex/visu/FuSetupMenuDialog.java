package com.dalvevex.visu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.ParameterRecord;

import java.util.Locale;

/**
 * Setup dialog that reads and writes drive parameters one request at a time. The text colour of
 * each field is its state: GREEN means the device confirmed it, 0xFFFF8020 means a value was
 * entered but not yet written, and any other colour (RED) means it must be read again.
 */
public class FuSetupMenuDialog extends Dialog {

    public DriveController globals;
    public MainActivity mainActivity;

    /**
     * Raw data of the last POS_CURRENT read. The encoder position writes in fillWriteInfo send
     * this value, not the text shown in the encoder field.
     */
    public long lastPosData = 0;

    public Toast toast;

    public View mainLayout;

    public Button cancelButton = null;
    public Button indexLeftButton = null;
    public Button indexRightButton = null;
    public Button cleanButton = null;
    public Button leftEncoderUsePosButton = null;
    public Button rightEncoderUsePosButton = null;
    public Button cleanEncoderUsePosButton = null;
    public Button fixPinButton = null;
    public Button drivePinButton = null;

    public TextView tableOnPositionText = null;
    public TextView encoderPosPercentText = null;
    public ProgressBar encoderPosProgressBar = null;
    public TextView leftEncPosText = null;
    public TextView rightEncPosText = null;
    public TextView cleanEncPosText = null;

    public EditText maxSpeedWithLoadLeft = null;
    public EditText maxSpeedWithLoadRight = null;
    public EditText maxSpeedWithoutLoadLeft = null;
    public EditText maxSpeedWithoutLoadRight = null;
    public EditText maxSpeedClean = null;

    public EditText accTimeWithLoadLeft = null;
    public EditText accTimeWithLoadRight = null;
    public EditText accTimeWithoutLoadLeft = null;
    public EditText accTimeWithoutLoadRight = null;
    public EditText accTimeClean = null;

    public EditText decTimeWithLoadLeft = null;
    public EditText decTimeWithLoadRight = null;
    public EditText decTimeWithoutLoadLeft = null;
    public EditText decTimeWithoutLoadRight = null;
    public EditText decTimeClean = null;

    public EditText sCurveWithLoadLeft = null;
    public EditText sCurveWithLoadRight = null;
    public EditText sCurveWithoutLoadLeft = null;
    public EditText sCurveWithoutLoadRight = null;
    public EditText sCurveClean = null;

    public EditText pValueWithLoadLeft = null;
    public EditText pValueWithLoadRight = null;
    public EditText pValueWithoutLoadLeft = null;
    public EditText pValueWithoutLoadRight = null;
    public EditText pValueClean = null;

    public InputMethodManager inputMethodManager;

    /**
     * Marks the view RED so the next request reads the value back from the device. With rx false
     * the text is left as is. With rx true it would become "1.0" (data 1 times step 1).
     */
    public final void applyViewValue(View view, boolean rx){
        writeValueToView((EditText)view, null/*output_text*/, null/*toggle_button*/, Color.RED/*color*/, 1/*data*/, 1.0f/*para_step*/, rx/*write_data_to_txt*/);
    }

    /**
     * True when the next tick must send a request even though no new response arrived. It starts
     * true so the first tick sends without waiting.
     */
    public boolean resendPending = true;
    /**
     * Ticks since the last POS_CURRENT response. Reset only in handleSdoData.
     */
    public int posTimeoutCounter;
    /**
     * Ticks since the last request was sent. At 100 ms per tick, 11 ticks (about 1.1 s) with no
     * new response force a resend.
     */
    public int sdoResendCounter;
    /**
     * Counts resend timeouts since startPolling and is never reset on success. Once it reaches 10,
     * the poll runnable is no longer posted.
     */
    public int resendCount = 0;

    public Handler handler;

    /**
     * Resets the request state and schedules the first poll tick after 100 ms. It uses the
     * progress bar and the poll fields, so it must run after the views are looked up.
     */
    public final void startPolling() {
        writeInfo = new ParameterRecord();

        encoderPosProgressBar.setProgress(0);
        encoderPosProgressBar.setMax(100);

        // The no-argument Handler binds to the looper of the calling thread. Callbacks therefore
        // run on the thread that built the dialog, which is what lets them touch views.
        handler = new Handler();
        handler.postDelayed(pollRunnable, 100);

        resendPending = true;
        resendCount = 0;
    }

    /**
     * One poll tick, run every 100 ms. It takes a new response, checks the position and resend
     * timeouts, sends the next request, and refreshes the buttons. It reposts itself only while
     * resendCount is below 10, mainActivity is set and the IPC state is 3.
     */
    public final Runnable pollRunnable = new Runnable() {
        public short sdoService;
        public int sdoIndex;
        public short sdoSubIndex;
        public long sdoData;
        @Override
        public void run() {
            // hasSdoResponse alone is not enough. The response counter must also differ from the
            // one stored when the last request was sent, or the same response would be handled on
            // every tick.
            if(globals.hasSdoResponse() == true)
            {
                sdoService = globals.getVersionMain();
                sdoIndex = globals.getVersionLow();
                sdoSubIndex = globals.getVersionParam();
                sdoData = globals.getVersionCombined();
                if(lastWriteInfoCount != globals.getVersionRaw())
                {
                    // A response with any negative field is ignored.
                    if((sdoService >= 0) && (sdoIndex >= 0) && (sdoSubIndex >= 0) && (sdoData >= 0))
                    {
                        // Only a response for the outstanding request (same index and sub-index)
                        // is applied. A response to an earlier request is dropped, and its field
                        // stays non-green, so it is requested again.
                        if((sdoIndex == writeInfo.intValue) && (sdoSubIndex == writeInfo.secondShort))
                        {
                            // 0x80 is an error for any request. A write ack needs service 0x60 and
                            // a request whose firstShort masked with 0xF2 is 0x22. A read ack
                            // needs service masked with 0xF2 equal to 0x42 and a request of 0x40.
                            // Any other combination changes nothing.
                            if(sdoService == 0x80/*SDO_ERROR*/)
                            {
                                // Logs the four data bytes separately, the top byte first.
                                Log.e("CustomDialogFuSetupMenue", "SDO_ERROR b3: " + ((sdoData >> 24) & 0xff) + "b2: " + ((sdoData >> 16) & 0xff) + "b1: " + ((sdoData >> 8) & 0xff) + "b0: " + (sdoData & 0xff));
                                // RED with no text change makes the field be read back on a later
                                // tick, so the device value replaces the rejected entry.
                                handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/false, Color.RED);
                                showSdoError(sdoData);
                            }
                            else if(
                                    (sdoService == 0x60/*SDO_WRITE*/) &&
                                    ((writeInfo.firstShort & 0xF2) == 0x22/*WRITE*/)
                                    )
                            {
                                Log.e("CustomDialogFuSetupMenue", "SDO_WRITE ACK idx: " + sdoIndex + " sidx " + sdoSubIndex + " data " + sdoData);
                                // A write ack only turns the field GREEN. The text keeps the
                                // entered value and is not rewritten.
                                handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/false, Color.GREEN);
                            }
                            else if(
                                    ((sdoService & 0xF2) == 0x42/*SDO_READ*/) &&
                                    (writeInfo.firstShort == 0x40/*READ*/)
                                    )
                            {
                                Log.e("CustomDialogFuSetupMenue", "SDO_READ ACK idx: " + sdoIndex + " sidx " + sdoSubIndex + " data " + sdoData);
                                // Only a read ack carries a value, so only here is the data
                                // written into the text.
                                handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/true, Color.GREEN);
                            }
                        }
                    }
                }
            }
            // Check if the akt enc pos timed out
            posTimeoutCounter++;
            // More than 30 ticks (about 3 s) without a position turns the position text RED
            // without changing its digits. updateButtonStates then disables the three use-position
            // buttons. POS_CURRENT is only requested once every field is GREEN, so a long run of
            // reads or writes also ends here.
            if(posTimeoutCounter > (3 * 10))
            {
                Log.e("CustomDialogFuSetupMenue", "AKT ENC POS TIMEOUT");
                posTimeoutCounter = 0;
                // Output text only. The edit-text argument is null, so the position TextView gets
                // the colour.
                writeValueToView((EditText)null/*output_edit_text*/, encoderPosPercentText/*output_text*/, null, Color.RED/*color*/, 0/*data*/, 1.0f/*para_step*/, false/*write_data_to_txt*/);
            }

            // Check if the the command has to be resent
            sdoResendCounter++;
            // More than 10 ticks without a new response counts as one resend timeout.
            if(sdoResendCounter > (10))
            {
                Log.e("CustomDialogFuSetupMenue", "SDO resend timeout");
                sdoResendCounter = 0;
                resendPending = true;
                resendCount++;
            }

            // Send the next SDO request
            if((globals.hasSdoResponse() == true && lastWriteInfoCount != globals.getVersionRaw()) || resendPending == true)
            {
                Log.e("CustomDialogFuSetupMenue", "get_fu_sdo_writeinfo");
                // The request is rebuilt from the current field colours, so a resend after a
                // timeout may go to a different field if one changed meanwhile.
                fillWriteInfo(writeInfo);
                globals.sdoRequest.setRequest(writeInfo.firstShort, writeInfo.intValue, writeInfo.secondShort, writeInfo.longValue, writeInfo.thirdShort);
                // Stores the counter the next response must differ from. Any new response triggers
                // the next request, whether it matched or not.
                lastWriteInfoCount = globals.getVersionRaw();
                sdoResendCounter = 0;
                resendPending = false;
            }

            // Runs every tick, so button states follow the device flags and the position colour
            // within about 100 ms.
            updateButtonStates();

            // After 10 resend timeouts the tick is not posted again. The dialog stays open and
            // polling ends until startPolling is called again.
            if(resendCount < 10/*resend timeout*/)
            {
                if(mainActivity != null)
                {
                    // While the IPC state is 3 the tick repeats after 100 ms. Any other state
                    // closes the dialog, which also removes pending ticks.
                    if(mainActivity.device.getState() == 3)
                    {
                        handler.postDelayed(this, 100);
                    }
                    else
                    {
                        closeDialog();
                    }
                }
            }
        }
    };

    public ParameterRecord writeInfo;
    public short lastWriteInfoCount;

    /**
     * Looks up all views, attaches the listeners to the 25 parameter fields and starts polling.
     * The order matters: startPolling touches the progress bar and the first tick touches all
     * fields.
     */
    public FuSetupMenuDialog(Context context, MainActivity ma, final int customdialogtheme, DriveController g) {
        super(context, customdialogtheme);
        globals = g;
        mainActivity = ma;

        setContentView(R.layout.fu_setup_menue);

        mainLayout = findViewById(R.id.RelativeLayout_fu_setup_menue_main);

        cancelButton = findViewById(R.id.Button_fu_setup_menue_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Used by the focus listener to show the keyboard, since the window keeps it hidden by
        // default.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Text colour 0xFFFF8020 marks a value that was entered but not yet written
        View.OnFocusChangeListener focus_change_listener = new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText edittext = (EditText) v;
                // Gaining focus clears the field so a new value can be typed. The colour is kept,
                // so a GREEN field is not requested while it is being edited.
                if(hasFocus) {
                    edittext.setText("");
                    inputMethodManager.showSoftInput(edittext, 0);
                }
                // Losing focus without pressing Done (colour not 0xFFFF8020) marks the field RED,
                // so the cleared text is replaced by a fresh read. A field left at 0xFFFF8020
                // stays pending for a write.
                if(hasFocus == false && edittext.getCurrentTextColor() != 0xFFFF8020){
                    applyViewValue(v, /*rx*/false);
                }
            }
        };

        TextView.OnEditorActionListener editor_action_listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done commits an entry. Other editor actions fall through to the default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    final int id = v.getId();
                    final String text = v.getText().toString();

                    // Empty input writes nothing. The field turns RED and is read back from the
                    // device.
                    if(text.equals("")) {
                        writeValueToView((EditText) v, null/*output_text*/, null/*toggle_button*/, Color.RED/*color*/, 1/*data*/, 1.0f/*para_step*/, /*write_data_to_txt*/false);
                    }
                    else
                    {
                        if(id == R.id.TextView_fu_setup_table_max_speed_with_load_left)
                        {
                            // The typed value is divided by the field's step and truncated to a
                            // long, then shown again as that long times the step, with one
                            // decimal. Example: "50" gives 4000 and shows "50.0". Float.parseFloat
                            // throws NumberFormatException for text that is not a number.
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.0125f)), 0.0125f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_max_speed_with_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.0125f)), 0.0125f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_max_speed_without_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.0125f)), 0.0125f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_max_speed_without_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.0125f)), 0.0125f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_max_speed_clean)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.0125f)), 0.0125f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_acc_time_with_load_left)
                        {
                            // Step 10 truncates to whole tens. Example: "25" gives 2 and shows
                            // "20.0", which is also what fillWriteInfo sends (20 / 10 = 2).
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_acc_time_with_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_acc_time_without_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_acc_time_without_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_acc_time_clean)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_dec_time_with_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_dec_time_with_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_dec_time_without_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_dec_time_without_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_dec_time_clean)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_s_curve_with_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_s_curve_with_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_s_curve_without_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_s_curve_without_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_s_curve_clean)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(10.0f)), 10.0f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_p_value_with_load_left)
                        {
                            // Step 0.01 with one-decimal display. Example: "0.5" gives 50 and
                            // shows "0.5". A second decimal is rounded away in the text that
                            // fillWriteInfo later parses.
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.01f)), 0.01f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_p_value_with_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.01f)), 0.01f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_p_value_without_load_left)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.01f)), 0.01f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_p_value_without_load_right)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.01f)), 0.01f/*para_step*/, /*write_data_to_txt*/true);
                        }
                        else if(id == R.id.TextView_fu_setup_table_p_value_clean)
                        {
                            writeValueToView((EditText) v, null/*output_edit_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(v.getText().toString()))/(0.01f)), 0.01f/*para_step*/, /*write_data_to_txt*/true);
                        }
                    }
                }
                // Returning false leaves the usual Done handling to the TextView.
                return false;
            }
        };

        indexLeftButton = findViewById(R.id.Button_fu_setup_menue_idx_left_req);
        indexLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(1);
            }
        });

        indexRightButton = findViewById(R.id.Button_fu_setup_menue_idx_right_req);
        indexRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(2);
            }
        });

        cleanButton = findViewById(R.id.Button_fu_setup_menue_clean_req);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.pulseKeyBits(32);
            }
        });

        leftEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_left_encoder_use_current_pos);
        leftEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the shown position into the field as pending, with step 0.1. Example:
                // "50.0" gives 500 and shows "50.0". The later write sends lastPosData as it is
                // when the request is built, not this text. The button is only enabled while the
                // position text is GREEN.
                writeValueToView((EditText)null/*output_edit_text*/, leftEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });
        rightEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_right_encoder_use_current_pos);
        rightEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValueToView((EditText)null/*output_edit_text*/, rightEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });

        cleanEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_clean_encoder_use_current_pos);
        cleanEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValueToView((EditText)null/*output_edit_text*/, cleanEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });

        fixPinButton = findViewById(R.id.Button_fu_setup_menue_fix_pin);
        fixPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 4194304 is 1 << 22 and 8388608 (drive pin) is 1 << 23, so each button sends a
                // single bit.
                mainActivity.toggleKeyBits(4194304);
            }
        });

        drivePinButton = findViewById(R.id.Button_fu_setup_menue_drive_pin);
        drivePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(8388608);
            }
        });

        tableOnPositionText = findViewById(R.id.TextView_fu_setup_menue_table_on_position);

        encoderPosPercentText = findViewById(R.id.TextView_fu_setup_menue_encoder_pos_percentage);
        encoderPosProgressBar = findViewById(R.id.ProgressBar_akt_encoder_pos_percentage);
        leftEncPosText = findViewById(R.id.TextView_fu_setup_menue_left_enc_pos);
        rightEncPosText = findViewById(R.id.TextView_fu_setup_menue_right_enc_pos);
        cleanEncPosText = findViewById(R.id.TextView_fu_setup_menue_clean_enc_pos);

        maxSpeedWithLoadLeft = findViewById(R.id.TextView_fu_setup_table_max_speed_with_load_left);
        maxSpeedWithLoadRight = findViewById(R.id.TextView_fu_setup_table_max_speed_with_load_right);
        maxSpeedWithoutLoadLeft = findViewById(R.id.TextView_fu_setup_table_max_speed_without_load_left);
        maxSpeedWithoutLoadRight = findViewById(R.id.TextView_fu_setup_table_max_speed_without_load_right);
        maxSpeedClean = findViewById(R.id.TextView_fu_setup_table_max_speed_clean);

        accTimeWithLoadLeft = findViewById(R.id.TextView_fu_setup_table_acc_time_with_load_left);
        accTimeWithLoadRight = findViewById(R.id.TextView_fu_setup_table_acc_time_with_load_right);
        accTimeWithoutLoadLeft = findViewById(R.id.TextView_fu_setup_table_acc_time_without_load_left);
        accTimeWithoutLoadRight = findViewById(R.id.TextView_fu_setup_table_acc_time_without_load_right);
        accTimeClean = findViewById(R.id.TextView_fu_setup_table_acc_time_clean);

        decTimeWithLoadLeft = findViewById(R.id.TextView_fu_setup_table_dec_time_with_load_left);
        decTimeWithLoadRight = findViewById(R.id.TextView_fu_setup_table_dec_time_with_load_right);
        decTimeWithoutLoadLeft = findViewById(R.id.TextView_fu_setup_table_dec_time_without_load_left);
        decTimeWithoutLoadRight = findViewById(R.id.TextView_fu_setup_table_dec_time_without_load_right);
        decTimeClean = findViewById(R.id.TextView_fu_setup_table_dec_time_clean);

        sCurveWithLoadLeft = findViewById(R.id.TextView_fu_setup_table_s_curve_with_load_left);
        sCurveWithLoadRight = findViewById(R.id.TextView_fu_setup_table_s_curve_with_load_right);
        sCurveWithoutLoadLeft = findViewById(R.id.TextView_fu_setup_table_s_curve_without_load_left);
        sCurveWithoutLoadRight = findViewById(R.id.TextView_fu_setup_table_s_curve_without_load_right);
        sCurveClean = findViewById(R.id.TextView_fu_setup_table_s_curve_clean);

        pValueWithLoadLeft = findViewById(R.id.TextView_fu_setup_table_p_value_with_load_left);
        pValueWithLoadRight = findViewById(R.id.TextView_fu_setup_table_p_value_with_load_right);
        pValueWithoutLoadLeft = findViewById(R.id.TextView_fu_setup_table_p_value_without_load_left);
        pValueWithoutLoadRight = findViewById(R.id.TextView_fu_setup_table_p_value_without_load_right);
        pValueClean = findViewById(R.id.TextView_fu_setup_table_p_value_clean);

        maxSpeedWithLoadLeft.setOnFocusChangeListener(focus_change_listener);
        maxSpeedWithLoadRight.setOnFocusChangeListener(focus_change_listener);
        maxSpeedWithoutLoadLeft.setOnFocusChangeListener(focus_change_listener);
        maxSpeedWithoutLoadRight.setOnFocusChangeListener(focus_change_listener);
        maxSpeedClean.setOnFocusChangeListener(focus_change_listener);

        accTimeWithLoadLeft.setOnFocusChangeListener(focus_change_listener);
        accTimeWithLoadRight.setOnFocusChangeListener(focus_change_listener);
        accTimeWithoutLoadLeft.setOnFocusChangeListener(focus_change_listener);
        accTimeWithoutLoadRight.setOnFocusChangeListener(focus_change_listener);
        accTimeClean.setOnFocusChangeListener(focus_change_listener);

        decTimeWithLoadLeft.setOnFocusChangeListener(focus_change_listener);
        decTimeWithLoadRight.setOnFocusChangeListener(focus_change_listener);
        decTimeWithoutLoadLeft.setOnFocusChangeListener(focus_change_listener);
        decTimeWithoutLoadRight.setOnFocusChangeListener(focus_change_listener);
        decTimeClean.setOnFocusChangeListener(focus_change_listener);

        sCurveWithLoadLeft.setOnFocusChangeListener(focus_change_listener);
        sCurveWithLoadRight.setOnFocusChangeListener(focus_change_listener);
        sCurveWithoutLoadLeft.setOnFocusChangeListener(focus_change_listener);
        sCurveWithoutLoadRight.setOnFocusChangeListener(focus_change_listener);
        sCurveClean.setOnFocusChangeListener(focus_change_listener);

        pValueWithLoadLeft.setOnFocusChangeListener(focus_change_listener);
        pValueWithLoadRight.setOnFocusChangeListener(focus_change_listener);
        pValueWithoutLoadLeft.setOnFocusChangeListener(focus_change_listener);
        pValueWithoutLoadRight.setOnFocusChangeListener(focus_change_listener);
        pValueClean.setOnFocusChangeListener(focus_change_listener);

        maxSpeedWithLoadLeft.setOnEditorActionListener(editor_action_listener);
        maxSpeedWithLoadRight.setOnEditorActionListener(editor_action_listener);
        maxSpeedWithoutLoadLeft.setOnEditorActionListener(editor_action_listener);
        maxSpeedWithoutLoadRight.setOnEditorActionListener(editor_action_listener);
        maxSpeedClean.setOnEditorActionListener(editor_action_listener);

        accTimeWithLoadLeft.setOnEditorActionListener(editor_action_listener);
        accTimeWithLoadRight.setOnEditorActionListener(editor_action_listener);
        accTimeWithoutLoadLeft.setOnEditorActionListener(editor_action_listener);
        accTimeWithoutLoadRight.setOnEditorActionListener(editor_action_listener);
        accTimeClean.setOnEditorActionListener(editor_action_listener);

        decTimeWithLoadLeft.setOnEditorActionListener(editor_action_listener);
        decTimeWithLoadRight.setOnEditorActionListener(editor_action_listener);
        decTimeWithoutLoadLeft.setOnEditorActionListener(editor_action_listener);
        decTimeWithoutLoadRight.setOnEditorActionListener(editor_action_listener);
        decTimeClean.setOnEditorActionListener(editor_action_listener);

        sCurveWithLoadLeft.setOnEditorActionListener(editor_action_listener);
        sCurveWithLoadRight.setOnEditorActionListener(editor_action_listener);
        sCurveWithoutLoadLeft.setOnEditorActionListener(editor_action_listener);
        sCurveWithoutLoadRight.setOnEditorActionListener(editor_action_listener);
        sCurveClean.setOnEditorActionListener(editor_action_listener);

        pValueWithLoadLeft.setOnEditorActionListener(editor_action_listener);
        pValueWithLoadRight.setOnEditorActionListener(editor_action_listener);
        pValueWithoutLoadLeft.setOnEditorActionListener(editor_action_listener);
        pValueWithoutLoadRight.setOnEditorActionListener(editor_action_listener);
        pValueClean.setOnEditorActionListener(editor_action_listener);

        Log.d("CustomDialogFuSetupMenue", "constructor");
        // Must follow the view lookups, since the first tick reads every field's colour.
        startPolling();
        // Back and outside taps do not dismiss, so closing always goes through closeDialog, which
        // stops polling and clears globals.flagX.
        setCancelable(false);
        // Keeps the keyboard hidden when the dialog opens. The focus listener shows it when a
        // field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Removes pending ticks before dismissing, so no tick touches the views afterwards. It also
     * clears globals.flagX.
     */
    public void closeDialog() {
        handler.removeCallbacks(pollRunnable);
        globals.flagX = false;
        // Called from the cancel button and from a tick when the IPC state is not 3.
        this.dismiss();
    }

    /**
     * Sets colour and, if write_data_to_txt is set, the text data * para_step with one decimal.
     * Only the first non-null target is used: toggle_button, then output_edit_text, then
     * output_text. A toggle button only gets the colour.
     */
    public void writeValueToView(EditText output_edit_text, TextView output_text, Button toggle_button, int color, long data, float para_step, boolean write_data_to_txt)
    {
        // Treat a zero step as 1
        if(para_step == 0.0f || para_step == -0.0f)
        {
            para_step = 1.0f;
        }

        // A non-null toggle_button takes priority and the other two targets are ignored.
        if (toggle_button != null)
        {
            toggle_button.setTextColor(color);
        }
        else if(output_edit_text != null)
        {
            output_edit_text.setTextColor(color);
            if (write_data_to_txt) {
                // Locale.US fixes the decimal point as '.'. Float.parseFloat later reads this text
                // back, and a comma from another locale would not parse.
                output_edit_text.setText(String.format(Locale.US, "%.1f", ((float) data) * para_step));
            }
        }
        else if(output_text != null)
        {
            output_text.setTextColor(color);
            if (write_data_to_txt) {
                output_text.setText(String.format(Locale.US, "%.1f", ((float) data) * para_step));
            }
        }
    }

    /**
     * Splits the error data into class (byte 3), code (byte 2) and additional code (low 16 bits),
     * and shows a toast for known combinations. Example: 0x06010010 gives class 6, code 1,
     * additional 0x10, which selects Invalid_Password.
     */
    public void showSdoError(long sdo_data_byte)
    {
        String error_message = null;
        // Byte 2 is both error_code and the high byte of the 16-bit additional_code, so additional
        // values such as 0x10 and 0x41 only match when the data carries them in the low 16 bits.
        short error_class = (short)((sdo_data_byte >> 24) & 0xFF);
        short error_code = (short)((sdo_data_byte >> 16) & 0xFF);
        int additional_code = (int)(sdo_data_byte & 0xFFFF);

        switch(error_class)
        {
            case 6:
                switch(error_code)
                {
                    case 1:
                        switch(additional_code)
                        {
                            case 0:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Parameter_Access)); break;
                            case 0x10:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Password)); break;
                            case 0x11:error_message = new String(mainActivity.getResources().getString(R.string.Operation_not_possible)); break;
                        }
                        break;
                    case 4:
                        switch(additional_code)
                        {
                            case 0:error_message = new String(mainActivity.getResources().getString(R.string.Parameter_Address_does_not_exist)); break;
                            case 0x41:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_PD_Assignment)); break;
                        }
                    break;
                    case 6:
                        switch(additional_code)
                        {
                            case 0:error_message = new String(mainActivity.getResources().getString(R.string.Communication_between_Operator_and_Inverter_disturbed)); break;
                        }
                        break;
                    case 7:
                        switch(additional_code)
                        {
                            case 0x10:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Data_Length)); break;
                        }
                        break;
                    case 9:
                        switch(additional_code)
                        {
                            case 0x11:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Sub_Index)); break;
                            case 0x12:error_message = new String(mainActivity.getResources().getString(R.string.Language_Key_Not_Valid)); break;
                            case 0x30:error_message = new String(mainActivity.getResources().getString(R.string.The_value_writen_is_out_of_range)); break;
                        }
                        break;
                }
                break;
            case 8:
                switch(error_code)
                {
                    case 0:
                        switch(additional_code)
                        {
                            case 0x22:error_message = new String(mainActivity.getResources().getString(R.string.Frequency_Inverter_Busy)); break;
                        }
                        break;
                }
                break;
        }

        // Unknown combinations show no toast. The error bytes are still logged by the poll tick.
        if(error_message != null) {
            toast = Toast.makeText(mainActivity, error_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Syncs enabled states, pressed backgrounds and the on-position colour with the device flags.
     * It runs on every tick. Checking the current state first avoids repeated setEnabled and
     * setTextColor calls, while backgrounds are set on every call.
     */
    public void updateButtonStates()
    {
        // The use-position buttons are enabled only while the position text is GREEN, meaning the
        // last position read is under about 3 s old.
        if(encoderPosPercentText.getCurrentTextColor() == Color.GREEN)
        {
            if(!leftEncoderUsePosButton.isEnabled())
            {
                leftEncoderUsePosButton.setEnabled(true);
            }
            if(!rightEncoderUsePosButton.isEnabled())
            {
                rightEncoderUsePosButton.setEnabled(true);
            }
            if(!cleanEncoderUsePosButton.isEnabled())
            {
                cleanEncoderUsePosButton.setEnabled(true);
            }
        }
        else
        {
            if(leftEncoderUsePosButton.isEnabled())
            {
                leftEncoderUsePosButton.setEnabled(false);
            }
            if(rightEncoderUsePosButton.isEnabled())
            {
                rightEncoderUsePosButton.setEnabled(false);
            }
            if(cleanEncoderUsePosButton.isEnabled())
            {
                cleanEncoderUsePosButton.setEnabled(false);
            }
        }

        // With globals.hasE1Bit1 set, both pin buttons are disabled.
        if(globals.hasE1Bit1() == true)
        {
            if(fixPinButton.isEnabled())
            {
                fixPinButton.setEnabled(false);
            }

            if(drivePinButton.isEnabled())
            {
                drivePinButton.setEnabled(false);
            }
        }
        else
        {
            if(!fixPinButton.isEnabled())
            {
                fixPinButton.setEnabled(true);
            }

            if(!drivePinButton.isEnabled())
            {
                drivePinButton.setEnabled(true);
            }
        }

        if(globals.hasFlag16Bit4() == true)
        {
            if(tableOnPositionText.getCurrentTextColor() != Color.GREEN)
            {
                tableOnPositionText.setTextColor(Color.GREEN);
            }
        }
        else
        {
            if(tableOnPositionText.getCurrentTextColor() != Color.RED)
            {
                tableOnPositionText.setTextColor(Color.RED);
            }
        }

        // Index requests are allowed only when hasStatus1Bit4 is clear and isReadyToRun is true.
        // The same Status1Bit4 flag shows the clean button as pressed below.
        if((globals.hasStatus1Bit4() == false) && (globals.isReadyToRun()))
        {
            if(!indexLeftButton.isEnabled())
            {
                indexLeftButton.setEnabled(true);
            }
            if(!indexRightButton.isEnabled())
            {
                indexRightButton.setEnabled(true);
            }
        }
        else
        {
            if(indexLeftButton.isEnabled())
            {
                indexLeftButton.setEnabled(false);
            }
            if(indexRightButton.isEnabled())
            {
                indexRightButton.setEnabled(false);
            }
        }

        // Background shows the pressed state from the device flags, not from the last tap.
        if(globals.hasFlag16Bit7() == true)
        {
            fixPinButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        }
        else
        {
            fixPinButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if(globals.hasFlag16Bit8() == true)
        {
            drivePinButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        }
        else
        {
            drivePinButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if(globals.hasStatus1Bit4() == true)
        {
            cleanButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        }
        else
        {
            cleanButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if(globals.isReadyAlt() == true)
        {
            if(cleanButton.isEnabled() == false)
            {
                cleanButton.setEnabled(true);
            }
        }
        else
        {
            if(cleanButton.isEnabled() == true)
            {
                cleanButton.setEnabled(false);
            }
        }
    }

    /**
     * Puts a confirmed or rejected value into the field chosen by index and sub-index, with that
     * field's step. read_ack decides whether the text is rewritten. The colour is always applied.
     */
    public void handleSdoData(int index, short sub_index, long data, boolean read_ack, int color)
    {
        switch(index)
        {
            case 0x221C:/*POS_CURRENT*/
                // Position data is in tenths. Example: 456 shows "45.6" and sets the bar to 45 of
                // 100 (the cast truncates). This also resets the position timeout.
                writeValueToView(null/*output_edit_text*/, encoderPosPercentText, null, color, data, 0.1f, read_ack);
                lastPosData = data;
                posTimeoutCounter = 0;
                encoderPosProgressBar.setProgress((int)(0.1f * (float)data));
                break;
            case 0x230A:/*OUTPUT_SPEED*/
                // Sub-indexes are tested as masks in this order, so only the exact values used in
                // fillWriteInfo (0x20, 0x4, 0x8, 0x10, 0x42) map one to one. Example: 0x42 matches
                // none of the first four masks and so reaches the last. A new sub-index must not
                // contain an earlier mask.
                if((sub_index & 0x20) == 0x20)
                {
                    writeValueToView(maxSpeedWithLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.0125f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x4) == 0x4)
                {
                    writeValueToView(maxSpeedWithLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.0125f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x8) == 0x8)
                {
                    writeValueToView(maxSpeedWithoutLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.0125f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x10) == 0x10)
                {
                    writeValueToView(maxSpeedWithoutLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.0125f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x42) == 0x42)
                {
                    writeValueToView(maxSpeedClean/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.0125f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            case 0x231C:/*OUTPUT_ACC*/
                if((sub_index & 0x20) == 0x20)
                {
                    writeValueToView(accTimeWithLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x4) == 0x4)
                {
                    writeValueToView(accTimeWithLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x8) == 0x8)
                {
                    writeValueToView(accTimeWithoutLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x10) == 0x10)
                {
                    writeValueToView(accTimeWithoutLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x42) == 0x42)
                {
                    writeValueToView(accTimeClean/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            case 0x231E:/*OUTPUT_DEC*/
                if((sub_index & 0x20) == 0x20)
                {
                    writeValueToView(decTimeWithLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x4) == 0x4)
                {
                    writeValueToView(decTimeWithLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x8) == 0x8)
                {
                    writeValueToView(decTimeWithoutLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x10) == 0x10)
                {
                    writeValueToView(decTimeWithoutLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x42) == 0x42)
                {
                    writeValueToView(decTimeClean/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            case 0x2320:/*OUTPUT_CRV*/
                if((sub_index & 0x20) == 0x20)
                {
                    writeValueToView(sCurveWithLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x4) == 0x4)
                {
                    writeValueToView(sCurveWithLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x8) == 0x8)
                {
                    writeValueToView(sCurveWithoutLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x10) == 0x10)
                {
                    writeValueToView(sCurveWithoutLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x42) == 0x42)
                {
                    writeValueToView(sCurveClean/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 10.0f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            case 0x2701:/*ENCODER_POS*/
                // Encoder sub-indexes 0xE, 0xB0 and 0x40 share no bits, so the order of these
                // tests does not change which field is chosen for them.
                if((sub_index & 0xE) == 0xE)
                {
                    writeValueToView(null/*output_edit_text*/, leftEncPosText/*output_text*/, null/*toggle_button*/, color, data, 0.1f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0xB0) == 0xB0)
                {
                    writeValueToView(null/*output_edit_text*/, rightEncPosText/*output_text*/, null/*toggle_button*/, color, data, 0.1f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x40) == 0x40)
                {
                    writeValueToView(null/*output_edit_text*/, cleanEncPosText/*output_text*/, null/*toggle_button*/, color, data, 0.1f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            case 0x2704:/*P-Value*/
                if((sub_index & 0x20) == 0x20)
                {
                    writeValueToView(pValueWithLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.01f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x4) == 0x4)
                {
                    writeValueToView(pValueWithLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.01f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x8) == 0x8)
                {
                    writeValueToView(pValueWithoutLoadLeft/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.01f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x10) == 0x10)
                {
                    writeValueToView(pValueWithoutLoadRight/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.01f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else if((sub_index & 0x42) == 0x42)
                {
                    writeValueToView(pValueClean/*output_edit_text*/, null/*output_text*/, null/*toggle_button*/, color, data, 0.01f/*para_step*/, read_ack/*write_data_to_txt*/);
                }
                else
                {
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            default:
                Log.e("CustomDialogFuSetupMenue", "UNKNOWN INDEX VALUE:"+index);
                break;
        }
    }

    /**
     * Fills fwi with the request for the first field in fixed order that is not GREEN: encoder
     * positions, then max speed, acc, dec, s-curve and p-value, each left-with-load,
     * right-with-load, left-without-load, right-without-load, clean. A 0x22 write with 4 as the
     * last argument is sent for 0xFFFF8020, and a 0x40 read with 0 otherwise. When all fields are
     * GREEN it reads POS_CURRENT.
     */
    public void fillWriteInfo(ParameterRecord fwi)
    {
        // A field stays first in line until a matching ack turns it GREEN. An error turns it RED,
        // and it is read next.
        if(leftEncPosText.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2701;/*ENCODER_POS*/
            fwi.secondShort = 0xE;
            if(leftEncPosText.getCurrentTextColor() == 0xFFFF8020)
            {
                // The write takes the latest raw position, not the number shown in the field.
                fwi.longValue = (lastPosData);
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                // A read sends no data.
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(rightEncPosText.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2701;/*ENCODER_POS*/
            fwi.secondShort = 0xB0;
            if(rightEncPosText.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (lastPosData);
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(cleanEncPosText.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2701;/*ENCODER_POS*/
            fwi.secondShort = 0x40;
            if(cleanEncPosText.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (lastPosData);
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(maxSpeedWithLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x230A;/*OUTPUT_SPEED*/
            fwi.secondShort = 0x20;
            if(maxSpeedWithLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                // The value is parsed again from the one-decimal text, not from the long computed
                // on Done. Float.parseFloat needs the '.' from the Locale.US formatting.
                fwi.longValue = (long) ((Float.parseFloat(maxSpeedWithLoadLeft.getText().toString()))/(0.0125f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(maxSpeedWithLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x230A;/*OUTPUT_SPEED*/
            fwi.secondShort = 0x4;
            if(maxSpeedWithLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(maxSpeedWithLoadRight.getText().toString()))/(0.0125f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(maxSpeedWithoutLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x230A;/*OUTPUT_SPEED*/
            fwi.secondShort = 0x8;
            if(maxSpeedWithoutLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(maxSpeedWithoutLoadLeft.getText().toString()))/(0.0125f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(maxSpeedWithoutLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x230A;/*OUTPUT_SPEED*/
            fwi.secondShort = 0x10;
            if(maxSpeedWithoutLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(maxSpeedWithoutLoadRight.getText().toString()))/(0.0125f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(maxSpeedClean.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x230A;/*OUTPUT_SPEED*/
            fwi.secondShort = 0x42;
            if(maxSpeedClean.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(maxSpeedClean.getText().toString()))/(0.0125f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(accTimeWithLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231C;/*OUTPUT_ACC*/
            fwi.secondShort = 0x20;
            if(accTimeWithLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                // Step 10. Example: text "20.0" sends 2.
                fwi.longValue = (long) ((Float.parseFloat(accTimeWithLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(accTimeWithLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231C;/*OUTPUT_ACC*/
            fwi.secondShort = 0x4;
            if(accTimeWithLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(accTimeWithLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(accTimeWithoutLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231C;/*OUTPUT_ACC*/
            fwi.secondShort = 0x8;
            if(accTimeWithoutLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(accTimeWithoutLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(accTimeWithoutLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231C;/*OUTPUT_ACC*/
            fwi.secondShort = 0x10;
            if(accTimeWithoutLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(accTimeWithoutLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(accTimeClean.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231C;/*OUTPUT_ACC*/
            fwi.secondShort = 0x42;
            if(accTimeClean.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(accTimeClean.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(decTimeWithLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231E;/*OUTPUT_DEC*/
            fwi.secondShort = 0x20;
            if(decTimeWithLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(decTimeWithLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(decTimeWithLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231E;/*OUTPUT_DEC*/
            fwi.secondShort = 0x4;
            if(decTimeWithLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(decTimeWithLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(decTimeWithoutLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231E;/*OUTPUT_DEC*/
            fwi.secondShort = 0x8;
            if(decTimeWithoutLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(decTimeWithoutLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(decTimeWithoutLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231E;/*OUTPUT_DEC*/
            fwi.secondShort = 0x10;
            if(decTimeWithoutLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(decTimeWithoutLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(decTimeClean.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x231E;/*OUTPUT_DEC*/
            fwi.secondShort = 0x42;
            if(decTimeClean.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(decTimeClean.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(sCurveWithLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2320;/*OUTPUT_CRV*/
            fwi.secondShort = 0x20;
            if(sCurveWithLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(sCurveWithLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(sCurveWithLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2320;/*OUTPUT_CRV*/
            fwi.secondShort = 0x4;
            if(sCurveWithLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(sCurveWithLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(sCurveWithoutLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2320;/*OUTPUT_CRV*/
            fwi.secondShort = 0x8;
            if(sCurveWithoutLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(sCurveWithoutLoadLeft.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(sCurveWithoutLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2320;/*OUTPUT_CRV*/
            fwi.secondShort = 0x10;
            if(sCurveWithoutLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(sCurveWithoutLoadRight.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(sCurveClean.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2320;/*OUTPUT_CRV*/
            fwi.secondShort = 0x42;
            if(sCurveClean.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(sCurveClean.getText().toString()))/(10.0f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(pValueWithLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2704;/*P-Value*/
            fwi.secondShort = 0x20;
            if(pValueWithLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(pValueWithLoadLeft.getText().toString()))/(0.01f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(pValueWithLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2704;/*P-Value*/
            fwi.secondShort = 0x4;
            if(pValueWithLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(pValueWithLoadRight.getText().toString()))/(0.01f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(pValueWithoutLoadLeft.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2704;/*P-Value*/
            fwi.secondShort = 0x8;
            if(pValueWithoutLoadLeft.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(pValueWithoutLoadLeft.getText().toString()))/(0.01f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }

        else if(pValueWithoutLoadRight.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2704;/*P-Value*/
            fwi.secondShort = 0x10;
            if(pValueWithoutLoadRight.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(pValueWithoutLoadRight.getText().toString()))/(0.01f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else if(pValueClean.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2704;/*P-Value*/
            fwi.secondShort = 0x42;
            if(pValueClean.getCurrentTextColor() == 0xFFFF8020)
            {
                fwi.longValue = (long) ((Float.parseFloat(pValueClean.getText().toString()))/(0.01f));
                fwi.firstShort = 0x22;/*WRITE*/
                fwi.thirdShort = 4;
            }
            else
            {
                fwi.longValue = (0);
                fwi.firstShort = 0x40;/*READ*/
                fwi.thirdShort = 0;
            }
        }
        else
        {
            // Reached only when every field is GREEN. Reading the position on every tick keeps the
            // position text GREEN and the timeout at zero.
            fwi.intValue = 0x221C;/*POS_CURRENT*/
            fwi.secondShort = 0x0;
            fwi.longValue = (0);
            fwi.firstShort = 0x40;/*READ*/
            fwi.thirdShort = 0;
        }
    }
}
