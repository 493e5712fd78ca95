/*
 * Edits drive parameters through an exchange of one request at a time, driven by a Handler tick
 * every 100 ms. Each tick takes the newest reply from DriveController and applies it only when its
 * index and sub-index match the outstanding request in writeInfo. After a reply or a timeout it
 * asks fillWriteInfo or fillWriteInfoSp5000 for the next request and hands that to
 * globals.sdoRequest. The fill methods walk the fields in a fixed order and take the first one not
 * yet confirmed, while the reply handlers recolour that field so the walk moves on. Listeners mark
 * fields from user input, buttons are refreshed from controller flags each tick, and closeDialog
 * is the one exit that stops the tick.
 */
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
import app.util.NumberParser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Setup dialog that reads and writes drive parameters one request at a time. The text colour of
 * each field is its state: GREEN means the device confirmed it, 0xFFFF8020 means a value was
 * entered but not yet written, and any other colour (RED) means it must be read again.
 * Two variants share the request cycle: the FU table setup (layout fu_setup_menue) and the SP5000
 * setup (layout fu_setup_menue_sp5000, sp5000 true), each with its own fields, buttons, reply
 * handling and request order.
 */
public class FuSetupMenuDialog extends Dialog implements View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Supplies the held reply, the request slot, status flags and parameter tables. The tick reads
     * it on every run, and closeDialog clears its referenceEnabled.
     */
    public DriveController globals;
    /**
     * Supplies resources for toasts, the key bit actions of the buttons and the state that decides
     * whether the tick reposts. While it is null, the tick is not posted again and the dialog is
     * not closed.
     */
    public MainActivity mainActivity;
    /**
     * True for the SP5000 variant.
     */
    public final boolean sp5000;

    /**
     * Raw data of the latest POS_CURRENT (0x221C) reply, stored by handleSdoData. The encoder
     * position writes built in fillWriteInfo send this value, not the text shown in the encoder
     * field.
     */
    public long lastPosData = 0;

    /**
     * Holds the toast from the latest showSdoError call; each listed error makes a new one.
     */
    public Toast toast;

    public View mainLayout;

    public Button cancelButton = null;
    /**
     * Table variant only. These stay null in the SP5000 variant, which is why the tick calls
     * handleSdoData and updateButtonStates only when sp5000 is false.
     */
    public Button indexLeftButton = null;
    public Button indexRightButton = null;
    public Button cleanButton = null;
    public Button leftEncoderUsePosButton = null;
    public Button rightEncoderUsePosButton = null;
    public Button cleanEncoderUsePosButton = null;
    public Button fixPinButton = null;
    public Button drivePinButton = null;

    /**
     * Status displays of the table variant. updateButtonStates also reads the colour of the
     * percentage text to decide whether the three use-current-position buttons are enabled.
     */
    public TextView tableOnPositionText = null;
    public TextView encoderPosPercentText = null;
    public ProgressBar encoderPosProgressBar = null;
    public TextView leftEncPosText = null;
    public TextView rightEncPosText = null;
    public TextView cleanEncPosText = null;

    /**
     * The 25 table parameter fields, five per parameter: with load left and right, without load
     * left and right, and clean. fillWriteInfo sends them with sub-indices 0x20, 0x4, 0x8, 0x10
     * and 0x42 in that order.
     */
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

    // SP5000 variant
    public Button idxLeftReqButton = null;
    /**
     * SP5000 buttons. onClick tells all of them apart by view id, so a new button needs both a
     * listener in setupSp5000 and a case there.
     */
    public Button idxRightReqButton = null;
    public Button cleanReqButton = null;
    public Button sydeRoButton = null;
    public Button idxLeftInfiniteButton = null;
    public Button idxRightInfiniteButton = null;
    public Button resolverInitButton = null;
    public Button measureGearRatioButton = null;
    public Button adjReqButton = null;
    public Button refReqButton = null;
    public Button determineIncPerIndexButton = null;

    /**
     * SP5000 fields. indexSpeed, incPerIndex, incForClean, preLiftDown and maxSlip are written at
     * once through globals.writeParameter. The ramp, emergency torque and target window fields go
     * through the request cycle, and the position, encoder and gear ratio fields are only
     * displayed.
     */
    public EditText indexSpeedEdit = null;
    public EditText incPerIndexEdit = null;
    public EditText incForCleanEdit = null;
    public EditText preLiftDownEdit = null;
    public EditText maxSlipEdit = null;
    public EditText gearRatioEdit = null;
    public EditText aktualPositionEdit = null;
    public EditText enc1Edit = null;
    public EditText enc2Edit = null;
    public EditText startRampEdit = null;
    public EditText startRampSCurveEdit = null;
    public EditText stopRampEdit = null;
    public EditText stopRampSCurveEdit = null;
    public EditText startRampCwEdit = null;
    public EditText startRampSCurveCwEdit = null;
    public EditText stopRampCwEdit = null;
    public EditText stopRampSCurveCwEdit = null;
    public EditText emergencyTorqueEdit = null;
    public EditText targetWindowEdit = null;

    /**
     * Both focus listeners use it to raise the keyboard for the focused field, because the window
     * keeps the keyboard hidden otherwise.
     */
    public InputMethodManager inputMethodManager;

    /**
     * Marks a field as needing a fresh read by turning it RED. Both callers pass rx false, so data
     * 1 and step 1 are never shown, and the current text stays until a read reply replaces it.
     */
    public final void applyViewValue(View view, boolean rx){
        writeValueToView((EditText)view, null/*output_text*/, null/*toggle_button*/, Color.RED/*color*/, 1/*data*/, 1.0f/*para_step*/, rx/*write_data_to_txt*/);
    }

    /**
     * Forces a request on the next tick even without a new reply. startPolling and the resend
     * timeout set it, and it is cleared once a request has been sent.
     */
    public boolean resendPending = true;
    /**
     * Counts ticks since the last POS_CURRENT reply. After 31 ticks, about 3.1 s at 100 ms each,
     * the table variant turns the percentage text RED.
     */
    public int posTimeoutCounter;
    /**
     * Counts ticks since the last request went out. At 11 ticks, about 1.1 s, the same request is
     * marked for resending.
     */
    public int sdoResendCounter;
    /**
     * Counts resend timeouts since startPolling or the last new response. Once it reaches 10 in a
     * row, the poll runnable is no longer posted.
     */
    public int resendCount = 0;

    /**
     * Shows a value in US format with one decimal, or as many as it has up to four; also used by
     * FuSetupDialog. Only the UI thread formats with it.
     */
    static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.0###", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Created in startPolling, so closeDialog depends on startPolling having run; both constructor
     * paths call it before returning.
     */
    public Handler handler;

    /**
     * Starts or restarts polling with a fresh writeInfo, a reset progress bar in the table variant
     * and cleared resend state. The first tick runs 100 ms later and sends a request because
     * resendPending is true, without waiting for a reply.
     */
    public final void startPolling() {
        writeInfo = new ParameterRecord();

        if(!sp5000)
        {
            // The bar range is fixed at 0 to 100, and handleSdoData sets progress to a tenth of
            // the raw position.
            encoderPosProgressBar.setProgress(0);
            encoderPosProgressBar.setMax(100);
        }

        // new Handler() binds to the looper of the calling thread, so every tick and its view
        // updates run on the thread that builds the dialog.
        handler = new Handler();
        handler.postDelayed(pollRunnable, 100);

        resendPending = true;
        resendCount = 0;
    }

    /**
     * One tick applies a matching reply, runs the position and resend timers, sends the next
     * request when one is due, refreshes the buttons and reposts itself. The four fields below
     * hold the reply read in the current tick.
     */
    public final Runnable pollRunnable = new Runnable() {
        public short sdoService;
        public int sdoIndex;
        public short sdoSubIndex;
        public long sdoData;
        @Override
        public void run() {
            // When no reply is held nothing is applied, but the timers below still run and can
            // trigger a resend.
            if(globals.hasSdoResponse() == true)
            {
                sdoService = globals.getSdoReplyCommand();
                sdoIndex = globals.getSdoReplyIndex();
                sdoSubIndex = globals.getSdoReplySubIndex();
                sdoData = globals.getSdoReplyData();
                // lastReplyCounter is the reply counter taken when the current request went out,
                // so an unchanged counter means the held reply was already seen and is not applied
                // twice.
                if(lastReplyCounter != globals.getSdoReplyCounter())
                {
                    // The device answers, so earlier timeouts do not count towards the stop.
                    resendCount = 0;
                    // A negative service, index, sub-index or data is dropped. The reply still
                    // counts as new, though, so it still triggers the next request further down.
                    if((sdoService >= 0) && (sdoIndex >= 0) && (sdoSubIndex >= 0) && (sdoData >= 0))
                    {
                        // Only the answer to the request in writeInfo is applied. Any other reply
                        // leaves the field colours unchanged, so the fill method picks the same
                        // field again and the same request goes out.
                        if((sdoIndex == writeInfo.intValue) && (sdoSubIndex == writeInfo.secondShort))
                        {
                            // An error for the current request turns its field RED, whether it was
                            // a read or a write. A rejected entry is therefore dropped, and the
                            // next pass reads the device value back into the field.
                            if(sdoService == 0x80/*SDO_ERROR*/)
                            {
                                // Logs the four data bytes from most to least significant;
                                // showSdoError splits the same value.
                                Log.e("CustomDialogFuSetupMenue", "SDO_ERROR b3: " + ((sdoData >> 24) & 0xff) + "b2: " + ((sdoData >> 16) & 0xff) + "b1: " + ((sdoData >> 8) & 0xff) + "b0: " + (sdoData & 0xff));
                                // SP5000 replies go to updateFieldForIndex and table replies to
                                // handleSdoData, which take the same arguments.
                                if(sp5000) updateFieldForIndex(sdoIndex, sdoSubIndex, sdoData, false, Color.RED);
                                else handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/false, Color.RED);
                                showSdoError(sdoData);
                            }
                            else if(
                                    (sdoService == 0x60/*SDO_WRITE*/) &&
                                    ((writeInfo.firstShort & 0xF2) == 0x22/*WRITE*/)
                                    )
                            {
                                // A write ack only recolours the field GREEN and keeps the typed
                                // text, because read_ack false skips the text update. The
                                // firstShort test holds for the 0x22 that the fill methods use for
                                // writes and fails for the read command 0x40.
                                Log.e("CustomDialogFuSetupMenue", "SDO_WRITE ACK idx: " + sdoIndex + " sidx " + sdoSubIndex + " data " + sdoData);
                                if(sp5000) updateFieldForIndex(sdoIndex, sdoSubIndex, sdoData, false, Color.GREEN);
                                else handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/false, Color.GREEN);
                            }
                            else if(
                                    ((sdoService & 0xF2) == 0x42/*SDO_READ*/) &&
                                    (writeInfo.firstShort == 0x40/*READ*/)
                                    )
                            {
                                // A read reply is accepted for any service with bits 0x01, 0x04
                                // and 0x08 free and the rest equal to 0x42. That covers eight
                                // values from 0x42 to 0x4F, such as 0x43 or 0x4F, and applies only
                                // when a read (0x40) was requested. The field then gets the value
                                // as text and turns GREEN.
                                Log.e("CustomDialogFuSetupMenue", "SDO_READ ACK idx: " + sdoIndex + " sidx " + sdoSubIndex + " data " + sdoData);
                                if(sp5000) updateFieldForIndex(sdoIndex, sdoSubIndex, sdoData, true, Color.GREEN);
                                else handleSdoData(sdoIndex, sdoSubIndex, sdoData, /*read_ack*/true, Color.GREEN);
                            }
                        }
                    }
                }
            }
            // Check if the akt enc pos timed out
            posTimeoutCounter++;
            // Only the table variant has the position display. fillWriteInfo requests POS_CURRENT
            // only once all other table fields are GREEN, so this timeout can also fire while
            // those fields are still being read. The RED colour disables the three copy buttons in
            // this same tick's updateButtonStates.
            if(!sp5000 && posTimeoutCounter > (3 * 10))
            {
                Log.e("CustomDialogFuSetupMenue", "AKT ENC POS TIMEOUT");
                posTimeoutCounter = 0;
                // Changes the colour only: with write_data_to_txt false, data 0 is not shown and
                // the last percentage text stays.
                writeValueToView((EditText)null/*output_edit_text*/, encoderPosPercentText/*output_text*/, null, Color.RED/*color*/, 0/*data*/, 1.0f/*para_step*/, false/*write_data_to_txt*/);
            }

            // Check if the the command has to be resent
            sdoResendCounter++;
            // After 11 ticks without a request going out, the same request is marked to go out
            // again. Each such timeout counts towards the table variant's limit of 10 in a row.
            if(sdoResendCounter > (10))
            {
                Log.e("CustomDialogFuSetupMenue", "SDO resend timeout");
                sdoResendCounter = 0;
                resendPending = true;
                // resendCount is reset only by a new reply or by startPolling, so only timeouts
                // that follow each other without any reply add up.
                resendCount++;
            }

            // Send the next SDO request
            if((globals.hasSdoResponse() == true && lastReplyCounter != globals.getSdoReplyCounter()) || resendPending == true)
            {
                Log.e("CustomDialogFuSetupMenue", "get_fu_sdo_writeinfo");
                // The fill method rewrites writeInfo in place, so the reply check in later ticks
                // compares against the request that was actually sent.
                if(sp5000) fillWriteInfoSp5000(writeInfo);
                else fillWriteInfo(writeInfo);
                // Passes the command (0x22 write or 0x40 read), the index, the sub-index, the data
                // and the trailing 4 or 0, exactly as the fill method left them.
                globals.sdoRequest.setRequest(writeInfo.firstShort, writeInfo.intValue, writeInfo.secondShort, writeInfo.longValue, writeInfo.thirdShort);
                // The counter is taken right after sending, so only a later change to it counts as
                // the answer to this request.
                lastReplyCounter = globals.getSdoReplyCounter();
                sdoResendCounter = 0;
                // With the flag cleared here, each timeout causes one resend and then waits
                // another 11 ticks.
                resendPending = false;
            }

            // The button refresh runs on every tick, whether or not a reply arrived.
            if(sp5000) updateButtons();
            else updateButtonStates();

            // In the table variant, after 10 resend timeouts in a row the tick is not posted again.
            // The dialog stays open and polling ends until startPolling is called again. The SP5000
            // variant has no such limit.
            if(sp5000 || resendCount < 10/*resend timeout*/)
            {
                // A null activity ends polling but leaves the dialog open.
                if(mainActivity != null)
                {
                    // While the IPC state (SP5000: the screen) is 3 the tick repeats after 100 ms.
                    // Any other state closes the dialog, which also removes pending ticks.
                    if(sp5000 ? mainActivity.screenManager.getCurrentScreen() == ScreenManager.SCREEN_SETUP : mainActivity.device.getState() == MachineLink.STATE_CONNECTED)
                    {
                        // Each run posts at most one successor, so one chain of ticks runs, each
                        // at least 100 ms after the one before.
                        handler.postDelayed(this, 100);
                    }
                    else
                    {
                        // This tick has already posted nothing, and closeDialog removes any other
                        // pending tick before dismissing.
                        closeDialog();
                    }
                }
            }
        }
    };

    /**
     * The outstanding request, rewritten by a fill method just before each send. The reply check
     * uses its index and sub-index for matching and its firstShort to tell reads from writes.
     */
    public ParameterRecord writeInfo;
    /**
     * The reply counter value taken right after the last send; a differing value marks a new
     * reply.
     */
    public short lastReplyCounter;

    /**
     * The variant for the machine's drive type: SP5000 for the SPE drives (5), else the FU table.
     */
    public FuSetupMenuDialog(Context context, MainActivity ma, final int customdialogtheme, DriveController controller) {
        // The variant is chosen once here, and because sp5000 is final the dialog never switches
        // layouts.
        this(context, ma, customdialogtheme, controller, controller.getDriveType() == 5);
    }

    /**
     * Looks up all views, attaches the listeners to the 25 parameter fields and starts polling.
     * The order matters: startPolling touches the progress bar and the first tick touches all
     * fields. With sp5000 true the SP5000 variant is set up instead (setupSp5000).
     */
    public FuSetupMenuDialog(Context context, MainActivity ma, final int customdialogtheme, DriveController controller, boolean sp5000) {
        // The theme goes to Dialog before any layout is set.
        super(context, customdialogtheme);
        globals = controller;
        mainActivity = ma;
        this.sp5000 = sp5000;
        // The SP5000 setup replaces everything below, including the cancel handling and the call
        // to startPolling.
        if(sp5000)
        {
            setupSp5000(context);
            return;
        }

        // This must come before the lookups below, because findViewById on a dialog searches the
        // content view set here.
        setContentView(R.layout.fu_setup_menue);

        mainLayout = findViewById(R.id.RelativeLayout_fu_setup_menue_main);

        cancelButton = findViewById(R.id.Button_fu_setup_menue_cancel);
        // Cancel takes the same closeDialog path that the tick uses when the connection state
        // changes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Text colour 0xFFFF8020 marks a value that was entered but not yet written
        View.OnFocusChangeListener focus_change_listener = new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shared by all 25 table fields. The colour left behind decides what the poll
                // cycle does with the field next.
                EditText edittext = (EditText) v;
                // Gaining focus clears the field so a new value can be typed. The colour is kept,
                // so a GREEN field is not requested while it is being edited. A pending entry
                // (0xFFFF8020) goes with its text and turns GREEN, so no write parses the emptied
                // field.
                if(hasFocus) {
                    if(edittext.getCurrentTextColor() == 0xFFFF8020) edittext.setTextColor(Color.GREEN);
                    edittext.setText("");
                    inputMethodManager.showSoftInput(edittext, 0);
                }
                // Leaving a field without Done, while it is GREEN or RED, turns it RED, so the
                // next read refills the emptied text. A pending entry is left alone so that its
                // write still goes out.
                if(hasFocus == false && edittext.getCurrentTextColor() != 0xFFFF8020){
                    applyViewValue(v, /*rx*/false);
                }
            }
        };

        // On Done, this turns the typed text into the field's raw units, shows the truncated value
        // again and marks the field pending, and the poll cycle then writes it. One listener
        // serves all 25 fields and tells them apart by view id.
        TextView.OnEditorActionListener editor_action_listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    final int id = v.getId();
                    // Text that is no number, such as a lone sign or point, counts as empty input.
                    if (Float.isNaN(NumberParser.parseFloatOr(v.getText().toString(), Float.NaN)))
                        v.setText("");
                    final String text = v.getText().toString();

                    // An empty or non-numeric entry marks the field RED with no text, so the
                    // device value is read back and nothing is written.
                    if(text.equals("")) {
                        writeValueToView((EditText) v, null/*output_text*/, null/*toggle_button*/, Color.RED/*color*/, 1/*data*/, 1.0f/*para_step*/, /*write_data_to_txt*/false);
                    }
                    else
                    {
                        // Speed fields use step 0.0125, acceleration, deceleration and S-curve
                        // fields step 10, and P-value fields step 0.01. handleSdoData and
                        // fillWriteInfo use the same step for each field, so a step must change in
                        // all three places together.
                        if(id == R.id.TextView_fu_setup_table_max_speed_with_load_left)
                        {
                            // The typed value is divided by the field's step and truncated to a
                            // long, then shown again as that long times the step, with one
                            // decimal or as many as it has. Example: "50" gives 4000 and shows
                            // "50.0". Text that is not a number was emptied above and does not
                            // get here.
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
                            // Step 10 truncates towards zero. "25" gives 2.5, which is stored as 2
                            // and shown as "20.0".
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
                            // Deceleration times share step 10 with the acceleration times: "350"
                            // gives 35 and is shown as "350.0".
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
                            // S-curve fields also use step 10, matching the OUTPUT_CRV case in
                            // handleSdoData.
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
                            // Step 0.01. Example: "0.5" gives 50 and shows "0.5", "0.55" gives 55
                            // and shows "0.55", the text that fillWriteInfo later parses.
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
                // Returning false leaves the default handling of the Done key to the framework
                // after the field has been updated.
                return false;
            }
        };

        // Passes the same key bit, 1, as the SP5000 idx left button. updateButtonStates enables it
        // only while hasStatus1Bit4 is false and isReadyToRun is true.
        indexLeftButton = findViewById(R.id.Button_fu_setup_menue_idx_left_req);
        indexLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(1);
            }
        });

        // Key bit 2, under the same enabling rule as the left index button.
        indexRightButton = findViewById(R.id.Button_fu_setup_menue_idx_right_req);
        indexRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(2);
            }
        });

        // Uses pulseKeyBits rather than toggleKeyBits, as the SP5000 clean button does. It is
        // enabled while isReadyAlt holds and drawn pressed while hasStatus1Bit4 holds.
        cleanButton = findViewById(R.id.Button_fu_setup_menue_clean_req);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.pulseKeyBits(32);
            }
        });

        // Copies the shown percentage into the left encoder field as a pending entry. Only the
        // display comes from this text: the write that fillWriteInfo builds sends lastPosData as
        // it is when the request goes out. The button is enabled only while the percentage text is
        // GREEN, which the poll cycle sets with a POS_CURRENT read reply.
        leftEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_left_encoder_use_current_pos);
        leftEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValueToView((EditText)null/*output_edit_text*/, leftEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });
        // Same as the left copy button, into the right encoder field, which is sent with sub-index
        // 0xB0.
        rightEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_right_encoder_use_current_pos);
        rightEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValueToView((EditText)null/*output_edit_text*/, rightEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });

        // Same again, into the clean encoder field, which is sent with sub-index 0x40.
        cleanEncoderUsePosButton = findViewById(R.id.Button_fu_setup_menue_clean_encoder_use_current_pos);
        cleanEncoderUsePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValueToView((EditText)null/*output_edit_text*/, cleanEncPosText/*output_text*/, null/*toggle_button*/, 0xFFFF8020/*color*/, (long) ((Float.parseFloat(encoderPosPercentText.getText().toString()))/(0.1f)), 0.1f/*para_step*/, /*write_data_to_txt*/true);
            }
        });

        // Disabled while hasE1Bit1 holds and drawn pressed while hasFlag16Bit7 holds; see
        // updateButtonStates.
        fixPinButton = findViewById(R.id.Button_fu_setup_menue_fix_pin);
        fixPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(4194304);
            }
        });

        // Same enabling rule as the fix pin button, with hasFlag16Bit8 deciding the pressed look.
        drivePinButton = findViewById(R.id.Button_fu_setup_menue_drive_pin);
        drivePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleKeyBits(8388608);
            }
        });

        // Only ever recoloured by updateButtonStates: GREEN while hasFlag16Bit4 holds, otherwise
        // RED. It never gets text here.
        tableOnPositionText = findViewById(R.id.TextView_fu_setup_menue_table_on_position);

        // POS_CURRENT replies fill this text with data times 0.1 and set the bar to the truncated
        // integer part of that value.
        encoderPosPercentText = findViewById(R.id.TextView_fu_setup_menue_encoder_pos_percentage);
        encoderPosProgressBar = findViewById(R.id.ProgressBar_akt_encoder_pos_percentage);
        leftEncPosText = findViewById(R.id.TextView_fu_setup_menue_left_enc_pos);
        rightEncPosText = findViewById(R.id.TextView_fu_setup_menue_right_enc_pos);
        cleanEncPosText = findViewById(R.id.TextView_fu_setup_menue_clean_enc_pos);

        // Every lookup must finish before the listener calls below, which would throw a
        // NullPointerException on a missing field.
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

        // The shared focus listener empties a field when it gains focus and marks it for
        // re-reading when it loses focus; all 25 fields get it.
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

        // One editor listener serves all the fields and dispatches on view id, so a field added
        // here also needs its own branch there.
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
        // Polling starts only after every view has been found, because the first tick reads the
        // colour of each field and updateButtonStates touches every button.
        startPolling();
        // Back and outside taps do not dismiss, so closing always goes through closeDialog, which
        // stops polling and clears globals.referenceEnabled.
        setCancelable(false);
        // Keeps the keyboard closed when the window opens. The focus listener opens it explicitly
        // for the field being edited.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Removes pending ticks before dismissing, so no tick touches the views afterwards. It also
     * clears globals.referenceEnabled.
     */
    public void closeDialog() {
        handler.removeCallbacks(pollRunnable);
        // The SP5000 ref button is enabled only while this flag is true, so it starts disabled in
        // any dialog opened after this one until the flag is set again.
        globals.referenceEnabled = false;
        this.dismiss();
    }

    /**
     * Sets colour and, if write_data_to_txt is set, the text data * para_step with one decimal, or
     * as many as it has up to four (a speed step of 0.0125 needs four).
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

        if (toggle_button != null)
        {
            toggle_button.setTextColor(color);
        }
        else if(output_edit_text != null)
        {
            output_edit_text.setTextColor(color);
            if (write_data_to_txt) {
                // The product is widened from float before formatting, so 4001 times 0.0125 shows
                // as "50.0125" and 2 times 10 as "20.0". No more than four decimals are ever
                // shown.
                output_edit_text.setText(VALUE_FORMAT.format(((float) data) * para_step));
            }
        }
        else if(output_text != null)
        {
            output_text.setTextColor(color);
            if (write_data_to_txt) {
                // The same formatting applies to plain text views, which the encoder and position
                // displays use.
                output_text.setText(VALUE_FORMAT.format(((float) data) * para_step));
            }
        }
    }

    /**
     * Splits the error data into a class (bits 24 to 31), a code (bits 16 to 23) and an additional
     * code (bits 0 to 15). A toast is shown only for the combinations listed below; any other
     * value shows nothing, while the caller has already turned the field RED.
     */
    public void showSdoError(long sdo_data_byte)
    {
        String error_message = null;
        short error_class = (short)((sdo_data_byte >> 24) & 0xFF);
        short error_code = (short)((sdo_data_byte >> 16) & 0xFF);
        int additional_code = (int)(sdo_data_byte & 0xFFFF);

        // Example: data 0x06090030 gives class 6, code 9 and additional code 0x30, which selects
        // the out-of-range message. 0x08000022 gives class 8, code 0 and additional code 0x22,
        // which selects the busy message.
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

        if(error_message != null) {
            toast = Toast.makeText(mainActivity, error_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Runs on every table tick and sets enabled states and drawables from controller flags and the
     * colour of the percentage text. setEnabled is called only when the state changes, while
     * backgrounds are set on every tick.
     */
    public void updateButtonStates()
    {
        // GREEN here means the last POS_CURRENT reply was a read ack and the position timeout has
        // not fired since. A timeout or an error reply makes the text RED, which disables all
        // three copy buttons.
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

        // While hasE1Bit1 holds, both pin buttons are locked.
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

        // The on-position indicator is shown by colour alone, GREEN or RED.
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

        // Index requests need hasStatus1Bit4 clear and isReadyToRun true, the same rule
        // updateButtons applies to the SP5000 idx buttons.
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

        // The pressed drawable mirrors controller flags, not clicks. A click only calls
        // toggleKeyBits, and the look follows when the flag changes.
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

        // The clean button is enabled by isReadyAlt alone, independent of its pressed look above.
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
     * Routes a matched table reply to its field, first by index and then by sub-index, using the
     * same step as the editor listener. read_ack decides whether the text changes: read replies
     * set text and colour, while write acks and errors set only the colour.
     */
    public void handleSdoData(int index, short sub_index, long data, boolean read_ack, int color)
    {
        switch(index)
        {
            // Besides the text, POS_CURRENT replies restart the position timeout, keep the raw
            // value for encoder writes and move the bar. For example, data 523 shows "52.3" and
            // sets the bar to 52 of 100.
            case 0x221C:/*POS_CURRENT*/
                writeValueToView(null/*output_edit_text*/, encoderPosPercentText, null, color, data, 0.1f, read_ack);
                lastPosData = data;
                posTimeoutCounter = 0;
                encoderPosProgressBar.setProgress((int)(0.1f * (float)data));
                break;
            case 0x230A:/*OUTPUT_SPEED*/
                // Sub-indices are tested as bit masks in the order 0x20, 0x4, 0x8, 0x10, 0x42. The
                // tick passes only replies whose sub-index equals the one requested, so each of
                // the five request values lands in its own branch; 0x42, for instance, fails the
                // first four masks.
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
                    // This case is only logged. The field keeps its colour, so it is requested
                    // again on the next pass.
                    Log.e("CustomDialogFuSetupMenue", "UNKNOWN SUB_INDEXVALUE:" + sub_index);
                }
                break;
            // Acceleration, deceleration and S-curve replies follow the same sub-index pattern as
            // the speeds, with step 10.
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
            // Encoder positions use their own sub-indices 0xE, 0xB0 and 0x40 and step 0.1. A reply
            // with 0x40 fails the 0xE and 0xB0 masks and reaches the clean field.
            case 0x2701:/*ENCODER_POS*/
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
            // P-values use the speed fields' sub-index pattern with step 0.01.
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
            // Any other index is only logged and changes no field.
            default:
                Log.e("CustomDialogFuSetupMenue", "UNKNOWN INDEX VALUE:"+index);
                break;
        }
    }

    /**
     * Builds the next table request from the first field that is not GREEN, checking encoders,
     * then speeds, acceleration, deceleration, S-curve and P-values. A pending entry (0xFFFF8020)
     * becomes a write with thirdShort 4; any other colour becomes a read with data 0 and
     * thirdShort 0. With all 28 fields GREEN it reads POS_CURRENT instead.
     */
    public void fillWriteInfo(ParameterRecord fwi)
    {
        if(leftEncPosText.getCurrentTextColor() != Color.GREEN)
        {
            fwi.intValue = 0x2701;/*ENCODER_POS*/
            fwi.secondShort = 0xE;
            // Encoder fields come first, so a copied position is written before any parameter
            // field is read or written.
            if(leftEncPosText.getCurrentTextColor() == 0xFFFF8020)
            {
                // Encoder writes send the latest raw position, not the value shown in the field.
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
                // The value is parsed again from the shown text, not from the long computed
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
            // The clean field uses sub-index 0x42, which handleSdoData tests last, after the four
            // single-bit masks.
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
                // Example: a pending "20.0" from the Done example is written as 2.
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
            // Once every field is confirmed, each cycle reads POS_CURRENT with sub-index 0, which
            // feeds the percentage display and lastPosData.
            fwi.intValue = 0x221C;/*POS_CURRENT*/
            fwi.secondShort = 0x0;
            fwi.longValue = (0);
            fwi.firstShort = 0x40;/*READ*/
            fwi.thirdShort = 0;
        }
    }

    /**
     * The SP5000 variant's part of the constructor: views, listeners (this dialog) and polling.
     */
    private void setupSp5000(Context context) {
        // The SP5000 layout replaces the table one, so the table views stay null from here on.
        setContentView(R.layout.fu_setup_menue_sp5000);

        mainLayout = findViewById(R.id.RelativeLayout_fu_setup_menue_sp5000_main);
        cancelButton = findViewById(R.id.Button_fu_setup_menue_sp5000_cancel);
        // This dialog's onClick handles cancel along with every other SP5000 button.
        cancelButton.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        idxLeftReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_left_req);
        idxRightReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_right_req);
        cleanReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_clean_req);
        sydeRoButton = findViewById(R.id.Button_fu_setup_menue_sp5000_screen_move);
        idxLeftInfiniteButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_left_infinite);
        idxRightInfiniteButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_right_infinite);

        // Both infinite buttons start disabled, and updateButtons enables them on the first tick
        // if its conditions hold.
        idxLeftInfiniteButton.setEnabled(false);
        idxRightInfiniteButton.setEnabled(false);

        idxLeftReqButton.setOnClickListener(this);
        idxRightReqButton.setOnClickListener(this);
        cleanReqButton.setOnClickListener(this);
        sydeRoButton.setOnClickListener(this);
        idxLeftInfiniteButton.setOnClickListener(this);
        idxRightInfiniteButton.setOnClickListener(this);

        resolverInitButton = findViewById(R.id.Button_fu_setup_menue_sp5000_resolver_init);
        measureGearRatioButton = findViewById(R.id.Button_fu_setup_menue_sp5000_meassure_gear_ratio);
        adjReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_adj_req);
        refReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_ref_req);
        determineIncPerIndexButton = findViewById(R.id.Button_fu_setup_menue_sp5000_determine_inc_per_index);

        resolverInitButton.setOnClickListener(this);
        measureGearRatioButton.setOnClickListener(this);
        adjReqButton.setOnClickListener(this);
        refReqButton.setOnClickListener(this);
        determineIncPerIndexButton.setOnClickListener(this);

        indexSpeedEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_index_speed);
        incPerIndexEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_inc_per_index);
        incForCleanEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_inc_for_clean);
        preLiftDownEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_pre_lift_down);
        maxSlipEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_max_slip);
        gearRatioEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_gear_ratio);

        // These five fields are never part of the request cycle. GREEN here only marks them as
        // showing the stored value, and updateButtons keeps refreshing them while they lack focus.
        indexSpeedEdit.setTextColor(Color.GREEN);
        incPerIndexEdit.setTextColor(Color.GREEN);
        incForCleanEdit.setTextColor(Color.GREEN);
        preLiftDownEdit.setTextColor(Color.GREEN);
        maxSlipEdit.setTextColor(Color.GREEN);

        // These fields get an editor listener but no focus listener. Gaining focus does not empty
        // them, and typed text without Done is replaced on the first tick after they lose focus.
        indexSpeedEdit.setOnEditorActionListener(this);
        incPerIndexEdit.setOnEditorActionListener(this);
        incForCleanEdit.setOnEditorActionListener(this);
        preLiftDownEdit.setOnEditorActionListener(this);
        maxSlipEdit.setOnEditorActionListener(this);

        // Display fields for the position and the two encoders, filled only by read replies.
        aktualPositionEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_aktual_position);
        enc1Edit = findViewById(R.id.EditText_fu_setup_menue_sp5000_enc_1);
        enc2Edit = findViewById(R.id.EditText_fu_setup_menue_sp5000_enc_2);
        startRampEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_start_ramp);
        startRampSCurveEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_start_ramp_s_curve);
        stopRampEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_stop_ramp);
        stopRampSCurveEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_stop_ramp_s_curve);
        startRampCwEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_start_ramp_cw);
        startRampSCurveCwEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_start_ramp_s_curve_cw);
        stopRampCwEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_stop_ramp_cw);
        stopRampSCurveCwEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_stop_ramp_s_curve_cw);
        emergencyTorqueEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_emergency_torque);
        targetWindowEdit = findViewById(R.id.EditText_fu_setup_menue_sp5000_target_window);

        // The four main ramp fields, target window and emergency torque get both listeners and
        // take part in the request cycle. The Cw ramp fields get neither and change only through
        // their main field's Done or a read reply.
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

        Log.d("CustomDialogFuSetupMenue", "constructor");
        // Polling starts after every field has been found, because the first tick calls
        // fillWriteInfoSp5000 and updateButtons on them.
        startPolling();
        // With cancelling off, the back key cannot dismiss the dialog past closeDialog. That keeps
        // the poll loop from running on after the dialog is gone and keeps referenceEnabled cleared.
        setCancelable(false);
        // Focus starts on the cancel button; any edit text with a focus listener that gains focus
        // is emptied by onFocusChange.
        cancelButton.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs on every SP5000 tick. It sets enabled states and pressed drawables from controller
     * flags and paramValues[12], then shows stored values in the five integer fields and the gear
     * ratio.
     */
    public void updateButtons() {
        if (!globals.hasE1Bit1() && globals.isTabledConnected()) {
            // The ref button needs referenceEnabled on top of hasE1Bit1 being clear and
            // isTabledConnected. Its click only clears the flag, which disables the button again
            // here.
            if (globals.referenceEnabled) {
                if (!refReqButton.isEnabled()) refReqButton.setEnabled(true);
            } else {
                if (refReqButton.isEnabled()) refReqButton.setEnabled(false);
            }
        } else {
            if (refReqButton.isEnabled()) refReqButton.setEnabled(false);
        }

        // A nonzero status count or hasStatus1Bit1 blocks the adjust button.
        if (globals.getStatusCount() != 0 || globals.hasStatus1Bit1()) {
            if (adjReqButton.isEnabled()) adjReqButton.setEnabled(false);
        } else {
            if (!adjReqButton.isEnabled()) adjReqButton.setEnabled(true);
        }

        // Resolver init and gear ratio measurement share one rule. Determine inc per index below
        // also requires hasStatus1Bit1.
        if (!globals.hasE1Bit1() && globals.isTabledConnected() && !globals.hasStatus1Bit2()) {
            if (!resolverInitButton.isEnabled()) resolverInitButton.setEnabled(true);
            if (!measureGearRatioButton.isEnabled()) measureGearRatioButton.setEnabled(true);
        } else {
            if (resolverInitButton.isEnabled()) resolverInitButton.setEnabled(false);
            if (measureGearRatioButton.isEnabled()) measureGearRatioButton.setEnabled(false);
        }

        if (!globals.hasE1Bit1() && globals.hasStatus1Bit1() && globals.isTabledConnected() && !globals.hasStatus1Bit2()) {
            if (!determineIncPerIndexButton.isEnabled()) determineIncPerIndexButton.setEnabled(true);
        } else {
            if (determineIncPerIndexButton.isEnabled()) determineIncPerIndexButton.setEnabled(false);
        }

        if (!globals.hasStatus1Bit4() && globals.isReadyToRun()) {
            if (!idxLeftReqButton.isEnabled()) idxLeftReqButton.setEnabled(true);
            if (!idxRightReqButton.isEnabled()) idxRightReqButton.setEnabled(true);
        } else {
            if (idxLeftReqButton.isEnabled()) idxLeftReqButton.setEnabled(false);
            if (idxRightReqButton.isEnabled()) idxRightReqButton.setEnabled(false);
        }

        // This button is set on every tick, and its pressed look follows hasE1Bit13 only while it
        // is enabled; when disabled it always looks released.
        if (!globals.hasE1Bit1() && !globals.hasStatus1Bit4() && globals.getStatusCount() == 0) {
            sydeRoButton.setEnabled(true);
            if (globals.hasE1Bit13()) {
                sydeRoButton.setBackgroundResource(R.drawable.button_rounded_pressed);
            } else {
                sydeRoButton.setBackgroundResource(R.drawable.button_rounded);
            }
        } else {
            sydeRoButton.setEnabled(false);
            sydeRoButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if (globals.hasStatus1Bit4()) {
            cleanReqButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        } else {
            cleanReqButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if (globals.isReadyAlt()) {
            if (!cleanReqButton.isEnabled()) cleanReqButton.setEnabled(true);
        } else {
            if (cleanReqButton.isEnabled()) cleanReqButton.setEnabled(false);
        }

        // Both infinite buttons share this rule: hasE1Bit5, hasStatus1Bit2 and hasE1Bit13 must all
        // be clear, and either the table is connected with hasE1Bit1 clear or bit 0x100 or 0x80 of
        // paramValues[12] is set. Either bit being set therefore keeps both buttons enabled
        // without the table.
        if (!globals.hasE1Bit5()
                && !globals.hasStatus1Bit2()
                && !globals.hasE1Bit13()
                && (globals.isTabledConnected() && !globals.hasE1Bit1()
                || (globals.paramValues[12] & 0x100) != 0
                || (globals.paramValues[12] & 0x80) != 0)) {
            if (!idxRightInfiniteButton.isEnabled()) idxRightInfiniteButton.setEnabled(true);
        } else {
            if (idxRightInfiniteButton.isEnabled()) idxRightInfiniteButton.setEnabled(false);
        }

        if (!globals.hasE1Bit5()
                && !globals.hasStatus1Bit2()
                && !globals.hasE1Bit13()
                && (globals.isTabledConnected() && !globals.hasE1Bit1()
                || (globals.paramValues[12] & 0x100) != 0
                || (globals.paramValues[12] & 0x80) != 0)) {
            if (!idxLeftInfiniteButton.isEnabled()) idxLeftInfiniteButton.setEnabled(true);
        } else {
            if (idxLeftInfiniteButton.isEnabled()) idxLeftInfiniteButton.setEnabled(false);
        }

        // Bit 0x80 of paramValues[12] draws the left button pressed and bit 0x100 the right one;
        // onClick reads the same bits.
        if ((globals.paramValues[12] & 0x80) != 0) {
            idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        } else {
            idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded);
        }

        if ((globals.paramValues[12] & 0x100) != 0) {
            idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
        } else {
            idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded);
        }

        // An unfocused integer field shows the stored value from the controller's text on each
        // tick, while a focused one is left alone so it can be edited.
        if (!indexSpeedEdit.hasFocus()) {
            if (!indexSpeedEdit.isInEditMode()) {
                if (indexSpeedEdit.getText().toString() != globals.getSpeedText()) {
                    indexSpeedEdit.setText(globals.getSpeedText());
                }
                indexSpeedEdit.setTextColor(Color.GREEN);
            }
        }

        if (!incPerIndexEdit.hasFocus()) {
            if (!incPerIndexEdit.isInEditMode()) {
                if (incPerIndexEdit.getText().toString() != globals.getIncText()) {
                    incPerIndexEdit.setText(globals.getIncText());
                }
                incPerIndexEdit.setTextColor(Color.GREEN);
            }
        }

        if (!incForCleanEdit.hasFocus()) {
            if (incForCleanEdit.getText().toString() != globals.getInc95Text()) {
                incForCleanEdit.setText(globals.getInc95Text());
            }
            incForCleanEdit.setTextColor(Color.GREEN);
        }

        if (!preLiftDownEdit.hasFocus()) {
            if (!preLiftDownEdit.isInEditMode()) {
                if (preLiftDownEdit.getText().toString() != globals.getInc61Text()) {
                    preLiftDownEdit.setText(globals.getInc61Text());
                }
                preLiftDownEdit.setTextColor(Color.GREEN);
            }
        }

        if (!maxSlipEdit.hasFocus()) {
            if (!maxSlipEdit.isInEditMode()) {
                if (maxSlipEdit.getText().toString() != globals.getInc69Text()) {
                    maxSlipEdit.setText(globals.getInc69Text());
                }
                maxSlipEdit.setTextColor(Color.GREEN);
            }
        }

        // Parameter 68 of station 0 is shown divided by 1000 with three decimals, so 12345 gives
        // "12.345". gearRatioEdit has no listeners, so this is the only place it changes.
        String gearRatioText = String.format(Locale.US, "%.3f",
                (float) globals.stations[0].parameters[68].getValue() / 1000.0f);
        if (gearRatioEdit.getText().toString() != gearRatioText) {
            gearRatioEdit.setText(gearRatioText);
            gearRatioEdit.setTextColor(Color.GREEN);
        }
    }

    /**
     * Routes an SP5000 reply by index alone, since the tick has already matched the sub-index to
     * 0. Steps match fillWriteInfoSp5000 and onEditorAction: 10 for ramps, 0.01 for emergency
     * torque and 1 for the rest. Indices 8988, 8990 and 8992 equal 0x231C, 0x231E and 0x2320,
     * which the table variant uses with sub-indices.
     */
    public void updateFieldForIndex(int index, short subIndex, long data, boolean isSdoReadAck, int color) {
        switch (index) {
            // An aktual position reply sets both encoder fields to 0xFF00FE00, one step off
            // Color.GREEN (0xFF00FF00), so they look green but count as unconfirmed. Whenever no
            // ramp, torque or window field is waiting, enc1 and then enc2 are read next, and the
            // enc2 reply does the same to this field. The three reads thus take turns for as long
            // as the dialog polls.
            case 8758:
                writeValueToView(aktualPositionEdit, null, null, color, (int) data, 1.0f, isSdoReadAck);
                enc1Edit.setTextColor(0xFF00FE00);
                enc2Edit.setTextColor(0xFF00FE00);
                break;
            case 8988:
                writeValueToView(startRampEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8989:
                writeValueToView(startRampCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8990:
                writeValueToView(stopRampEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8991:
                writeValueToView(stopRampCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8992:
                writeValueToView(startRampSCurveEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8993:
                writeValueToView(startRampSCurveCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8994:
                writeValueToView(stopRampSCurveEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 8995:
                writeValueToView(stopRampSCurveCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
                break;
            case 9277:
                writeValueToView(emergencyTorqueEdit, null, null, color, data, 0.01f, isSdoReadAck);
                break;
            case 12319:
                writeValueToView(enc1Edit, null, null, color, (int) data, 1, isSdoReadAck);
                break;
            case 12320:
                writeValueToView(enc2Edit, null, null, color, (int) data, 1, isSdoReadAck);
                // Marks aktual position as unconfirmed again, which starts the next round of
                // position reads.
                aktualPositionEdit.setTextColor(0xFF00FE00);
                break;
            case 13086:
                // targetWindowEdit is passed as the TextView target, and writeValueToView treats
                // it the same way as an edit text.
                writeValueToView(null, targetWindowEdit, null, color, data, 1.0f, isSdoReadAck);
                break;
            default:
                Log.e("CustomDialogFuSetupMenue", "UNKNOWN INDEXVALUE:" + index);
                break;
        }
    }

    /**
     * Fills the next SDO request: a write for fields edited by the user (0xFFFF8020),
     * a read for every other field that is not confirmed yet (not green).
     */
    public void fillWriteInfoSp5000(ParameterRecord writeInfo) {
        Log.e("FU-Setup", "get_fu_sdo_writeinfo ");

        // The order is the four main ramps, the four Cw ramps, emergency torque, target window and
        // then the three position reads, every request with sub-index 0. If every field is GREEN,
        // no branch runs and writeInfo keeps its previous request, which the tick sends again.
        if (startRampEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8988;
            writeInfo.secondShort = 0;
            if (startRampEdit.getCurrentTextColor() == 0xFFFF8020) {
                // Example: a pending "350.0" is written as 35.
                writeInfo.longValue = (long) (Float.parseFloat(startRampEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (startRampSCurveEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8992;
            writeInfo.secondShort = 0;
            if (startRampSCurveEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(startRampSCurveEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (stopRampEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8990;
            writeInfo.secondShort = 0;
            if (stopRampEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(stopRampEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (stopRampSCurveEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8994;
            writeInfo.secondShort = 0;
            if (stopRampSCurveEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(stopRampSCurveEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (startRampCwEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8989;
            writeInfo.secondShort = 0;
            if (startRampCwEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(startRampCwEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (startRampSCurveCwEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8993;
            writeInfo.secondShort = 0;
            if (startRampSCurveCwEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(startRampSCurveCwEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (stopRampCwEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8991;
            writeInfo.secondShort = 0;
            if (stopRampCwEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(stopRampCwEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (stopRampSCurveCwEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 8995;
            writeInfo.secondShort = 0;
            if (stopRampSCurveCwEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(stopRampSCurveCwEdit.getText().toString()) / 10.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (emergencyTorqueEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 9277;
            writeInfo.secondShort = 0;
            if (emergencyTorqueEdit.getCurrentTextColor() == 0xFFFF8020) {
                // Example: a pending "12.5" is written as 1250.
                writeInfo.longValue = (long) (Float.parseFloat(emergencyTorqueEdit.getText().toString()) / 0.01f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (targetWindowEdit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 13086;
            writeInfo.secondShort = 0;
            if (targetWindowEdit.getCurrentTextColor() == 0xFFFF8020) {
                writeInfo.longValue = (long) (Float.parseFloat(targetWindowEdit.getText().toString()) / 1.0f);
                writeInfo.firstShort = 0x22;
                writeInfo.thirdShort = 4;
            } else {
                writeInfo.longValue = 0;
                writeInfo.firstShort = 0x40;
                writeInfo.thirdShort = 0;
            }
        } else if (aktualPositionEdit.getCurrentTextColor() != Color.GREEN) {
            // Position fields are only ever read; a field that is not GREEN still never becomes a
            // write.
            writeInfo.intValue = 8758;
            writeInfo.secondShort = 0;
            writeInfo.longValue = 0;
            writeInfo.firstShort = 0x40;
            writeInfo.thirdShort = 0;
        } else if (enc1Edit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 12319;
            writeInfo.secondShort = 0;
            writeInfo.longValue = 0;
            writeInfo.firstShort = 0x40;
            writeInfo.thirdShort = 0;
        } else if (enc2Edit.getCurrentTextColor() != Color.GREEN) {
            writeInfo.intValue = 12320;
            writeInfo.secondShort = 0;
            writeInfo.longValue = 0;
            writeInfo.firstShort = 0x40;
            writeInfo.thirdShort = 0;
        }
    }

    // ---- listener implementations ----

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Attached only to the four main ramp fields, target window and emergency torque.
        EditText editText = (EditText) view;
        if (hasFocus) {
            // As in the table variant: a pending entry goes with its text, so no write parses it.
            if (editText.getCurrentTextColor() == 0xFFFF8020) editText.setTextColor(Color.GREEN);
            editText.setText("");
            inputMethodManager.showSoftInput(editText, 0);
        }
        // Leaving without Done turns the field RED, so its emptied text is refilled by the next
        // read.
        if (!hasFocus && editText.getCurrentTextColor() != 0xFFFF8020) {
            applyViewValue(view, false);
        }
    }

    /**
     * Handles the IME done action on the edit texts.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Serves the eleven fields given this listener in setupSp5000 and follows one of two
        // paths. Integer parameters are clamped and written at once with writeParameter, while the
        // other fields become pending entries for the poll cycle.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            int viewId = view.getId();

            // Text that is no number, such as a lone sign or point, counts as an empty entry.
            if (Float.isNaN(NumberParser.parseFloatOr(view.getText().toString(), Float.NaN)))
                view.setText("");

            if (view.getText().toString().equals("")) {
                // An empty entry in the four listed integer fields restores the stored value in
                // GREEN. Max slip is not listed, so it goes RED and empty like the cycle fields
                // until updateButtons shows the stored value again on a tick when it has no focus.
                // For cycle fields, RED means the value is read back.
                switch (viewId) {
                    case R.id.EditText_fu_setup_menue_sp5000_inc_for_clean:
                        view.setText("" + globals.stations[0].parameters[95].getValue());
                        view.setTextColor(Color.GREEN);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_index_speed:
                        view.setText("" + globals.stations[0].parameters[62].getValue());
                        view.setTextColor(Color.GREEN);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_inc_per_index:
                        view.setText("" + globals.stations[0].parameters[63].getValue());
                        view.setTextColor(Color.GREEN);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_pre_lift_down:
                        view.setText("" + globals.stations[0].parameters[61].getValue());
                        view.setTextColor(Color.GREEN);
                        break;
                    default:
                        view.setText("");
                        view.setTextColor(Color.RED);
                        break;
                }

            } else {
                switch (viewId) {
                    // Text that passes the float check but not Integer.parseInt, such as "12.5",
                    // falls back to the stored value. The number is then clamped to the
                    // parameter's range, so 800 becomes 500 if maxValue is 500, before it is
                    // written, shown in GREEN and followed by cycleValue24.
                    case R.id.EditText_fu_setup_menue_sp5000_inc_per_index: {
                        int number;
                        try {
                            number = Integer.parseInt(view.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            number = (int) globals.stations[0].parameters[63].getValue();
                        }
                        if (number < globals.stations[0].parameters[63].minValue) {
                            number = (int) globals.stations[0].parameters[63].minValue;
                        }
                        if (number > globals.stations[0].parameters[63].maxValue) {
                            number = (int) globals.stations[0].parameters[63].maxValue;
                        }
                        globals.writeParameter((short) 63, 1, number, true, false, false, false);
                        view.setText("" + number);
                        view.setTextColor(Color.GREEN);
                        cycleValue24();
                        break;
                    }
                    // Target window uses step 1, so "7.9" becomes 7, is shown as "7.0" and is
                    // later written as 7.
                    case R.id.EditText_fu_setup_menue_sp5000_target_window:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 1.0f), 1.0f, true);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_emergency_torque:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 0.01f), 0.01f, true);
                        break;
                    // Same handling as inc per index, applied to parameter 62.
                    case R.id.EditText_fu_setup_menue_sp5000_index_speed: {
                        int number;
                        try {
                            number = Integer.parseInt(view.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            number = (int) globals.stations[0].parameters[62].getValue();
                        }
                        if (number < globals.stations[0].parameters[62].minValue) {
                            number = (int) globals.stations[0].parameters[62].minValue;
                        }
                        if (number > globals.stations[0].parameters[62].maxValue) {
                            number = (int) globals.stations[0].parameters[62].maxValue;
                        }
                        globals.writeParameter((short) 62, 1, number, true, false, false, false);
                        view.setText("" + number);
                        view.setTextColor(Color.GREEN);
                        cycleValue24();
                        break;
                    }
                    // Each main ramp entry is copied to its Cw partner, so both are written: 8988
                    // first, then 8989 later in the order of fillWriteInfoSp5000. Both texts come
                    // from the same parse, so "350" shows "350.0" in each.
                    case R.id.EditText_fu_setup_menue_sp5000_start_ramp:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        writeValueToView(startRampCwEdit, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_start_ramp_s_curve:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        writeValueToView(startRampSCurveCwEdit, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_stop_ramp:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        writeValueToView(stopRampCwEdit, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        break;
                    case R.id.EditText_fu_setup_menue_sp5000_stop_ramp_s_curve:
                        writeValueToView((EditText) view, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        writeValueToView(stopRampSCurveCwEdit, null, null, 0xFFFF8020,
                                (long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
                        break;
                    // Same integer path, applied to parameter 69; the two cases below use
                    // parameters 61 and 95.
                    case R.id.EditText_fu_setup_menue_sp5000_max_slip: {
                        int number;
                        try {
                            number = Integer.parseInt(view.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            number = (int) globals.stations[0].parameters[69].getValue();
                        }
                        if (number < globals.stations[0].parameters[69].minValue) {
                            number = (int) globals.stations[0].parameters[69].minValue;
                        }
                        if (number > globals.stations[0].parameters[69].maxValue) {
                            number = (int) globals.stations[0].parameters[69].maxValue;
                        }
                        globals.writeParameter((short) 69, 1, number, true, false, false, false);
                        view.setText("" + number);
                        view.setTextColor(Color.GREEN);
                        cycleValue24();
                        break;
                    }
                    case R.id.EditText_fu_setup_menue_sp5000_pre_lift_down: {
                        int number;
                        try {
                            number = Integer.parseInt(view.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            number = (int) globals.stations[0].parameters[61].getValue();
                        }
                        if (number < globals.stations[0].parameters[61].minValue) {
                            number = (int) globals.stations[0].parameters[61].minValue;
                        }
                        if (number > globals.stations[0].parameters[61].maxValue) {
                            number = (int) globals.stations[0].parameters[61].maxValue;
                        }
                        globals.writeParameter((short) 61, 1, number, true, false, false, false);
                        view.setText("" + number);
                        view.setTextColor(Color.GREEN);
                        cycleValue24();
                        break;
                    }
                    case R.id.EditText_fu_setup_menue_sp5000_inc_for_clean: {
                        int number;
                        try {
                            number = Integer.parseInt(view.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            number = (int) globals.stations[0].parameters[95].getValue();
                        }
                        if (number < globals.stations[0].parameters[95].minValue) {
                            number = (int) globals.stations[0].parameters[95].minValue;
                        }
                        if (number > globals.stations[0].parameters[95].maxValue) {
                            number = (int) globals.stations[0].parameters[95].maxValue;
                        }
                        globals.writeParameter((short) 95, 1, number, true, false, false, false);
                        view.setText("" + number);
                        view.setTextColor(Color.GREEN);
                        cycleValue24();
                        break;
                    }
                }
            }
        }
        // Returning false lets the framework run its default Done handling.
        return false;
    }

    /**
     * Single click handler for all buttons.
     */
    @Override
    public void onClick(View view) {
        // Only SP5000 button ids are listed here. In the table variant, the buttons have their own
        // anonymous listeners and this method is never attached.
        switch (view.getId()) {
            case R.id.Button_fu_setup_menue_sp5000_cancel:
                closeDialog();
                break;
            case R.id.Button_fu_setup_menue_sp5000_idx_left_req:
                mainActivity.toggleKeyBits(1);
                break;
            case R.id.Button_fu_setup_menue_sp5000_idx_right_req:
                mainActivity.toggleKeyBits(2);
                break;
            case R.id.Button_fu_setup_menue_sp5000_clean_req:
                mainActivity.pulseKeyBits(32);
                break;
            case R.id.Button_fu_setup_menue_sp5000_screen_move:
                // Passes 0x00200000 to toggleKeyBits; updateButtons decides the button's enabled
                // state and look.
                mainActivity.toggleKeyBits(0x00200000);
                break;
            case R.id.Button_fu_setup_menue_sp5000_idx_left_infinite:
                // While the left bit 0x80 is set or hasE1Bit1 holds, parameter 0x7A is written
                // with 0xA0000, otherwise with 0xA0002. The right button below tests bit 0x100 and
                // writes 0xA0001 in the other case.
                if ((globals.paramValues[12] & 0x80) != 0 || globals.hasE1Bit1()) {
                    globals.writeParameter((short) 0x7A, 1, 0xA0000, true, false, false, false);
                } else {
                    globals.writeParameter((short) 0x7A, 1, 0xA0002, true, false, false, false);
                }
                break;
            case R.id.Button_fu_setup_menue_sp5000_idx_right_infinite:
                if ((globals.paramValues[12] & 0x100) != 0 || globals.hasE1Bit1()) {
                    globals.writeParameter((short) 0x7A, 1, 0xA0000, true, false, false, false);
                } else {
                    globals.writeParameter((short) 0x7A, 1, 0xA0001, true, false, false, false);
                }
                break;
            // Resolver init, gear ratio measurement and determine inc per index each pass one bit
            // to toggleKeyBits, while adjust uses pulseKeyBits(16).
            case R.id.Button_fu_setup_menue_sp5000_resolver_init:
                mainActivity.toggleKeyBits(0x20000000);
                break;
            case R.id.Button_fu_setup_menue_sp5000_meassure_gear_ratio:
                mainActivity.toggleKeyBits(0x40000000);
                break;
            case R.id.Button_fu_setup_menue_sp5000_adj_req:
                mainActivity.pulseKeyBits(16);
                break;
            case R.id.Button_fu_setup_menue_sp5000_ref_req:
                // Clearing referenceEnabled disables refReqButton on the next updateButtons pass.
                if (globals.referenceEnabled) {
                    globals.referenceEnabled = false;
                }
                break;
            case R.id.Button_fu_setup_menue_sp5000_determine_inc_per_index:
                mainActivity.toggleKeyBits(0x02000000);
                break;
            default:
                break;
        }
    }

    /**
     * Increments parameter 24, wrapping to its minimum once the maximum is reached.
     */
    public void cycleValue24() {
        // Called after each integer parameter write in onEditorAction. Example with a range of 0
        // to 255: 254 becomes 255, and 255 wraps to 0.
        if (globals.stations[0].parameters[24].getValue() < globals.stations[0].parameters[24].maxValue) {
            globals.writeParameter((short) 24, 1,
                    (int) (globals.stations[0].parameters[24].getValue() + 1), true, false, false, false);
        } else {
            globals.writeParameter((short) 24, 1,
                    (int) globals.stations[0].parameters[24].minValue, true, false, false, false);
        }
    }
}
