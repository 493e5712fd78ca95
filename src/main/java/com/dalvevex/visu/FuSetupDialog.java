/*
 * Runs a setup dialog that keeps a set of drive parameters in step with on-screen fields through a
 * request-and-reply loop, and sends other settings and key bits to the drive directly. A Handler
 * tick every 100 ms reads the drive's latest reply and routes a matching one through applySdoReply
 * into its field. fillWriteInfo then picks the next request from field colours: green means
 * confirmed, orange a typed value waiting to be written, and any other colour a value to read
 * back. Focus and editor listeners turn user entries into orange fields, while integer settings
 * and button presses go straight to writeParameter, pulseKeyBits or toggleKeyBits. Each tick also
 * refreshes button states from drive status. Polling starts in the constructor and stops in
 * closeDialog, which the tick calls itself once the setup screen is no longer current.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.ParameterRecord;
import app.util.NumberParser;

/**
 * One instance serves as click, editor and focus listener for all its views and tells them apart
 * by view id.
 */
public class FuSetupDialog extends Dialog implements EditText.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Supplies the resources for error toasts, the current-screen check that keeps polling alive,
     * and the key-bit calls made by several buttons.
     */
    private MainActivity mainActivity;

    public View rootView;
    public InputMethodManager inputMethodManager;
    public Toast toast;
    /**
     * Its reply fields are read each tick, its request slot carries the next request, and its
     * parameters and status bits decide button states and integer field values.
     */
    private DriveController drive;

    public Button cancelButton = null;
    public Button adjReqButton = null;
    public Button refReqButton = null;
    public Button idxLeftReqButton = null;
    public Button idxRightReqButton = null;
    public Button cleanReqButton = null;
    public Button idxLeftInfiniteButton = null;
    public Button idxRightInfiniteButton = null;
    public Button fixPinToggleButton = null;
    public Button determineIncButton = null;
    /**
     * These three integer fields are set green in the constructor and never appear in
     * fillWriteInfo, so the request loop leaves them alone; they are filled from drive text and
     * written through writeParameter.
     */
    public EditText indexSpeedEdit = null;
    public EditText incPerIndexEdit = null;
    public EditText incForCleanEdit = null;
    /**
     * Position and both encoder fields are only ever read: fillWriteInfo never builds a write for
     * them, and a reply for one recolours the others so they are read again.
     */
    public EditText actualPositionEdit = null;
    public EditText enc1Edit = null;
    public EditText enc2Edit = null;
    public EditText targetWindowEdit = null;
    /**
     * Ramp values are shown as the drive value times 10. The Cw variants get no listeners and
     * change only by mirroring from their base field and by replies.
     */
    public EditText startRampEdit = null;
    public EditText startRampSCurveEdit = null;
    public EditText stopRampEdit = null;
    public EditText stopRampSCurveEdit = null;
    public EditText startRampCwEdit = null;
    public EditText startRampSCurveCwEdit = null;
    public EditText stopRampCwEdit = null;
    public EditText stopRampSCurveCwEdit = null;
    public EditText emergencyTorqueEdit = null;
    public Button fixPinDelayPlusButton = null;
    public Button fixPinDelayMinusButton = null;
    public EditText fixPinDelayEdit = null;
    /**
     * Drive sequence captured when the last request went out. When drive.getSdoReplyCounter() differs
     * from it, a new reply has arrived since then.
     */
    public short lastSentSequence;

    /**
     * The request sent most recently. A reply counts only when its index and sub-index equal this
     * record's intValue and secondShort, and firstShort tells a write (0x22 after masking) from a
     * read (0x40).
     */
    public ParameterRecord writeInfo;
    /**
     * Ticks since the last request went out; a request is treated as lost once this passes 10.
     */
    public int resendCounter;
    /**
     * Forces a request on the next tick whether or not a reply came; set at start and on timeout.
     */
    public boolean updatePending = true;

    /**
     * Counts lost requests since startPolling reset it.
     */
    public int timeoutCount = 0;

    /**
     * new Handler() binds to the looper of the creating thread, so every tick runs on the thread
     * that called startPolling.
     */
    private Handler handler;


    /**
     * One polling tick: handle a new reply, check for a lost request, send the next request if
     * due, refresh buttons, then reschedule itself or close the dialog.
     */
    private final Runnable pollRunnable = new Runnable() {


        // Copies of the drive's current reply, kept as fields of this runnable.
        public short replyCommand;
        public int replyIndex;
        public short replySubIndex;
        public long replyData;

        @Override
        public void run() {

            // Without a reply there is nothing to match, but the tick still goes on to the timeout
            // and send steps.
            if (drive.hasSdoResponse()) {


                replyCommand = drive.getSdoReplyCommand();
                replyIndex = drive.getSdoReplyIndex();
                replySubIndex = drive.getSdoReplySubIndex();
                replyData = drive.getSdoReplyData();


                // Only a reply newer than the last request is handled; without this check the same
                // reply would be applied again on every tick.
                if(lastSentSequence != drive.getSdoReplyCounter()){



                        // A negative value in any of the four reply parts means the reply is
                        // ignored.
                        if (replyCommand >= 0 && replyIndex >= 0 && replySubIndex >= 0 && replyData >= 0) {

                            // Replies for any parameter other than the one last requested are
                            // dropped, so a late reply to an earlier request cannot colour the
                            // wrong field.
                            if (replyIndex == writeInfo.intValue && replySubIndex == writeInfo.secondShort) {

                                // Command 128 is an error reply. The field turns red without new
                                // text, which makes fillWriteInfo read that parameter back on a
                                // later tick, and showSdoError may add a toast for the code in
                                // replyData.
                                if (replyCommand == 128) {
                                    // Logs the four data bytes from high to low; 0x06090030 logs
                                    // b3 6, b2 9, b1 0 and b0 48.
                                    Log.e("CustDiaFuSetupMenue", "SDO_ERROR b3: " + ((replyData >> 24) & 0xff) + "b2: " + ((replyData >> 16) & 0xff) + "b1: " + ((replyData >> 8) & 0xff) + "b0: " + ((replyData >> 0) & 0xff));
                                    applySdoReply(replyIndex, replySubIndex, replyData, false, 0xFFFF0000);
                                    showSdoError(replyData);


                                } else if (replyCommand == 0x60 && (writeInfo.firstShort & 0xf2) == 0x22) {
                                    // Reached for reply command 0x60 when the request was a write:
                                    // firstShort 34 (0x22) masked with 0xf2 stays 0x22. The field
                                    // turns green and keeps its text, so the next request moves on
                                    // to the next unconfirmed field.
                                    Log.e("CustDiaFuSetupMenue", "SDO_WRITE ACK idx: " + replyIndex + " sidx " + replySubIndex + " data " + replyData);
                                    applySdoReply(replyIndex, replySubIndex, replyData, false, 0xFF00FF00);
                                } else if ((replyCommand & 0xf2) == 0x42 && writeInfo.firstShort == 0x40) {
                                    // Reached when the request was a read (firstShort 0x40) and
                                    // the reply command masked with 0xf2 is 0x42; 0x4B & 0xf2
                                    // gives 0x42. Only here is read_ack true, so the value is
                                    // written into the field as well as turning it green.
                                    Log.e("CustDiaFuSetupMenue", "SDO_READ ACK idx: " + replyIndex + " sidx " + replySubIndex + " data " + replyData);
                                    applySdoReply(replyIndex, replySubIndex, replyData, true, 0xFF00FF00);
                                }


                            }

                        }

                }

            }



            // resendCounter rises once per tick and is zeroed whenever a request goes out, so the
            // timeout fires on the eleventh tick without a send, about 1.1 s at 100 ms per tick.
            if (++resendCounter > 10) {
                Log.e("CustDiaFuSetupMenue","SDO resend timeout");

                resendCounter = 0;
                // Setting updatePending makes the send step below fire in this same tick, with
                // whatever request fillWriteInfo now chooses.
                updatePending = true;
                timeoutCount++;

            }


            // A request goes out after each new reply, matched or not, or when forced, so requests
            // follow replies instead of going out on every tick.
            if ((drive.hasSdoResponse() && lastSentSequence != drive.getSdoReplyCounter())
                    || updatePending) {

                // fillWriteInfo overwrites writeInfo only when some field is not green; when all
                // are green no branch matches and the previous request is sent again.
                fillWriteInfo(writeInfo);
                drive.sdoRequest.setRequest(writeInfo.firstShort, writeInfo.intValue, writeInfo.secondShort, writeInfo.longValue, writeInfo.thirdShort);
                // Capturing the counter right after setRequest lets the next tick tell a fresh
                // reply from the one already handled.
                lastSentSequence = drive.getSdoReplyCounter();
                resendCounter = 0;
                updatePending = false;
            }


            // Buttons and integer fields are refreshed on every tick, whether or not a request was
            // sent.
            updateButtonStates();


            // With no activity set, the tick neither reschedules nor closes, so polling simply
            // ends.
            if (mainActivity != null) {

                // The loop keeps running only while the setup screen is current; leaving it closes
                // the dialog, which also removes any pending tick.
                if (mainActivity.screenManager.getCurrentScreen() == ScreenManager.SCREEN_SETUP) {
                    // 100 ms
                    handler.postDelayed(pollRunnable, 100);
                } else {
                    closeDialog();
                }

            }
        }
    };


    /**
     * Turns a field red so fillWriteInfo reads its parameter back and the read reply refills the
     * text and turns it green. onFocusChange calls this with set_values false, so the text stays
     * as it is.
     */
    public final void refreshField(View view, boolean set_values) {

        updateField((EditText) view, null, null, 0xffFF0000, 1, 1, set_values);
    }

    //------------------------------------------------------------------------------
    // Construktor
    //------------------------------------------------------------------------------

    public FuSetupDialog(Context context, MainActivity activity, int customdialogtheme, DriveController controller) {

        super(context, customdialogtheme);


        drive = controller;
        mainActivity = activity;


        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.fu_setup_menue_oval2);

        rootView = findViewById(R.id.RelativeLayout_fu_setup_menue_oval2_main);

        cancelButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_cancel);
        cancelButton.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);



        idxLeftReqButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_idx_left_req);
        idxRightReqButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_idx_right_req);
        cleanReqButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_clean_req);
        idxLeftInfiniteButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_idx_left_infinite);
        idxRightInfiniteButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_idx_right_infinite);
        fixPinToggleButton = (Button) findViewById(R.id.Button_Oval2DriveSetupMenue_FixPinToggle);
        // The fix-pin and both infinite buttons start disabled; updateButtonStates enables them on
        // a tick when the drive status allows.
        fixPinToggleButton.setEnabled(false);
        fixPinToggleButton.setOnClickListener(this);
        idxLeftInfiniteButton.setEnabled(false);
        idxRightInfiniteButton.setEnabled(false);

        idxLeftReqButton.setOnClickListener(this);
        idxRightReqButton.setOnClickListener(this);
        cleanReqButton.setOnClickListener(this);
        idxLeftInfiniteButton.setOnClickListener(this);
        idxRightInfiniteButton.setOnClickListener(this);

        adjReqButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_adj_req);
        refReqButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_ref_req);
        determineIncButton = (Button) findViewById(R.id.Button_fu_setup_menue_oval2_determine_inc_per_index);


        fixPinDelayEdit = (EditText) findViewById(R.id.EditText_Oval2DriveSetupMenueFixPinDelay);
        fixPinDelayEdit.setOnEditorActionListener(this);
        fixPinDelayPlusButton = (Button) findViewById(R.id.Button_Oval2DriveSetupMenueFixPinDelayPlus);
        fixPinDelayPlusButton.setOnClickListener(this);

        fixPinDelayMinusButton = (Button) findViewById(R.id.Button_Oval2DriveSetupMenueFixPinDelayMinus);
        fixPinDelayMinusButton.setOnClickListener(this);




        adjReqButton.setOnClickListener(this);
        refReqButton.setOnClickListener(this);
        determineIncButton.setOnClickListener(this);


        indexSpeedEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_index_speed);
        incPerIndexEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_inc_per_index);
        incForCleanEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_inc_for_clean);


        // Starting green keeps these fields out of the colour scheme of the request loop;
        // updateButtonStates refills them from drive text on each tick while they are unfocused.
        indexSpeedEdit.setTextColor(0xFF00FF00);
        incPerIndexEdit.setTextColor(0xFF00FF00);
        incForCleanEdit.setTextColor(0xFF00FF00);

        indexSpeedEdit.setOnEditorActionListener(this);
        incPerIndexEdit.setOnEditorActionListener(this);
        incForCleanEdit.setOnEditorActionListener(this);


        // The SDO-backed fields keep their layout colour here; any colour other than 0xFF00FF00
        // makes fillWriteInfo read them once polling starts.
        actualPositionEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_aktual_position);
        enc1Edit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_enc_1);
        enc2Edit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_enc_2);

        startRampEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_start_ramp);
        startRampSCurveEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_start_ramp_s_curve);
        stopRampEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_stop_ramp);
        stopRampSCurveEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_stop_ramp_s_curve);

        startRampCwEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_start_ramp_cw);
        startRampSCurveCwEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_start_ramp_s_curve_cw);
        stopRampCwEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_stop_ramp_cw);
        stopRampSCurveCwEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_stop_ramp_s_curve_cw);

        emergencyTorqueEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_emergency_torque);

        targetWindowEdit = (EditText) findViewById(R.id.EditText_fu_setup_menue_oval2_target_window);

        // Only the four base ramp fields, the target window and the emergency torque get focus and
        // editor listeners; the Cw ramp, position and encoder fields cannot be edited through this
        // class.
        startRampEdit.setOnFocusChangeListener(this);
        startRampSCurveEdit.setOnFocusChangeListener(this);
        stopRampEdit.setOnFocusChangeListener(this);
        stopRampSCurveEdit.setOnFocusChangeListener(this);

        startRampEdit.setOnEditorActionListener(this);
        startRampSCurveEdit.setOnEditorActionListener(this);
        stopRampEdit.setOnEditorActionListener(this);
        stopRampSCurveEdit.setOnEditorActionListener(this);

        targetWindowEdit.setOnFocusChangeListener(this);
        targetWindowEdit.setOnEditorActionListener(this);

        emergencyTorqueEdit.setOnFocusChangeListener(this);
        emergencyTorqueEdit.setOnEditorActionListener(this);


        Log.d("CustDiaFuSetupMenue", "constructor");

        // Polling starts before the dialog is shown; the first tick runs 100 ms later with
        // updatePending set, so a request goes out then even without a reply.
        startPolling();

        // Back presses do not dismiss the dialog, so closing goes through closeDialog, which also
        // stops the poll loop.
        this.setCancelable(false);

        // An EditText that gains focus has its text cleared in onFocusChange, so initial focus is
        // placed on the cancel button.
        cancelButton.requestFocus();

        // The keyboard stays hidden when the window gains focus; onFocusChange opens it for the
        // field being entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Resets the loop state: a fresh request record, a new Handler and a zeroed timeout count.
     * Only closeDialog removes ticks, and only from the Handler created here, so a second call
     * while a loop runs leaves the earlier tick scheduled.
     */
    public final void startPolling() {
        writeInfo = new ParameterRecord();

        handler = new Handler();

        // 100 ms
        handler.postDelayed(pollRunnable, 100);

        // Setting this after posting is still in time, because the tick runs on this thread's
        // looper only after the current call returns.
        updatePending = true;

        timeoutCount = 0;

    }

    /**
     * Removing the pending tick first stops the loop, so no tick reaches the views or the drive
     * after dismissal. referenceEnabled is cleared so the reference button stays disabled until
     * the flag is set again.
     */
    public void closeDialog() {

        handler.removeCallbacks(pollRunnable);

        drive.referenceEnabled = false;
        dismiss();

    }



    //------------------------------------------------------------------------------
    // Fuction to update text fields and buttons according to parameter.
    //------------------------------------------------------------------------------

    public void updateField(EditText edittext, TextView textview, Button button, int color, long data, float para_step, boolean write_data_to_text) {

        // A step of zero would zero every shown value, so it falls back to 1.
        if (para_step == 0 || para_step == -0)
            para_step = 1;

        // Only one view is updated: a button takes precedence over an EditText and an EditText
        // over a TextView, and a button only changes colour.
        if (button != null) {

            button.setTextColor(color);
        } else if (edittext != null) {

            edittext.setTextColor(color);
            // Shows data * para_step in US format with one decimal, or as many as it has up to
            // four: data 25 with step 10 gives "250.0", data 1234 with step 0.01 gives "12.34".
            if (write_data_to_text)
                edittext.setText(FuSetupMenuDialog.VALUE_FORMAT.format(data * para_step));

        } else if (textview != null) {

            // applySdoReply passes the target-window EditText in this slot, which works because an
            // EditText is a TextView.
            textview.setTextColor(color);
            if (write_data_to_text)
                textview.setText(FuSetupMenuDialog.VALUE_FORMAT.format(data * para_step));
        }
    }


    //------------------------------------------------------------------------------
    // Grafische Ausgabe der SDO Fehler
    //------------------------------------------------------------------------------

    public void showSdoError(long sdo_data_byte) {
        String error_message = null;
        // The data splits into a class in the top byte, a code in the next byte and an additional
        // code in the low 16 bits; 0x06090030 gives class 0x06, code 0x09, additional 0x30 and so
        // the out-of-range message.
        short error_class = (short) ((sdo_data_byte >> 24) & 0xFF);
        short error_code = (short) ((sdo_data_byte >> 16) & 0xFF);
        int additional_code = (int) ((sdo_data_byte >> 0) & 0xFFFF);

        // Any combination not listed leaves error_message null and shows no toast; the poll tick's
        // log line still records the bytes.
        switch (error_class) {
            //CL6 0x06 (SDO-Abbruch)
            case 0x06:
                switch (error_code) {
                    //EC2 0x01 Falscher Zugriff auf ein Parameterobjekt
                    case 0x01:
                        switch (additional_code) {
                            case 0x00:
                                error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Parameter_Access));
                                break;
                            case 0x10:
                                error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Password));
                                break;
                            case 0x11:
                                error_message = new String(mainActivity.getResources().getString(R.string.Operation_not_possible));
                                break;
                            default:
                                break;
                        }
                        break;
                    //EC2 0x04 Object existiert nicht
                    case 0x04:
                        switch (additional_code) {
                            case 0x00:
                                error_message = new String(mainActivity.getResources().getString(R.string.Parameter_Address_does_not_exist));
                                break;
                            case 0x41:
                                error_message = new String(mainActivity.getResources().getString(R.string.Invalid_PD_Assignment));
                                break;
                            default:
                                break;
                        }
                        break;
                    //EC2 0x06 Kommunikationsfehler
                    case 0x06:
                        switch (additional_code) {
                            case 0x00:
                                error_message = new String(mainActivity.getResources().getString(R.string.Communication_between_Operator_and_Inverter_disturbed));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0x07:
                        switch (additional_code) {
                            case 0x10:
                                error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Data_Length));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0x09:
                        switch (additional_code) {
                            case 0x11:
                                error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Sub_Index));
                                break;
                            case 0x12:
                                error_message = new String(mainActivity.getResources().getString(R.string.Language_Key_Not_Valid));
                                break;
                            case 0x30:
                                error_message = new String(mainActivity.getResources().getString(R.string.The_value_writen_is_out_of_range));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            //CL8 0x08 (Misc-Error)
            case 0x08:
                switch (error_code) {
                    case 0x00:
                        switch (additional_code) {
                            case 0x22:
                                error_message = new String(mainActivity.getResources().getString(R.string.Frequency_Inverter_Busy));
                                break;

                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (error_message != null) {
            toast = Toast.makeText(mainActivity, error_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Syncs each button's enabled state and pressed background to drive status and refills the
     * integer fields that are not being edited. setEnabled is called only when the state actually
     * changes.
     */
    public void updateButtonStates() {


        // The reference button needs the drive stopped, referenced and referenceEnabled set.
        if (!drive.hasE1Bit1() && drive.isTabledConnected()) {
            if (drive.referenceEnabled) {
                if (!refReqButton.isEnabled())
                    refReqButton.setEnabled(true);
            } else if (refReqButton.isEnabled())
                refReqButton.setEnabled(false);

        } else if (refReqButton.isEnabled())
            refReqButton.setEnabled(false);


        // Adjust needs status1 bit 1 clear, while determine below needs it set, so the two are
        // never enabled at the same time.
        if (drive.getStatusCount() == 0x00 && !drive.hasStatus1Bit1()) {
            if (!adjReqButton.isEnabled())
                adjReqButton.setEnabled(true);
        } else if (adjReqButton.isEnabled())
            adjReqButton.setEnabled(false);


        if (drive.getStatusCount() == 0x00 && !drive.hasE1Bit1() && !drive.hasStatus1Bit4() && drive.hasStatus1Bit1() && drive.isTabledConnected() && !drive.hasStatus1Bit2()) {
            if (!determineIncButton.isEnabled())
                determineIncButton.setEnabled(true);

        } else if (determineIncButton.isEnabled())
            determineIncButton.setEnabled(false);


        // Both index request buttons share one condition and are enabled or disabled together.
        if (!drive.hasStatus1Bit4() && drive.isReadyToRun()) {
            if (!idxLeftReqButton.isEnabled())
                idxLeftReqButton.setEnabled(true);
            if (!idxRightReqButton.isEnabled())
                idxRightReqButton.setEnabled(true);

        } else {
            if (idxLeftReqButton.isEnabled())
                idxLeftReqButton.setEnabled(false);
            if (idxRightReqButton.isEnabled())
                idxRightReqButton.setEnabled(false);
        }


        // The fix-pin toggle needs this status condition and isFixPinAvailable. Its pressed look
        // follows flag 16 bit 7 only inside the condition; outside it the plain look is forced.
        if (!drive.hasE1Bit1() && drive.hasStatus1Bit1() && !drive.hasStatus1Bit4()) {

            if (drive.isFixPinAvailable()) {
                if (!fixPinToggleButton.isEnabled())
                    fixPinToggleButton.setEnabled(true);
            } else if (fixPinToggleButton.isEnabled())
                fixPinToggleButton.setEnabled(false);

            if (drive.hasFlag16Bit7()) {
                fixPinToggleButton.setBackgroundResource(R.drawable.button_rounded_pressed);
            } else {
                fixPinToggleButton.setBackgroundResource(R.drawable.button_rounded);
            }


        } else {
            if (fixPinToggleButton.isEnabled())
                fixPinToggleButton.setEnabled(false);

            fixPinToggleButton.setBackgroundResource(R.drawable.button_rounded);
        }

        // Clean's pressed look follows status1 bit 4 whether or not the button is enabled.
        if (drive.hasStatus1Bit4()) {
            cleanReqButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        } else {
            cleanReqButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if (drive.isReadyAlt()) {
            if (!cleanReqButton.isEnabled())
                cleanReqButton.setEnabled(true);

        } else if (cleanReqButton.isEnabled())
            cleanReqButton.setEnabled(false);


        // Both infinite buttons share this condition. The last two terms keep them enabled while
        // bit 0x80 or 0x100 of paramValues[12] is set, even when the tabled-connection term fails,
        // so onClick can still reach its else branch.
        if (!drive.hasStatus1Bit2() && !drive.hasStatus1Bit4() && !drive.isIndexBlocked() && (drive.isTabledConnected() && !drive.hasE1Bit1() || (drive.paramValues[12] & 0x100) != 0 || (drive.paramValues[12] & 0x80) != 0)) {

                if (!idxRightInfiniteButton.isEnabled())
                    idxRightInfiniteButton.setEnabled(true);

        } else if (idxRightInfiniteButton.isEnabled())
            idxRightInfiniteButton.setEnabled(false);

        if (!drive.hasStatus1Bit2() && !drive.hasStatus1Bit4() && !drive.isIndexBlocked() && (drive.isTabledConnected() && !drive.hasE1Bit1() || (drive.paramValues[12] & 0x100) != 0 || (drive.paramValues[12] & 0x80) != 0)) {
            if (!idxLeftInfiniteButton.isEnabled())
                idxLeftInfiniteButton.setEnabled(true);

        } else if (idxLeftInfiniteButton.isEnabled())
            idxLeftInfiniteButton.setEnabled(false);

        // Bit 0x80 shows the left button pressed and bit 0x100 the right one; onClick reads the
        // same bits to choose which value to write.
        if((drive.paramValues[12] & 0x80) != 0){
            idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        }else{
            idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded);

        }
        if((drive.paramValues[12] & 0x100) != 0){
            idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        }else{
            idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded);

        }







        // A focused field is left alone so a refresh never overwrites typing. An unfocused field
        // is reset to the drive's text and green on every tick.
        if (!indexSpeedEdit.hasFocus() && !indexSpeedEdit.isInEditMode()) {

            if (indexSpeedEdit.getText().toString() != drive.getSpeedText())
                indexSpeedEdit.setText(drive.getSpeedText());
            indexSpeedEdit.setTextColor(0xFF00FF00);
        }


        if (!incPerIndexEdit.hasFocus() && !incPerIndexEdit.isInEditMode() ) {
            if(incPerIndexEdit.getText().toString() != drive.getIncText())
                incPerIndexEdit.setText(drive.getIncText());
            incPerIndexEdit.setTextColor(0xFF00FF00);
        }

        // Follows the same focus rule but without the edit-mode check the other two fields use.
        if (!incForCleanEdit.hasFocus()) {
            if(incForCleanEdit.getText().toString() != drive.getInc95Text())
                incForCleanEdit.setText(drive.getInc95Text());

            incForCleanEdit.setTextColor(0xFF00FF00);
        }

        // The fix-pin delay is rewritten from parameter 84 on each tick while unfocused, so the
        // field shows the stored value rather than what was typed.
        if (!fixPinDelayEdit.hasFocus() && !fixPinDelayEdit.isInEditMode()) {
            fixPinDelayEdit.setText("" + drive.stations[0].parameters[84].getValue());
        }

    }

    /**
     * Routes a reply to the field for its parameter index, applying colour, and text only when
     * read_ack is set; the sub-index is not used for routing.
     */
    public void applySdoReply(int index, short sub_index, long data, boolean read_ack, int color) {
        switch (index) {
            case 13086:
                updateField(null, targetWindowEdit, null, color, data, 1, read_ack);

                break;

            case 8758:

                // The int cast keeps the low 32 bits as a signed value, so a reply of 0xFFFFFFFF
                // shows as -1 rather than 4294967295.
                int signed_formater = (int) data;

                updateField(actualPositionEdit, null, null, color, signed_formater, 1, read_ack);
                // 0xFF00FE00 looks green but is not 0xFF00FF00, so both encoder fields are read
                // again. Together with the recolouring in the enc2 case, position and encoder
                // reads repeat without end.
                enc1Edit.setTextColor(0xFF00FE00);
                enc2Edit.setTextColor(0xFF00FE00);
                break;

            case 12319:

                signed_formater = (int) data;
                updateField(enc1Edit, null, null, color, signed_formater, 1, read_ack);
                break;

            case 12320:


                signed_formater = (int) data;
                updateField(enc2Edit, null, null, color, signed_formater, 1, read_ack);
                // Marking the position field the same way restarts the cycle: position, enc1,
                // enc2, then position again.
                actualPositionEdit.setTextColor(0xFF00FE00);

                break;

            case 8988:

                // Ramp replies are shown times 10: a reply of 12 shows as 120.0.
                updateField(startRampEdit, null, null, color, data, 10, read_ack);
                break;
            case 8992:

                updateField(startRampSCurveEdit, null, null, color, data, 10, read_ack);
                break;

            case 8989:
                updateField(startRampCwEdit, null, null, color, data, 10, read_ack);
                break;
            case 8993:
                updateField(startRampSCurveCwEdit, null, null, color, data, 10, read_ack);
                break;

            case 8990:
                updateField(stopRampEdit, null, null, color, data, 10, read_ack);
                break;

            case 8994:

                updateField(stopRampSCurveEdit, null, null, color, data, 10, read_ack);
                break;

            case 8991:
                updateField(stopRampCwEdit, null, null, color, data, 10, read_ack);
                break;

            case 8995:
                updateField(stopRampSCurveCwEdit, null, null, color, data, 10, read_ack);
                break;
            case 9277:
                // Torque replies are shown times 0.01: a reply of 1234 shows as 12.34.
                updateField(emergencyTorqueEdit, null, null, color, data, 0.01f, read_ack);
                break;

            default:
                // Any other index leaves every field unchanged.
                Log.e("CustDiaFuSetupMenue", "UNKNOWN INDEXVALUE:" + index);
        }
    }

    // Picks the first field that is not confirmed (green) and prepares a write (orange) or read request for it
    public void fillWriteInfo(ParameterRecord fwi){

        Log.e("FU-Setup", "get_fu_sdo_writeinfo ");

        // Fields are checked in a fixed order and only the first non-green one gets a request, so
        // later fields wait until earlier ones are confirmed.
        if (startRampEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8988;
            fwi.secondShort = 0x0;
            if (startRampEdit.getCurrentTextColor() == 0xffFF8020) {
                // The shown text is divided back by the step: "120.0" gives 12, the value that
                // applySdoReply multiplied by 10. firstShort 34 with thirdShort 4 marks a write;
                // firstShort 64 with data and thirdShort 0 asks for a read.
                fwi.longValue = (long) (Float.parseFloat(startRampEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }

        } else if (startRampSCurveEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8992;
            fwi.secondShort = 0x0;

            if (startRampSCurveEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(startRampSCurveEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }


        } else if (stopRampEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8990;
            fwi.secondShort = 0x0;

            if (stopRampEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(stopRampEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (stopRampSCurveEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8994;
            fwi.secondShort = 0x0;

            if (stopRampSCurveEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(stopRampSCurveEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (startRampCwEdit.getCurrentTextColor() != 0xff00ff00) {

            // The Cw fields come after all four base ramps, so an entry mirrored into both is
            // written to the base field first.
            fwi.intValue = 8989;
            fwi.secondShort = 0x0;

            if (startRampCwEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(startRampCwEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (startRampSCurveCwEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8993;
            fwi.secondShort = 0x0;

            if (startRampSCurveCwEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(startRampSCurveCwEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (stopRampCwEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8991;
            fwi.secondShort = 0x0;

            if (stopRampCwEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(stopRampCwEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (stopRampSCurveCwEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 8995;
            fwi.secondShort = 0x0;

            if (stopRampSCurveCwEdit.getCurrentTextColor() == 0xffFF8020) {
                fwi.longValue = (long) (Float.parseFloat(stopRampSCurveCwEdit.getText().toString()) /10);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (emergencyTorqueEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 9277;
            fwi.secondShort = 0x0;

            if (emergencyTorqueEdit.getCurrentTextColor() == 0xFFFF8020) {
                // Torque text is divided by 0.01 as a float and truncated toward zero by the long
                // cast.
                fwi.longValue = (long) (Float.parseFloat(emergencyTorqueEdit.getText().toString()) / 0.01f);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (targetWindowEdit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 13086;
            fwi.secondShort = 0x0;

            if (targetWindowEdit.getCurrentTextColor() == 0xffFF8020) {
                // Target window uses step 1, so the entry is written truncated to a whole number:
                // 7.9 becomes 7.
                fwi.longValue = (long) (Float.parseFloat(targetWindowEdit.getText().toString()) / 1);
                fwi.firstShort = 34;
                fwi.thirdShort = 4;
            } else {
                fwi.longValue = 0;
                fwi.firstShort = 64;
                fwi.thirdShort = 0;
            }
        } else if (actualPositionEdit.getCurrentTextColor() != 0xff00ff00) {

            // Position and the encoders only ever get a read request, never a write.
            fwi.intValue = 8758;
            fwi.secondShort = 0x0;
            fwi.longValue = 0;
            fwi.firstShort = 64;
            fwi.thirdShort = 0;
        } else if (enc1Edit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 12319;
            fwi.secondShort = 0x0;
            fwi.longValue = 0;
            fwi.firstShort = 64;
            fwi.thirdShort = 0;
        } else if (enc2Edit.getCurrentTextColor() != 0xff00ff00) {

            fwi.intValue = 12320;
            fwi.secondShort = 0x0;
            fwi.longValue = 0;
            fwi.firstShort = 64;
            fwi.thirdShort = 0;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The cast relies on this listener being registered only on EditText views in the
        // constructor.
        EditText edittext = (EditText) v;

        if (hasFocus) {

            // Entry starts from an empty field. A pending entry goes with its text: the field
            // turns green, so no write parses the emptied field while it is typed into.
            if (edittext.getCurrentTextColor() == 0xffFF8020)
                edittext.setTextColor(0xFF00FF00);
            edittext.setText("");
            // The keyboard is requested here because the window's soft input mode keeps it hidden.
            inputMethodManager.showSoftInput(edittext, 0);
        }

        // Leaving a field that holds no pending entry turns it red so its value is read back,
        // which restores text cleared on focus; an orange field keeps its entry for the loop to
        // write.
        if (!hasFocus && edittext.getCurrentTextColor() != 0xffFF8020) {

            refreshField(v, false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
        int this_number = 0;

            // Only the Done action is handled; any other action goes straight to return false.
            if (action_id == EditorInfo.IME_ACTION_DONE) {

                int edit_id = v.getId();

                // Text that is no number, such as a lone sign or point, counts as an empty entry.
                if (Float.isNaN(NumberParser.parseFloatOr(v.getText().toString(), Float.NaN)))
                    v.setText("");

                // An empty entry refills the integer fields from their drive parameter, while
                // SDO-backed fields turn red so the loop reads their value back.
                if (v.getText().toString().equals("")) {
                    switch (edit_id) {
                        case R.id.EditText_Oval2DriveSetupMenueFixPinDelay:
                            fixPinDelayEdit.setText("" + drive.stations[0].parameters[84].getValue());
                            break;
                        case R.id.EditText_fu_setup_menue_oval2_inc_for_clean:
                            v.setText("" + drive.stations[0].parameters[95].getValue());
                            v.setTextColor(0xFF00FF00);
                            break;

                        case R.id.EditText_fu_setup_menue_oval2_inc_per_index:
                            v.setText("" + drive.stations[0].parameters[63].getValue());
                            v.setTextColor(0xFF00FF00);

                            break;

                        case R.id.EditText_fu_setup_menue_oval2_index_speed:

                            v.setText("" + drive.stations[0].parameters[62].getValue());
                            v.setTextColor(0xFF00FF00);
                            break;

                        default:

                            v.setText("");
                            v.setTextColor(0xFFFF0000);
                            break;
                    }
                } else {
                    switch (edit_id) {


                        case R.id.EditText_fu_setup_menue_oval2_start_ramp:

                            // The entry is cut to whole steps of 10: "125" becomes 12, shown
                            // orange as 120.0. The same value goes orange into the Cw counterpart,
                            // so both are written.
                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            updateField(startRampCwEdit, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                          break;

                        case R.id.EditText_fu_setup_menue_oval2_start_ramp_s_curve:

                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            updateField(startRampSCurveCwEdit, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            break;
                        case R.id.EditText_fu_setup_menue_oval2_stop_ramp:

                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            updateField(stopRampCwEdit, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            break;

                        case R.id.EditText_fu_setup_menue_oval2_stop_ramp_s_curve:

                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            updateField(stopRampSCurveCwEdit, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 10), 10, true);
                            break;

                        case R.id.EditText_fu_setup_menue_oval2_emergency_torque:

                            // Torque entries are scaled by 0.01 in the same way but have no
                            // mirrored field.
                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 0.01f), 0.01f, true);

                            break;


                        case R.id.EditText_fu_setup_menue_oval2_inc_for_clean:

                            // Integer fields are written directly with writeParameter rather than
                            // through the SDO loop. Unparsable text falls back to the current
                            // value. The result is clamped to the parameter's
                            // minValue..maxValue range, for example 500 with a maximum of 300
                            // becomes 300.
                            try {
                                this_number = Integer.parseInt(v.getText().toString().trim());
                            } catch (NumberFormatException ex) {
                                this_number = (int) drive.stations[0].parameters[95].getValue();
                            }

                            if (this_number < drive.stations[0].parameters[95].minValue)
                                this_number = (int) drive.stations[0].parameters[95].minValue;
                            if (this_number > drive.stations[0].parameters[95].maxValue)
                                this_number = (int) drive.stations[0].parameters[95].maxValue;



                            drive.writeParameter((short) 95, 1, this_number  , true, false, false, false);


                            v.setText("" + this_number);
                            v.setTextColor(0xFF00FF00);
                            // Every integer-field write is followed by cycleParam24, which moves
                            // parameter 24 on by one step.
                            cycleParam24();
                            break;


                        case R.id.EditText_fu_setup_menue_oval2_inc_per_index:

                            try {
                                // An entry such as 12.5 passes the NaN check but fails parseInt,
                                // so the current parameter value is used instead.
                                this_number = Integer.parseInt(v.getText().toString().trim());
                            } catch (NumberFormatException ex) {
                                this_number = (int) drive.stations[0].parameters[63].getValue();
                            }

                            if (this_number < drive.stations[0].parameters[63].minValue)
                                this_number = (int) drive.stations[0].parameters[63].minValue;
                            if (this_number > drive.stations[0].parameters[63].maxValue)
                                this_number = (int) drive.stations[0].parameters[63].maxValue;

                             drive.writeParameter((short) 63, 1, this_number  , true, false, false, false);

                            v.setText("" + this_number);
                            v.setTextColor(0xFF00FF00);
                            cycleParam24();
                            break;


                        case R.id.EditText_fu_setup_menue_oval2_target_window:
                            // Target window is queued as an orange write with step 1, for
                            // fillWriteInfo to send.
                            updateField((EditText) v, null, null, 0xFFFF8020, (long) (Float.parseFloat(v.getText().toString()) / 1), 1, true);
                            break;

                        case R.id.EditText_fu_setup_menue_oval2_index_speed:


                            try {
                                this_number = Integer.parseInt(v.getText().toString().trim());
                            } catch (NumberFormatException ex) {
                                this_number = (int) drive.stations[0].parameters[62].getValue();
                            }

                            if (this_number < drive.stations[0].parameters[62].minValue)
                                this_number = (int) drive.stations[0].parameters[62].minValue;
                            if (this_number > drive.stations[0].parameters[62].maxValue)
                                this_number = (int) drive.stations[0].parameters[62].maxValue;


                            drive.writeParameter((short) 62, 1, this_number  , true, false, false, false);



                            v.setText("" + this_number);
                            v.setTextColor(0xFF00FF00);

                            cycleParam24();
                            break;


                        case R.id.EditText_Oval2DriveSetupMenueFixPinDelay:

                            try {
                                // Unlike the other integer fields, the text is not trimmed before
                                // parsing, so surrounding spaces make the parse fail.
                                this_number = Integer.parseInt(fixPinDelayEdit.getText().toString());
                            } catch (NumberFormatException ex) {
                                // Text that is no whole number is put back and nothing is written.
                                fixPinDelayEdit.setText("" + drive.stations[0].parameters[84].getValue());
                                break;
                            }

                            // Out-of-range values are clamped and the clamped value is shown; text
                            // within range is left as typed.
                            if(this_number > drive.stations[0].parameters[84].maxValue){
                                this_number = (int) drive.stations[0].parameters[84].maxValue;
                                fixPinDelayEdit.setText("" + this_number );
                            }else if (this_number < drive.stations[0].parameters[84].minValue ){
                                this_number = (int) drive.stations[0].parameters[84].minValue;
                                fixPinDelayEdit.setText("" + this_number );
                            }


                            Log.e("Write OVAL FIX PIN ", "val = "+(int) this_number);

                            drive.writeParameter((short) 84, 1, (int) this_number, true, false, false, false);


                            break;

                        default:
                            break;
                    }
                }
            }
        // Returning false leaves the action unconsumed, so the default handling for Done still
        // follows.
        return false;
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {



            case R.id.Button_fu_setup_menue_oval2_idx_left_infinite:
                // 655362 is written to parameter 122 when bit 0x80 is clear and E1 bit 1 is not
                // set, otherwise 655360, so the button alternates with the bit that
                // updateButtonStates shows as pressed.
                if( (drive.paramValues[12] & 0x80) == 0  && !drive.hasE1Bit1() ){

                    drive.writeParameter((short)122, 1, 655362L, true, false, false, false);

                }else{

                    drive.writeParameter((short)122, 1, 655360L, true, false, false, false);

                }


                break;

            case R.id.Button_fu_setup_menue_oval2_idx_right_infinite:
                // The same scheme as the left button, with bit 0x100 and 655361.
                if( (drive.paramValues[12] & 0x100) == 0  && !drive.hasE1Bit1() ){
                    drive.writeParameter((short)122, 1, 655361L, true, false, false, false);


                }else{

                    drive.writeParameter((short)122, 1, 655360L, true, false, false, false);

                }


                break;

            case R.id.Button_Oval2DriveSetupMenueFixPinDelayPlus:
            case R.id.Button_Oval2DriveSetupMenueFixPinDelayMinus:
                // Empty or non-numeric text counts as 0 before stepping, so Minus on an empty
                // field gives -1, which the clamp raises to minValue if that is higher.
                int int_number = 0;

                if(!fixPinDelayEdit.getText().toString().equals("")) {
                    try {

                        int_number = Integer.parseInt(fixPinDelayEdit.getText().toString());

                    } catch (NumberFormatException e) {
                        // keep 0 on invalid input
                    }
                }

                if(v.getId() == R.id.Button_Oval2DriveSetupMenueFixPinDelayPlus){

                    int_number++;
                }else{
                    int_number--;
                }

                // Clamping after the step keeps Plus at maxValue and Minus at minValue inside the
                // range.
                if(int_number > drive.stations[0].parameters[84].maxValue){
                    int_number = (int) drive.stations[0].parameters[84].maxValue;
                }else if (int_number < drive.stations[0].parameters[84].minValue ){
                    int_number = (int) drive.stations[0].parameters[84].minValue;
                }


                // The clamped value is shown and written at once, without waiting for a reply; the
                // tick's refresh from parameter 84 shows the stored value while the field is
                // unfocused.
                fixPinDelayEdit.setText("" + int_number );

                drive.writeParameter((short) 84, 1, (int) int_number, true, false, false, false);
                Log.e("Write OVAL FIX PIN ", "val = "+(int) int_number);




                break;
            case R.id.Button_fu_setup_menue_oval2_cancel:
                // Cancel is the only button that closes the dialog, since back presses are
                // disabled.
                closeDialog();

                break;

            case R.id.Button_fu_setup_menue_oval2_clean_req:

                // Clean and adjust use pulseKeyBits, while determine, fix-pin and the index
                // buttons use toggleKeyBits, each with its own bit mask.
                mainActivity.pulseKeyBits(32);

                break;
            case R.id.Button_fu_setup_menue_oval2_ref_req:
                // Clearing the flag also disables this button on the next tick, since it is
                // enabled only while referenceEnabled is set.
                if(drive.referenceEnabled){
                    drive.referenceEnabled = false;
                }




                break;

            case R.id.Button_fu_setup_menue_oval2_adj_req:
                mainActivity.pulseKeyBits(16);
                break;
            case R.id.Button_fu_setup_menue_oval2_determine_inc_per_index:
                mainActivity.toggleKeyBits(33554432);
                break;


            case R.id.Button_Oval2DriveSetupMenue_FixPinToggle:
                mainActivity.toggleKeyBits(4194304);

                break;
            case R.id.Button_fu_setup_menue_oval2_idx_left_req:


                mainActivity.toggleKeyBits(1);



                break;
            case R.id.Button_fu_setup_menue_oval2_idx_right_req:

                mainActivity.toggleKeyBits(2);


                break;

            default:
                break;
        }

    }



    // Advances parameter 24 by one and wraps to its minimum at the maximum
    public void cycleParam24(){


    int value;

        // Below the maximum (maxValue) the value rises by one; at the maximum it wraps to the
        // minimum (minValue). With limits 0 and 3, 3 becomes 0.
        if ((long) drive.stations[0].parameters[24].getValue() < (long) drive.stations[0].parameters[24].maxValue) {

            value = (int) (drive.stations[0].parameters[24].getValue() + 1);
        } else {
            value = (int) drive.stations[0].parameters[24].minValue;
        }

        // The new value is written at once with the same flags as the integer-field writes, and
        // the request loop does not check it.
        drive.writeParameter((short) 24, 1, (value), true, false, false, false);

    }


}
