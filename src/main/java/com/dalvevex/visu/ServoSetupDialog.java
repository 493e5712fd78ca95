/*
 * A setup dialog for a servo drive that keeps its fields in step with the drive through a runnable
 * polling every 100 ms and one shared ParameterRecord. Each run evaluates at most one new SDO
 * reply and then starts at most one request: a read, a write, or a start request that follows a
 * confirmed write. The text colour of each SDO-backed edit field holds that field's state: green
 * is in sync, orange is edited and due to be written, magenta is written and waiting for the start
 * request, and any other colour means the field must be read back. Motion, jerk and position
 * values skip this cycle and go straight to drive.writeParameter, each followed by advanceParam24.
 * Buttons toggle or pulse key bits on the activity, and updateViews copies drive status flags into
 * the controls on every run.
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

public class ServoSetupDialog extends Dialog implements View.OnFocusChangeListener, TextView.OnEditorActionListener,View.OnClickListener {
    /**
     * The single request record, refilled in place by buildWriteRequest or buildStartRequest and
     * handed to drive.sdoRequest whenever a request starts. pollRunnable accepts a reply only if
     * its index and sub-index equal the ones stored here, so a late reply to an earlier request
     * with another index is ignored. initState creates it.
     */
    public ParameterRecord record;
	public DriveController drive ;
	public MainActivity activity;
	public Button fixPinButton=null;
	public Button drivePinButton=null;
	public TextView tableOnPositionView=null;
	public Button cancelButton=null;
	public Button idxLeftButton=null;
	public Button idxRightButton=null;
	public Button cleanButton=null;
	public Button hmiNoButton=null;
	public Button hmiYesButton=null;
	public Button jerkPlusButton=null;
	public Button jerkMinusButton=null;
	public Button setLeftPosButton=null;
	public Button setRightPosButton=null;
	public Button adjButton=null;
	public Button refButton=null;
	public Button pwrUpSet0Button=null;
	public Button pwrUpSet1Button=null;
	public Button pwrUpSet2Button=null;
	public Button parSwiCond0Button=null;
	public Button parSwiCond1Button=null;
	public Button parSwiCond2Button=null;
	public Button parSwiCond3Button=null;
	
	
	public EditText idxSpeedEdit=null;
	public EditText idxAccEdit=null;
	public EditText idxDecEdit=null;
	public EditText movebackSpeedEdit=null;
	public EditText movebackAccEdit=null;
	public EditText movebackDecEdit=null;
	public EditText cleanSpeedEdit=null;
	public EditText cleanAccEdit=null;
	public EditText cleanDecEdit=null;
	public EditText ctrl1KppEdit=null;
	public EditText ctrl1KpnEdit=null;
	public EditText ctrl1TnnEdit=null;
	public EditText ctrl2KppEdit=null;
	public EditText ctrl2KpnEdit=null;
	public EditText ctrl2TnnEdit=null;
	public EditText pwrUpSetEdit=null;
	public EditText parSwiCondEdit=null;
	public EditText clsetVThresholdEdit=null;
	public EditText jerkValEdit=null;
	public EditText leftPosEdit=null;
	public EditText rightPosEdit=null;
	
	public InputMethodManager inputMethodManager;
	public Handler handler;
	/**
	 * Set by the HMI yes and no buttons and read by buildWriteRequest, which turns the HMI status
	 * read into a write of 0 for yes or 1 for no. If both are set, no wins because it is applied
	 * second. Both are cleared when the write to index 12346 sub-index 1 is acknowledged.
	 */
	public  boolean hmiYesPressed ;
	public  boolean hmiNoPressed;
	
	/**
	 * applyParameterAck clears each of these two flags when it sets the other: an HMI status reply
	 * sets hmiStateReceived and clears aktPosReceived, and a position reply does the reverse. Once
	 * no field needs reading or writing, buildWriteRequest therefore alternates between reading
	 * the HMI status and reading the position.
	 */
	public boolean hmiStateReceived =false;
	public boolean aktPosReceived =false;
	
	public View mainLayout;
	
	public boolean pendingWrite  = false; // Merkt sich ob ein Write auf ack wartet
	
	/**
	 * Only declared and initialised in the code shown; nothing here reads or changes it.
	 */
	public int sendCount  = 0;

	public boolean forceRefresh = true; // Erzwingt Neuaufbau des Requests auch wenn noch keine Antwort da war
	public int refreshCycles = 0;       // Zählt die erzwungenen Neuaufbauten des Requests
	private static final int MAX_IGNORE_CYCLES = 10; // Nach so vielen Durchläufen (100mS Ticks) ohne neue Antwort wird der Request neu aufgebaut
	/**
	 * Holds the most recent error toast that showSdoError built and showed.
	 */
	public Toast errorToast;

	/**
	 * Runs since the last request went out. It is reset on every send and again when it passes
	 * MAX_IGNORE_CYCLES.
	 */
	public int tickCount;
	
  // write process
    public int phase = 0;
    /**
     * The reply counter sampled when the last request was sent. Any later value that differs marks
     * a new reply to evaluate.
     */
    public short lastReplyCounter ;	
    
    /**
     * Posted on handler every 100 ms while the activity shows the setup screen. Each run first
     * evaluates a new reply, then possibly starts the next request, then refreshes the views, and
     * finally reposts itself or closes the dialog. This order matters because the reply changes
     * the colours and phase that the request step reads.
     */
    public final Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			
			short replyCommand;
			int replyIndex;
			short  replySubIndex;
			long   replyData;  

			// Neue Antworten unbestimmt welcher Antworttyp ausgewertet
			if (drive.hasSdoResponse()) {
            // All four reply fields are read once at the start of the run, so both phase branches
            // test the same snapshot of the reply.
            replyCommand = drive.getSdoReplyCommand();
            replyIndex = drive.getSdoReplyIndex();
            replySubIndex = drive.getSdoReplySubIndex();
            replyData = drive.getSdoReplyData();

            // A reply is new when the reply counter differs from the value stored when the last
            // request went out. The send block below stores it again, so each reply is evaluated
            // exactly once. It must be evaluated before the next request is built, because it
            // changes the colours and phase that buildWriteRequest reads.
            if (lastReplyCounter != drive.getSdoReplyCounter()) {

			// Phase 0 handles ordinary reads and writes of the fields. Phase 1 only waits for the
			// acknowledgement of the start request that buildStartRequest builds.
			switch (phase) {
				case 0:
                    // A negative value in any reply field skips the reply, and so does a reply
                    // whose index or sub-index differs from the current request.
                    if (replyCommand < 0 || replyIndex < 0 || replySubIndex < 0 || replyData < 0L) break;
                    if (replyIndex != record.intValue || replySubIndex != record.secondShort) break;

                    // Command 0x80 is handled as an error. The field turns red with its text
                    // unchanged, so buildWriteRequest reads it back on a later run, and a toast
                    // shows the decoded error data.
                    if (replyCommand == 0x80) {
                        applyParameterAck(replyIndex, replySubIndex, replyData, false, 0xFFFF0000);
                        // showSdoError reads the same replyData that applyParameterAck has just
                        // received; applyParameterAck does not touch the text because read_ack is
                        // false.
                        showSdoError(replyData);
                    } else if (replyCommand == 0x60 && (record.firstShort & 242) == 34) {
					
					// The acknowledged write of the HMI status uses up the button flags, so the
					// same choice is not sent again.
					if (replyIndex == 12346 && replySubIndex==1) {
						hmiYesPressed=false;
						hmiNoPressed=false;	
					}
					
                        // Fields of indices 12305 to 12307 turn magenta, not green, after a write
                        // acknowledgement. They turn green only when the phase 1 start request is
                        // acknowledged. Until then phase 1 keeps buildWriteRequest from running,
                        // which would otherwise pick a magenta field up as a pending write. Other
                        // indices, here 12346, go straight to green.
                        switch(replyIndex){
							case 12305:
							case 12306:
							case 12307:
								applyParameterAck(replyIndex, replySubIndex, replyData, false, 0xFFFF00FF);
								break;
							default:
								applyParameterAck(replyIndex, replySubIndex, replyData, false, 0xFF00FF00);
								break;
						}
					
                        // pendingWrite is set only when buildWriteRequest built a write. Setting
                        // phase to 1 makes the next send call buildStartRequest instead of
                        // buildWriteRequest.
                        if (pendingWrite) {
                            pendingWrite = false;
                            phase = 1;
                        }
                    } else if ((replyCommand & 242) == 66 && record.firstShort == 64) {
                        applyParameterAck(replyIndex, replySubIndex, replyData, true, 0xFF00FF00);
                    }
                    break;
				case 1:
					 // In phase 1 the current request is the start request, so only replies for
					 // index 12292 sub-index 1 pass this check.
					 if (replyCommand < 0 || replyIndex < 0 || replySubIndex < 0 || replyData < 0L) break;
                    if (replyIndex != record.intValue || replySubIndex != record.secondShort) break;

                    // An error here leaves phase at 1 and leaves the magenta fields as they are,
                    // so the next run sends the start request again.
                    if (replyCommand == 0x80) {
                        showSdoError(replyData);
                    } else if (replyCommand == 0x60 && (record.firstShort & 242) == 34) {
                        // Phase returns to 0 before the recolouring, so the next request is built
                        // by buildWriteRequest.
                        phase = 0;

                        // Each magenta field turns green with read_ack false, so its text stays as
                        // shown and the 0 passed as data is not displayed. The index and sub-index
                        // pairs here must match the cases in applyParameterAck, or the recolouring
                        // lands on a different field.
                        if (ctrl1KppEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12306, (short) 3, 0, false, 0xFF00FF00);
                        if (ctrl1KpnEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12306, (short) 1, 0, false, 0xFF00FF00);
                        if (ctrl1TnnEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12306, (short) 2, 0, false, 0xFF00FF00);
                        if (ctrl2KppEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12307, (short) 3, 0, false, 0xFF00FF00);
                        if (ctrl2KpnEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12307, (short) 1, 0, false, 0xFF00FF00);
                        if (ctrl2TnnEdit.getCurrentTextColor()==0xFFFF00FF)
                            applyParameterAck(12307, (short) 2, 0, false, 0xFF00FF00);
						if (clsetVThresholdEdit.getCurrentTextColor()==0xFFFF00FF)
							applyParameterAck(12305, (short) 29, 0, false, 0xFF00FF00);
						if (parSwiCondEdit.getCurrentTextColor()==0xFFFF00FF)
							applyParameterAck(12305, (short) 26, 0, false, 0xFF00FF00);
						if (pwrUpSetEdit.getCurrentTextColor()==0xFFFF00FF)
							applyParameterAck(12305, (short) 24, 0, false, 0xFF00FF00);
						
                    }
                    break;
             }
            }
        }

    // Implementierte Refreshroutine
		tickCount++;
        // Nach mehr als 10 Runs erzwingen wir den Neustart des Sende-Requests
        if (tickCount > MAX_IGNORE_CYCLES) {
            // Worked example: after a send tickCount is 0. The eleventh run without a new reply
            // raises it to 11, which is above 10, so about 1.1 s after a send the request is
            // rebuilt and sent again. refreshCycles counts these forced resends.
            tickCount = 0;
            forceRefresh = true;
            refreshCycles++;
        }
        // Request nur starten wenn sich der Antwortzähler geändert hat oder ein Force Refresh erzwungen wurde
        if (drive.hasSdoResponse()&& lastReplyCounter != drive.getSdoReplyCounter() || forceRefresh) {
                // The request is built from the colours as they stand after the reply evaluation
                // above. Phase 1 always sends the start request; phase 0 sends the next read,
                // write or position or HMI poll.
                switch (phase) {
                    case 0:
                        buildWriteRequest(record);
                        break;
                    case 1:
                        buildStartRequest(record);
                        break;
                }
				// REQUEST ANSTOSSEN 
                drive.sdoRequest.setRequest(record.firstShort, record.intValue, record.secondShort,
                        record.longValue, record.thirdShort);
                // Storing the current reply counter here is what makes the next differing counter
                // count as the reply to this request.
                lastReplyCounter = drive.getSdoReplyCounter();
                // Resetting tickCount and forceRefresh at each send makes the timeout count from
                // this request.
                tickCount = 0;
                forceRefresh = false;
        }
			
		
			// Daten agzeigen
            updateViews();
			// Falls nicht mehr im Setupscreen den Setup Dialog schliessen
			if (activity!=null){
			// Polling goes on only while the screen manager reports the setup screen; otherwise
			// the dialog closes itself, which also removes the pending callbacks. With a null
			// activity neither branch runs, so the runnable is not posted again and polling stops
			// without dismissing the dialog.
			if(activity.screenManager.getCurrentScreen() == ScreenManager.SCREEN_SETUP)
				handler.postDelayed(pollRunnable, 100);
			else
				closeDialog();
				}
		}
	};


	/**
	 * The current drive position from index 24676. The set-left and set-right buttons store the
	 * value shown here as a position parameter.
	 */
	public EditText aktPosEdit;

	/**
	 * Inflates the layout, looks up each control and registers this dialog as their click, editor
	 * and focus listener, then starts polling through initState. The motion and jerk fields are
	 * filled from the drive's parameter values and set green. The controller and threshold fields
	 * get no colour here, so buildWriteRequest reads them from the drive first unless the layout
	 * already gives them exactly this green.
	 */
	public ServoSetupDialog(Context context, MainActivity act,int theme, DriveController controller)
	{
	
		super(context,theme);
		drive = controller;
		activity=act;
		setContentView(R.layout.fu_setup_menue_s_type_servo);
		// Layoutpointer
		mainLayout = findViewById(R.id.RelativeLayout_fu_setup_menue_s_type_servo_main);
		cancelButton = findViewById(R.id.Button_fu_setup_menue_s_servo_cancel);
		cancelButton.setOnClickListener(this);
		inputMethodManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		idxLeftButton = findViewById(R.id.Button_fu_setup_menue_s_servo_idx_left_req);
		idxRightButton = findViewById(R.id.Button_fu_setup_menue_s_servo_idx_right_req);
		cleanButton = findViewById(R.id.Button_fu_setup_menue_s_servo_clean_req);
		idxLeftButton.setOnClickListener(this);
		idxRightButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);
		adjButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_adj_req);
		refButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_ref_req);
		adjButton.setOnClickListener(this);
		refButton.setOnClickListener(this);
		
		setLeftPosButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_set_left_pos);
		setRightPosButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_set_right_pos);
		setLeftPosButton.setOnClickListener(this);
		setRightPosButton.setOnClickListener(this);
		
		
		fixPinButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_fix_pin);
    	drivePinButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_drive_pin);
		fixPinButton.setOnClickListener(this);
		drivePinButton.setOnClickListener(this);
		
		jerkPlusButton=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_jerk_plus);
		jerkMinusButton=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_jerk_minus);
		jerkPlusButton.setOnClickListener(this);
		jerkMinusButton.setOnClickListener(this);
		
		hmiYesButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_hmi_yes);
		hmiNoButton = (Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_hmi_no);
		hmiYesButton.setOnClickListener(this);
		hmiNoButton.setOnClickListener(this);
		
		pwrUpSet0Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_pwrupparset0);
		pwrUpSet1Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_pwrupparset1);
		pwrUpSet2Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_pwrupparset2);
		pwrUpSet0Button.setOnClickListener(this);
		pwrUpSet1Button.setOnClickListener(this);
		pwrUpSet2Button.setOnClickListener(this);
		
		parSwiCond0Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_parswicond0);
		parSwiCond1Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_parswicond1);
		parSwiCond2Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_parswicond2);
		parSwiCond3Button=(Button)findViewById(R.id.Button_fu_setup_menue_s_type_servo_parswicond3);
		parSwiCond0Button.setOnClickListener(this);
		parSwiCond1Button.setOnClickListener(this);
		parSwiCond2Button.setOnClickListener(this);
		parSwiCond3Button.setOnClickListener(this);
		
        tableOnPositionView = (TextView)findViewById(R.id.TextView_fu_setup_menue_s_type_servo_table_on_position);
		jerkValEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_jerk_val);
		
		rightPosEdit = (EditText)findViewById(R.id.EditText_fu_setup_menue_s_type_servo_right_pos);
		leftPosEdit = (EditText)findViewById(R.id.EditText_fu_setup_menue_s_type_servo_left_pos);
		
		// Plain green marks these fields as showing the drive value; updateViews sets the same
		// colour again on each run while they are unfocused.
		leftPosEdit.setTextColor(0xFF00FF00);
		rightPosEdit.setTextColor(0xFF00FF00);
		
		idxSpeedEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_idx_speed);
		idxAccEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_idx_acc);
		idxDecEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_idx_dec);
		movebackSpeedEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_moveback_speed);
		movebackAccEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_moveback_acc);
		movebackDecEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_moveback_dec);
		cleanSpeedEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_clean_speed);
		cleanAccEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_clean_acc);
		cleanDecEdit = (EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_clean_dec);
		ctrl1KppEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl1_kpp);
		ctrl1KpnEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl1_kpn);
		ctrl1TnnEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl1_tnn);
		ctrl2KppEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl2_kpp);
		ctrl2KpnEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl2_kpn);
		ctrl2TnnEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl2_tnn);
		
		pwrUpSetEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_ctrl_pwrupparset);
		parSwiCondEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_clset_parswicond);
		clsetVThresholdEdit =(EditText)findViewById(R.id.TextView_fu_setup_table_s_servo_clset_v_threshold);
		
		idxSpeedEdit.setTextColor(0xFF00FF00);
		idxAccEdit.setTextColor(0xFF00FF00);
		idxDecEdit.setTextColor(0xFF00FF00);
		movebackSpeedEdit.setTextColor(0xFF00FF00);
		movebackAccEdit.setTextColor(0xFF00FF00);
		movebackDecEdit.setTextColor(0xFF00FF00);
		cleanSpeedEdit.setTextColor(0xFF00FF00);
		cleanAccEdit.setTextColor(0xFF00FF00);
		cleanDecEdit.setTextColor(0xFF00FF00);
		
		// Every motion, controller and threshold field reacts to the Done action. pwrUpSetEdit and
		// parSwiCondEdit get no editor listener; their values come from the choice buttons.
		idxSpeedEdit.setOnEditorActionListener(this);
		idxAccEdit.setOnEditorActionListener(this);
		idxDecEdit.setOnEditorActionListener(this);
		movebackSpeedEdit.setOnEditorActionListener(this);
		movebackAccEdit.setOnEditorActionListener(this);
		movebackDecEdit.setOnEditorActionListener(this);
		cleanSpeedEdit.setOnEditorActionListener(this);
		cleanAccEdit.setOnEditorActionListener(this);
		cleanDecEdit.setOnEditorActionListener(this);
		ctrl1KppEdit.setOnEditorActionListener(this);
		ctrl1KpnEdit.setOnEditorActionListener(this);
		ctrl1TnnEdit.setOnEditorActionListener(this);
		ctrl2KppEdit.setOnEditorActionListener(this);
		ctrl2KpnEdit.setOnEditorActionListener(this);
		ctrl2TnnEdit.setOnEditorActionListener(this);
		clsetVThresholdEdit.setOnEditorActionListener(this);
		// Only the SDO-backed fields get the focus listener, as in the FU setup dialogs.
		ctrl1KppEdit.setOnFocusChangeListener(this);
		ctrl1KpnEdit.setOnFocusChangeListener(this);
		ctrl1TnnEdit.setOnFocusChangeListener(this);
		ctrl2KppEdit.setOnFocusChangeListener(this);
		ctrl2KpnEdit.setOnFocusChangeListener(this);
		ctrl2TnnEdit.setOnFocusChangeListener(this);
		clsetVThresholdEdit.setOnFocusChangeListener(this);
		
		// The extended-settings control switches between the two table layouts in onClick.
		View l = findViewById(R.id.Button_fu_setup_menue_s_servo_extended_settings);
		l.setOnClickListener(this);
		
		aktPosEdit = (EditText)findViewById(R.id.EditText_fu_setup_menue_s_type_servo_akt_pos);
		// initState runs after all views exist, and the first poll comes 100 ms after it posts the
		// runnable.
		initState();
		// Dialog ist nur mit Cancel Button zu verlassen
		setCancelable(false);
		// Focus goes to the cancel button, so no edit field starts focused; a field that gains
		// focus has its text cleared.
		cancelButton.requestFocus();
		
		// The soft keyboard stays hidden when the dialog opens; onFocusChange shows it when a
		// field gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Parameter 75 is shown as its number when positive and as OFF for zero or below;
		// updateViews keeps to the same rule.
		if (drive.stations[0].parameters[75].getValue()>0)
			jerkValEdit.setText(""+drive.stations[0].parameters[75].getValue());
		else 
			jerkValEdit.setText("OFF");
		// The index speed text comes from drive.getSpeedText(), while onEditorAction writes and
		// restores this field as parameter 62.
		idxSpeedEdit.setText(drive.getSpeedText());
		idxAccEdit.setText(""+drive.stations[0].parameters[71].getValue());
		idxDecEdit.setText(""+drive.stations[0].parameters[72].getValue());
		movebackSpeedEdit.setText(""+drive.stations[0].parameters[70].getValue());
		movebackDecEdit.setText(""+drive.stations[0].parameters[74].getValue());
		movebackAccEdit.setText(""+drive.stations[0].parameters[73].getValue());
		cleanSpeedEdit.setText(""+drive.stations[0].parameters[78].getValue());
		cleanDecEdit.setText(""+drive.stations[0].parameters[80].getValue());
		cleanAccEdit.setText(""+drive.stations[0].parameters[79].getValue());
	
		
		jerkValEdit.setTextColor(0xFF00FF00);
		idxSpeedEdit.setTextColor(0xFF00FF00);
		idxAccEdit.setTextColor(0xFF00FF00);
		idxDecEdit.setTextColor(0xFF00FF00);
		movebackSpeedEdit.setTextColor(0xFF00FF00);
		movebackAccEdit.setTextColor(0xFF00FF00);
		movebackDecEdit.setTextColor(0xFF00FF00);	
		cleanSpeedEdit.setTextColor(0xFF00FF00);
		cleanAccEdit.setTextColor(0xFF00FF00);
		cleanDecEdit.setTextColor(0xFF00FF00);	

	}
	

	/**
	 * Turns the field red, which makes buildWriteRequest read it back. The text is kept unless
	 * write_data_to_txt is true, in which case it becomes 1.
	 */
	public final void markInvalid(View v, boolean write_data_to_txt) {
		setViewState( (EditText)v, null, null, 0xFFFF0000,1,1,write_data_to_txt);
	}
	
	/**
	 * Resets the write state machine and starts polling, with the first run 100 ms after this
	 * call. It has to run before the first tick because the runnable reads record and handler.
	 * refreshCycles starts again from 0.
	 */
	public final void initState(){
		phase=0;
		record = new ParameterRecord();
		handler = new Handler();
		handler.postDelayed(pollRunnable, 100);
		forceRefresh = true;
		refreshCycles =0;
		pendingWrite=false;
	}
	/**
	 * Removing the callbacks stops the 100 ms polling before the dialog is dismissed.
	 * referenceEnabled is cleared on every close.
	 */
	public void closeDialog()
	{
		handler.removeCallbacks(pollRunnable);
		// Clearing referenceEnabled here means the reference button starts disabled the next time
		// a dialog reads the flag.
		drive.referenceEnabled=false;
		this.dismiss();
	}
	
 /* setViewState sets a view to the given tuple of (view, color, initial data) values. The first
	 * non-null of button, edit and text is used
	 */
	public void setViewState( EditText edit, TextView text, Button button, int color, long data,float step_factor,boolean write_data_to_txt)
	{
		// A button gets only the colour. An edit or text view also gets data as decimal text when
		// write_data_to_txt is true, so data 20 becomes the text 20.
		if (( button != null )) {
			button.setTextColor( color);
		}
		else if (( edit != null ) ) {
			edit.setTextColor( color );
			if (write_data_to_txt) {
				edit.setText(""+data);
			}
		}
		else if (( text != null ) ) {
			text.setTextColor( color );
			if( write_data_to_txt ) {
				text.setText(""+data);
			}
		}
	} 
	
	/**
	 * Splits the 32-bit error data of a 0x80 reply into its top byte, the byte below it and the
	 * low 16 bits, and shows them as hexadecimal in a short toast. Example: data 0x06020000 gives
	 * the text SDO-Error: Class6 Code2 :0.
	 */
	public void showSdoError(long sdo_data_byte)
    {
        short error_class;
        short error_code;
        int   additional_code;
        String error_message;
		
        error_class = (short)(((sdo_data_byte >> 24) & 0xFF));
        error_code = (short)(((sdo_data_byte >> 16) & 0xFF));
        additional_code = (int)((sdo_data_byte & 0xFFFF));

	     error_message = new String ( "SDO-Error: Class"
	             + Integer.toString(error_class, 16)
	             + " Code" + Integer.toString(error_code, 16)
	             + " :"+ Integer.toString(additional_code, 16)
	     );
	     
        // activity serves as the toast context, so this runs only with a non-null activity.
        errorToast = Toast.makeText(activity, error_message, Toast.LENGTH_SHORT);
        errorToast.show();
        
    } /* showSdoError() */
	
	/**
	 * Called on every run after the request step. Each setEnabled call is guarded by the current
	 * state, so it runs only when the state has to change. Text fields are refreshed only while
	 * unfocused, so the user's typing is not overwritten, and they are set green each time they
	 * are refreshed.
	 */
	public void updateViews() {
		
		
		// The table-on-position indicator is green while flag 16 bit 4 is set and red otherwise.
		if (drive.hasFlag16Bit4())
		{
			if (tableOnPositionView.getCurrentTextColor()!=0xFF00FF00)
			{
				tableOnPositionView.setTextColor(0xFF00FF00);
			}
		}
		else
		{
			if (tableOnPositionView.getCurrentTextColor()!=0xFFFF0000)
				tableOnPositionView.setTextColor(0xFFFF0000);
		}
		
		
		// While E1 bit 1 is set, both pin buttons are disabled. The same bit also disables the
		// reference button below.
		if (drive.hasE1Bit1())
		{
			if (fixPinButton.isEnabled())
				fixPinButton.setEnabled(false);
			if (drivePinButton.isEnabled())
				drivePinButton.setEnabled(false);
		}
		else
		{
			if (!fixPinButton.isEnabled())
				fixPinButton.setEnabled(true);
			if (!drivePinButton.isEnabled())
				drivePinButton.setEnabled(true);
		}
		
		
		// The pressed look of the two pin buttons comes from flag 16 bits 7 and 8, not from the
		// key bits that their clicks toggle.
		if (drive.hasFlag16Bit7()) {
			fixPinButton.setBackgroundResource(R.drawable.button_rounded_pressed);
		} else {
			fixPinButton.setBackgroundResource(R.drawable.button_rounded);
		} 
	
		
		if (drive.hasFlag16Bit8()) {
			drivePinButton.setBackgroundResource(R.drawable.button_rounded_pressed);
		} else {
			drivePinButton.setBackgroundResource(R.drawable.button_rounded);
		} 
		
		
		// The reference button is enabled only while pin control is unlocked, a reference is
		// available and referenceEnabled is set. Pressing it clears referenceEnabled.
		if ( (drive.hasE1Bit1())||(!drive.isTabledConnected()))
		{
			if (refButton.isEnabled())
				refButton.setEnabled(false);
		}
		else    
		{
			
			if (drive.referenceEnabled )
			{
				if (!refButton.isEnabled())
					refButton.setEnabled(true);
			}	
			else
			{
				if (refButton.isEnabled())
					refButton.setEnabled(false);
			} 
		} 
		
		// The adjust button needs a status count of 0 with status-1 bit 1 clear, while the index
		// buttons below need that bit set. So one run never enables the adjust button and the
		// index buttons together.
		if ((drive.getStatusCount()==0x00)&&(!drive.hasStatus1Bit1()))
		{
			if (!adjButton.isEnabled())
				adjButton.setEnabled(true);
		}
		else
		{
			if (adjButton.isEnabled())
				adjButton.setEnabled(false);
		} 
		
		
		
		// The index buttons also need status-1 bit 4 clear and isReadyToRun true.
		if ((drive.hasStatus1Bit1())&&(drive.getStatusCount()==0x00)&&(!drive.hasStatus1Bit4())&&(drive.isReadyToRun()))
		{
			if (!idxLeftButton.isEnabled())
				idxLeftButton.setEnabled(true);
			if (!idxRightButton.isEnabled())
				idxRightButton.setEnabled(true);
		}
		else
		{
			if (idxLeftButton.isEnabled())
				idxLeftButton.setEnabled(false);
			if (idxRightButton.isEnabled())
				idxRightButton.setEnabled(false);
		}
		
		
		// The clean button looks pressed while status-1 bit 4 is set; that same bit keeps the
		// index buttons disabled.
		if (drive.hasStatus1Bit4()) {
			cleanButton.setBackgroundResource(R.drawable.button_rounded_pressed);				
		} else {
			cleanButton.setBackgroundResource(R.drawable.button_rounded);
		} 
		
		
		
		// The clean button needs status-1 bit 1, isReadyAlt and a status count of 0.
		if ((drive.hasStatus1Bit1())&&(drive.isReadyAlt())&&(drive.getStatusCount()==0x00))
		{
			if (!cleanButton.isEnabled())
				cleanButton.setEnabled(true);
		}
		else
		{
			if (cleanButton.isEnabled())
				cleanButton.setEnabled(false);
		}
		
		
		// Parameters 76 and 77 are the left and right positions that the set buttons write.
		if ( !leftPosEdit.hasFocus())
		{
			if (leftPosEdit.getText().toString()!= new String(""+drive.stations[0].parameters[76].getValue()))
				leftPosEdit.setText(""+drive.stations[0].parameters[76].getValue());
			leftPosEdit.setTextColor(0xFF00FF00);
		}
	
		if ( !rightPosEdit.hasFocus())
		{
			if (rightPosEdit.getText().toString()!= new String(""+drive.stations[0].parameters[77].getValue()))
				rightPosEdit.setText(""+drive.stations[0].parameters[77].getValue());
			rightPosEdit.setTextColor(0xFF00FF00);
		}
		
		// While unfocused, jerkValEdit follows parameter 75 with the same OFF rule as in the
		// constructor.
		if ( !jerkValEdit.hasFocus())
		{
			if (drive.stations[0].parameters[75].getValue()>0)
			{
				if (jerkValEdit.getText().toString()!= new String(""+drive.stations[0].parameters[75].getValue()))
					jerkValEdit.setText(""+drive.stations[0].parameters[75].getValue());
			}
			else
			{
				if (jerkValEdit.getText().toString()!= "OFF")
					jerkValEdit.setText("OFF");
			}
			jerkValEdit.setTextColor(0xFF00FF00);
		}
		// The speed shown here comes from getSpeedText, but onEditorAction restores and writes it
		// as parameter 62.
		if ( !idxSpeedEdit.hasFocus())
		{
			if (idxSpeedEdit.getText().toString()!= drive.getSpeedText())
				idxSpeedEdit.setText(drive.getSpeedText());
			idxSpeedEdit.setTextColor(0xFF00FF00);
		}
		if ( !idxAccEdit.hasFocus())
		{
			if (idxAccEdit.getText().toString()!= new String(""+drive.stations[0].parameters[71].getValue()))
				idxAccEdit.setText(""+drive.stations[0].parameters[71].getValue());
			idxAccEdit.setTextColor(0xFF00FF00);
		}
		if ( !idxDecEdit.hasFocus())
		{
			if (idxDecEdit.getText().toString()!=new String( ""+drive.stations[0].parameters[72].getValue()))
				idxDecEdit.setText(""+drive.stations[0].parameters[72].getValue());
			idxDecEdit.setTextColor(0xFF00FF00);
		}
		
		if ( !movebackSpeedEdit.hasFocus())
		{
			if (movebackSpeedEdit.getText().toString()!=new String( ""+drive.stations[0].parameters[70].getValue()))
				movebackSpeedEdit.setText(""+drive.stations[0].parameters[70].getValue());
			movebackSpeedEdit.setTextColor(0xFF00FF00);
		}
		if ( !movebackAccEdit.hasFocus())
		{
			if (movebackAccEdit.getText().toString()!= new String( ""+drive.stations[0].parameters[73].getValue()))
				movebackAccEdit.setText(""+drive.stations[0].parameters[73].getValue());
			movebackAccEdit.setTextColor(0xFF00FF00);
		}
		if ( !movebackDecEdit.hasFocus())
		{
			if (movebackDecEdit.getText().toString()!=new String( ""+drive.stations[0].parameters[74].getValue()))
				movebackDecEdit.setText(""+drive.stations[0].parameters[74].getValue());
			movebackDecEdit.setTextColor(0xFF00FF00);
		}	
		
		if ( !cleanSpeedEdit.hasFocus())
		{
			if (cleanSpeedEdit.getText().toString()!= new String(""+drive.stations[0].parameters[78].getValue()))
				cleanSpeedEdit.setText(""+drive.stations[0].parameters[78].getValue());
			cleanSpeedEdit.setTextColor(0xFF00FF00);
		}
		if ( !cleanAccEdit.hasFocus())
		{
			if (cleanAccEdit.getText().toString()!= new String(""+drive.stations[0].parameters[79].getValue()))
				cleanAccEdit.setText(""+drive.stations[0].parameters[79].getValue());
			cleanAccEdit.setTextColor(0xFF00FF00);
		}
		if ( !cleanDecEdit.hasFocus())
		{
			if (cleanDecEdit.getText().toString()!= new String(""+drive.stations[0].parameters[80].getValue()))
				cleanDecEdit.setText(""+drive.stations[0].parameters[80].getValue());
			cleanDecEdit.setTextColor(0xFF00FF00);
		}
	} 
	
	/**
	 * Applies a reply or a confirmation to the view chosen by index and sub-index. With read_ack
	 * true the text is replaced by data; with false only the colour changes. Unknown indices are
	 * logged; unknown sub-indices of known indices are ignored.
	 */
	public void applyParameterAck(int index, short sub_index, long data, boolean read_ack, int color )
	{
		switch (index) {
			case 12305 :
				switch (sub_index) {
					case 29:
						setViewState(clsetVThresholdEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					case 26: // Parswicond
						setViewState(parSwiCondEdit, null, null, color, data, (float) 1.0, read_ack);
						parSwiCond0Button.setBackgroundResource(R.drawable.button_rounded);
						parSwiCond1Button.setBackgroundResource(R.drawable.button_rounded);
						parSwiCond2Button.setBackgroundResource(R.drawable.button_rounded);
						parSwiCond3Button.setBackgroundResource(R.drawable.button_rounded);
						// The choice buttons show the value only once it is confirmed green. All
						// of them are first drawn unpressed, then the text is parsed and truncated
						// to an int and the matching button is drawn pressed. Values outside 0 to
						// 3, and red or magenta states, leave all of them unpressed; text 2, for
						// example, presses parSwiCond2Button.
						if (color==0xFF00FF00)
						{
						    switch ((int)NumberParser.parseFloatOr( parSwiCondEdit.getText().toString(), 0.0f))
							{
								case 0:
									parSwiCond0Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								case 1:
									parSwiCond1Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								case 2:
									parSwiCond2Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								case 3:
									parSwiCond3Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								}
						}
						break;
					case 24: // Pwr up set
						setViewState(pwrUpSetEdit, null, null, color, data, (float) 1.0, read_ack);
						pwrUpSet0Button.setBackgroundResource(R.drawable.button_rounded);
						pwrUpSet1Button.setBackgroundResource(R.drawable.button_rounded);
						pwrUpSet2Button.setBackgroundResource(R.drawable.button_rounded);
						if (color==0xFF00FF00)
						{
						    // Only 0 to 2 have a button here, so a confirmed 3 leaves all three
						    // unpressed.
						    switch ((int)NumberParser.parseFloatOr( pwrUpSetEdit.getText().toString(), 0.0f))
							{
								case 0:
									pwrUpSet0Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								case 1:
									pwrUpSet1Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								case 2:
									pwrUpSet2Button.setBackgroundResource(R.drawable.button_rounded_pressed);
									break;
								}
						}
						
						break;
					default:
						
						break;
				}
				break;
			case 12306 : //Control 1 Settings 	
				switch (sub_index) {
					case 3:
						setViewState(ctrl1KppEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					case 1:
						setViewState(ctrl1KpnEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					case 2:
						setViewState(ctrl1TnnEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					default:
						
						break;
				}
				break;
			case 12307 : //Control 2 Settings 	
				switch (sub_index) {
					case 3:
						setViewState(ctrl2KppEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					case 1:
						setViewState(ctrl2KpnEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					case 2:
						setViewState(ctrl2TnnEdit, null, null, color, data, (float) 1.0, read_ack);
						break;
					default:
						
						break;
				}
				break;
			// Data 0 marks yes as chosen and disables it, leaving only no clickable; any other
			// value does the reverse. The write-acknowledgement path passes the reply data, so the
			// buttons follow whatever the drive returns.
			case 12346: // HMI Settings
				switch (sub_index) {
					case 1: // hmi status
						// Marks the HMI read as done, so buildWriteRequest polls the position
						// next.
						hmiStateReceived=true;
						aktPosReceived=false;
						if(data==0)
						{
							hmiNoButton.setBackgroundResource(R.drawable.button_rounded);
							hmiYesButton.setBackgroundResource(R.drawable.button_rounded_pressed);
							hmiNoButton.setEnabled(true);
							hmiYesButton.setEnabled(false);
						}
						else
						{
							hmiYesButton.setBackgroundResource(R.drawable.button_rounded);
							hmiNoButton.setBackgroundResource(R.drawable.button_rounded_pressed);
							hmiNoButton.setEnabled(false);
							hmiYesButton.setEnabled(true);
						}
						break;
					default:
						
						break;
				}
				break;
			case 24676: // Aktuelle Position
					switch (sub_index) {
						case 0:
							hmiStateReceived=false;
							aktPosReceived=true;
							// Narrowing to int keeps the low 32 bits as a signed value, so data
							// 0xFFFFFFFF (4294967295) is shown as -1.
							int signed_formater=(int)data;
							setViewState(aktPosEdit, null, null, color,signed_formater, (float) 1.0, read_ack);
						break;
						default:
							
							break;
					}
			break;
			default:
				Log.e("CustomDialogFuSetupMenue","UNKNOWN INDEXVALUE:"+index);
				break;
		}
		
	}
	
	/**
	 * Builds the request sent in phase 1 after a confirmed write: value 1 to index 12292 sub-index
	 * 1, with firstShort 34 and thirdShort 2. Its acknowledgement turns magenta fields green and
	 * returns to phase 0.
	 */
	public void buildStartRequest( ParameterRecord para_record)
	{
		/* Folgerequest nach einem bestaetigten Schreibvorgang */
		para_record.intValue = 12292;     // 0x3004
		para_record.secondShort = 01;
		para_record.longValue = 01;
		para_record.firstShort = 34;
		para_record.thirdShort = 2;	
	}
	
	
	/**
	 * Takes the first field that is not green, in this fixed order: pwrUpSetEdit, parSwiCondEdit,
	 * ctrl1KppEdit, ctrl2KppEdit, ctrl1KpnEdit, ctrl2KpnEdit, ctrl1TnnEdit, ctrl2TnnEdit,
	 * clsetVThresholdEdit. An orange or magenta field becomes a write (firstShort 34) of its value
	 * and sets pendingWrite. Any other colour becomes a read (firstShort 64, value 0, thirdShort
	 * 0). Each call handles one field, so several edited fields go out over successive runs. With
	 * all nine green, it reads the HMI status or the position, whichever flag is clear.
	 */
	public void buildWriteRequest( ParameterRecord para_record)
	{
		if (pwrUpSetEdit.getCurrentTextColor()!=0xFF00FF00 )
		{
			para_record.intValue = 12305;
			para_record.secondShort = 24;
			// Unlike the controller fields, this value is not clamped; the cast only drops any
			// fraction.
			if (((pwrUpSetEdit.getCurrentTextColor()==0xFFFF8020)||(pwrUpSetEdit.getCurrentTextColor()==0xFFFF00FF)))
			{
				para_record.longValue = (long)NumberParser.parseFloatOr( pwrUpSetEdit.getText().toString(), 0.0f);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (parSwiCondEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12305;
			para_record.secondShort = 26;
			
			if ( (parSwiCondEdit.getCurrentTextColor()==0xFFFF8020)||(parSwiCondEdit.getCurrentTextColor()==0xFFFF00FF) )
			{
				para_record.longValue = (long)NumberParser.parseFloatOr( parSwiCondEdit.getText().toString(), 0.0f);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (ctrl1KppEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12306;
			para_record.secondShort = 3;
			if ( ((ctrl1KppEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl1KppEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl1KppEdit.getText().toString(), 0.0f);
			
				// Kpp is clamped to 20 to 9000, the same range onEditorAction uses: 5 becomes 20
				// and 12000 becomes 9000. Dividing by 1.0 leaves the value unchanged, and the cast
				// to long drops the fraction.
				if (value<20.0 )
					value=(float)20.0;
				else if (value>9000.000000f)
					value=(float)9000.000000f;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (ctrl2KppEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12307;
			para_record.secondShort = 3;
			if ( ((ctrl2KppEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl2KppEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl2KppEdit.getText().toString(), 0.0f);
			
				if (value<20.0 )
					value=(float)20.0;
				else if (value>9000.000000f)
					value=(float)9000.000000f;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (ctrl1KpnEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12306;
			para_record.secondShort = 1;
			if ( ((ctrl1KpnEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl1KpnEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl1KpnEdit.getText().toString(), 0.0f);
			
				// Kpn is clamped to 1 to 25400, so 0 is sent as 1.
				if (value<1.0 )
					value=(float)1.0;
				else if (value>25400)
					value=(float)25400.0;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		
		else if (ctrl2KpnEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12307;
			para_record.secondShort = 1;
			if ( ((ctrl2KpnEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl2KpnEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl2KpnEdit.getText().toString(), 0.0f);
			
				if (value<1.0 )
					value=(float)1.0;
				else if (value>25400)
					value=(float)25400.0;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (ctrl1TnnEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12306;
			para_record.secondShort = 2;
			if ( ((ctrl1TnnEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl1TnnEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl1TnnEdit.getText().toString(), 0.0f);
			
				// Tnn is clamped to 0 to 32767, so a negative entry is sent as 0.
				if (value<0)
					value=(float)0.0;
				else if (value>(float)32767)
					value=(float)32767;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (ctrl2TnnEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12307;
			para_record.secondShort = 2;
			if ( ((ctrl2TnnEdit.getCurrentTextColor()==0xFFFF8020)||(ctrl2TnnEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				float value = NumberParser.parseFloatOr( ctrl2TnnEdit.getText().toString(), 0.0f);
			
				if (value<0)
					value=(float)0.0;
				else if (value>32767.0)
					value=(float)32767.0;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 2;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (clsetVThresholdEdit.getCurrentTextColor()!=0xFF00FF00)
		{
			para_record.intValue = 12305;
			para_record.secondShort = 29;
			if ( ((clsetVThresholdEdit.getCurrentTextColor()==0xFFFF8020)||(clsetVThresholdEdit.getCurrentTextColor()==0xFFFF00FF)) )
			{
				// The threshold is clamped to 0 to 2147483647, and this write uses thirdShort 4
				// where the other writes use 2.
				float value = NumberParser.parseFloatOr( clsetVThresholdEdit.getText().toString(), 0.0f);
			
				if (value<0)
					value=(float)0.0;
				else if (value>2147483647.0f)
					value=(float)2147483647.0f;
					
				para_record.longValue = (long) (value / (float)1.0);
				para_record.firstShort = 34;
				para_record.thirdShort = 4;
				pendingWrite = true;
			}
			else
			{
				para_record.longValue = 0;
				para_record.firstShort = 64;
				para_record.thirdShort = 0;
			}
		}
		else if (!hmiStateReceived)
		{
			// By default the HMI status is read; a pending yes or no turns this into a write of 0
			// or 1.
			para_record.intValue = 12346;
			para_record.secondShort = 1;
			para_record.longValue = 0;
			para_record.thirdShort = 0;
			para_record.firstShort = 64;
			if (hmiYesPressed)
			{
				para_record.longValue = 0;
				para_record.thirdShort = 2;
				para_record.firstShort = 34;
				pendingWrite = true;
			}	
			if (hmiNoPressed)
			{
				para_record.longValue = 1;
				para_record.thirdShort = 2;
				para_record.firstShort = 34;
				pendingWrite = true;
			}	
		}
		else if (!aktPosReceived)
		{
			// Reads the current position at index 24676 sub-index 0. Its reply sets aktPosReceived
			// and shows the value in aktPosEdit.
			para_record.intValue = 24676;
			para_record.secondShort = 0;
			para_record.longValue = 0;
			para_record.thirdShort = 0;
			para_record.firstShort = 64;
		}
	}
	
/*###########Interfaces implementation#######################*/	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	 	// Gaining focus clears the field so the user types a fresh value; a pending (orange) entry
	 	// goes with its text and turns green, so the emptied field is not written. Losing focus
	 	// without a pending (orange) entry marks the field red, which makes it get re-read.
	 	EditText e = (EditText)v;
		if (hasFocus)
		{
			if (e.getCurrentTextColor()==0xFFFF8020)
				e.setTextColor(0xFF00FF00);
			e.setText("");
			inputMethodManager.showSoftInput(e,0);
		}
		if ((hasFocus==false)&&(e.getCurrentTextColor()!=0xFFFF8020) )
		{
			markInvalid(v,false);
		}
	}

	/**
	 * Handles only the Done action. It returns false on every path, so the action is never
	 * reported as consumed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		int param=120;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			int viewId = v.getId();
			// Text that is no number, such as a lone sign or point, counts as an empty entry.
			if (Float.isNaN(NumberParser.parseFloatOr(v.getText().toString(), Float.NaN)))
				v.setText("");
			// An empty entry puts the drive's value back into a motion field. An SDO-backed field
			// is left blank and red instead, so buildWriteRequest reads its value back from the
			// drive.
			if (v.getText().toString().equals(""))
				{
				switch(viewId)
				{
					case R.id.TextView_fu_setup_table_s_servo_idx_speed:
					{
						v.setText(""+drive.stations[0].parameters[62].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_idx_acc:
					{
						v.setText(""+drive.stations[0].parameters[71].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_idx_dec:
					{
						v.setText(""+drive.stations[0].parameters[72].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_moveback_speed:
					{
						v.setText(""+drive.stations[0].parameters[70].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_moveback_acc:
					{
						v.setText(""+drive.stations[0].parameters[73].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_moveback_dec:
					{
						v.setText(""+drive.stations[0].parameters[74].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					 case R.id.TextView_fu_setup_table_s_servo_clean_speed:
					{
						v.setText(""+drive.stations[0].parameters[78].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_clean_acc:
					{
						v.setText(""+drive.stations[0].parameters[79].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					case R.id.TextView_fu_setup_table_s_servo_clean_dec:
					{
						v.setText(""+drive.stations[0].parameters[80].getValue());
						v.setTextColor(0xFF00FF00); 
					break;
					}
					// The default case covers the controller and threshold fields.
					default:
					{
						v.setText("");
						v.setTextColor(0xFFFF0000); 
					break;
					}
				}
				
			}
			else 
			{
				switch(viewId)
				{
					case R.id.TextView_fu_setup_table_s_servo_idx_speed:
					case R.id.TextView_fu_setup_table_s_servo_idx_acc:
					case R.id.TextView_fu_setup_table_s_servo_idx_dec:
					case R.id.TextView_fu_setup_table_s_servo_moveback_speed:
					case R.id.TextView_fu_setup_table_s_servo_moveback_acc:
					case R.id.TextView_fu_setup_table_s_servo_moveback_dec:
					case R.id.TextView_fu_setup_table_s_servo_clean_speed:
					case R.id.TextView_fu_setup_table_s_servo_clean_acc:
					case R.id.TextView_fu_setup_table_s_servo_clean_dec:
						// Motion fields take whole numbers only. Text such as 12.5 fails parseInt
						// and the method returns at once, leaving the typed text and its colour as
						// they are.
						int number;
						try {
						      number = Integer.parseInt(v.getText().toString().trim());
						 } catch (NumberFormatException e) {
							 return false;
						     }
						// Parameternummer zum Eingabefeld
						switch(viewId)
						{
							case R.id.TextView_fu_setup_table_s_servo_clean_acc:
								param=79;
								break;
							case R.id.TextView_fu_setup_table_s_servo_clean_dec:
								param=80;
								break;
							case R.id.TextView_fu_setup_table_s_servo_clean_speed:
								param=78;
								break;
							case R.id.TextView_fu_setup_table_s_servo_idx_acc:
								param=71;
								break;
							case R.id.TextView_fu_setup_table_s_servo_idx_dec:
								param=72;
								break;
							case R.id.TextView_fu_setup_table_s_servo_idx_speed:
								param=62;
								break;
							case R.id.TextView_fu_setup_table_s_servo_moveback_acc:
								param=73;
								break;
							case R.id.TextView_fu_setup_table_s_servo_moveback_dec:
								param=74;
								break;
							case R.id.TextView_fu_setup_table_s_servo_moveback_speed:
								param=70;
								break;
						}
						// Values are clamped to the parameter's own limits; with a minValue of 10,
						// an entry of 3 is written and shown as 10.
						if (number<drive.stations[0].parameters[param].minValue)
							number=(int)drive.stations[0].parameters[param].minValue;
						 if (number>drive.stations[0].parameters[param].maxValue)
							number=(int)drive.stations[0].parameters[param].maxValue;
						
						// These values go straight to the drive rather than through the colour
						// cycle, so they are shown green at once.
						drive.writeParameter((short)param,(int)1, (int)number , true, false, false,false);						
						advanceParam24();
						
						v.setText(""+number);
						v.setTextColor(0xFF00FF00); 
						
						break;
					case R.id.TextView_fu_setup_table_s_servo_clset_v_threshold:
						// The SDO-backed fields are not written here. The clamped, truncated value
						// is shown in orange, and a later phase 0 run picks it up in
						// buildWriteRequest.
						float parsed_value = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value<0.0 )
							parsed_value=(float)0.0;
						else if (parsed_value>2147483647.0f)
							parsed_value=(float)2147483647.0f;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value / (float)1.0),1.0f,true);
						break;
					// Example: 30000 typed into ctrl1KpnEdit is shown as 25400 in orange, and 0 is
					// shown as 1.
					case R.id.TextView_fu_setup_table_s_servo_ctrl1_kpn:
						float parsed_value1 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value1<1.0 )
							parsed_value1=(float)1.0;
						else if (parsed_value1>25400)
							parsed_value1=(float)25400.0;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value1 / (float)1.0),1.0f,true);
						
					   break;
					case R.id.TextView_fu_setup_table_s_servo_ctrl1_kpp:
						float parsed_value2 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value2<20.0 )
							parsed_value2=(float)20.0;
						else if (parsed_value2>9000.000000f)
							parsed_value2=(float)9000.000000f;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value2 / (float)1.0),1.0f,true);
						break;
					case R.id.TextView_fu_setup_table_s_servo_ctrl1_tnn:
						float parsed_value3 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value3<0.0 )
							parsed_value3=(float)0.0;
						else if (parsed_value3>(float)32767)
							parsed_value3=(float)32767;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value3 / (float)1.0),1.0f,true);
						break;
					case R.id.TextView_fu_setup_table_s_servo_ctrl2_kpn:
						float parsed_value4 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value4<1.0 )
							parsed_value4=(float)1.0;
						else if (parsed_value4>25400)
							parsed_value4=(float)25400.0;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value4 / (float)1.0),1.0f,true);
						
					   break;
					case R.id.TextView_fu_setup_table_s_servo_ctrl2_kpp:
						float parsed_value5 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value5<20.0 )
							parsed_value5=(float)20.0;
						else if (parsed_value5>9000.000000f)
							parsed_value5=(float)9000.000000f;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value5 / (float)1.0),1.0f,true);
						break;
					case R.id.TextView_fu_setup_table_s_servo_ctrl2_tnn:
						float parsed_value6 = NumberParser.parseFloatOr( v.getText().toString(), 0.0f);
						
						if (parsed_value6<0.0 )
							parsed_value6=(float)0.0;
						else if (parsed_value6>32767.0)
							parsed_value6=(float)32767.0;
							
						setViewState( (EditText)v, null, null, 0xFFFF8020,(long) (parsed_value6 / (float)1.0),1.0f,true);
						break;
						
				}
			}
			
		}
		return false;
	}

	/**
	 * Each button either changes local state that the polling loop sends later, or acts at once
	 * through the activity's key bits or drive.writeParameter.
	 */
	@Override
	public void onClick(View v) {
		int number;
		
		switch (v.getId()) {

			
		// Switches between the main and sub tables, leaving exactly one of them visible after each
		// press.
		case R.id.Button_fu_setup_menue_s_servo_extended_settings:
			if (findViewById(R.id.tableLayout_main).getVisibility()==View.VISIBLE)
			{
				findViewById(R.id.tableLayout_main).setVisibility(View.GONE);
				findViewById(R.id.tableLayout_sub).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.tableLayout_sub).setVisibility(View.GONE);
				findViewById(R.id.tableLayout_main).setVisibility(View.VISIBLE);
			}
			break;
		
		// The choice buttons only fill the field in orange. The write goes out on a later run, and
		// applyParameterAck draws the pressed look once the value is confirmed.
		case R.id.Button_fu_setup_menue_s_type_servo_parswicond3:
			setViewState( parSwiCondEdit, null, null, 0xFFFF8020,(int) (3),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_parswicond2:
			setViewState( parSwiCondEdit, null, null, 0xFFFF8020,(int) (2),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_parswicond1:
			setViewState( parSwiCondEdit, null, null, 0xFFFF8020,(int) (1),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_parswicond0:
			setViewState( parSwiCondEdit, null, null, 0xFFFF8020,(int) (0),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_pwrupparset2:
			setViewState( pwrUpSetEdit, null, null, 0xFFFF8020,(int) (2),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_pwrupparset1:
			setViewState( pwrUpSetEdit, null, null, 0xFFFF8020,(int) (1),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_pwrupparset0:
			setViewState( pwrUpSetEdit, null, null, 0xFFFF8020,(int) (0),1.0f,true);
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_jerk_plus:
		case R.id.Button_fu_setup_menue_s_type_servo_jerk_minus:
			 // Parameter 75 is taken as a power of two from 1 to 128; any other stored value
			 // counts as 0. Plus turns 0 into 1 and doubles anything else; minus halves, so 1
			 // becomes 0. Example: 8 becomes 16 on plus and 4 on minus; 128 on plus becomes 256,
			 // which maxValue then caps if it is lower.
			 number = (int)drive.stations[0].parameters[75].getValue();
			 if ((number!=1)&&(number!=2)&&(number!=4)&&(number!=8)&&(number!=16)&&(number!=32)&&(number!=64)&&(number!=128))
				 number=0;
			 if (v.getId()==R.id.Button_fu_setup_menue_s_type_servo_jerk_plus)
			{
				 if (number==0)
				{
					number=1;
				}
				else
					number=number<<1;
			}
			else
				number=number>>1;
			
			 if (number<drive.stations[0].parameters[75].minValue)
				 number=(int) drive.stations[0].parameters[75].minValue;
			if (number>drive.stations[0].parameters[75].maxValue)
				number=(int)drive.stations[0].parameters[75].maxValue;
				 
			// Written straight to the drive and followed by advanceParam24, like the motion
			// fields.
			drive.writeParameter((short)75,(int)1, (int)number , true, false, false,false);
			advanceParam24();
			break;
			
		// These only set flags. buildWriteRequest sends the choice the next time it reaches the
		// HMI branch, which happens only while hmiStateReceived is false.
		case R.id.Button_fu_setup_menue_s_type_servo_hmi_yes:
			hmiYesPressed=true;
			break;
			
		case R.id.Button_fu_setup_menue_s_type_servo_hmi_no:
			hmiNoPressed=true;
			break;
			
		case R.id.Button_fu_setup_menue_s_servo_cancel:

			closeDialog();
			break;
		
		// Clearing referenceEnabled makes updateViews disable this button on the next run;
		// closeDialog clears it as well.
		case R.id.Button_fu_setup_menue_s_type_servo_ref_req:
			if (drive.referenceEnabled)
			{
				drive.referenceEnabled=false;
			}
				break;
				
		case R.id.Button_fu_setup_menue_s_type_servo_fix_pin:
				// The fix and drive pin buttons toggle key bits 22 and 23 on the activity.
				activity.toggleKeyBits(1<<22);
				break;
		case R.id.Button_fu_setup_menue_s_type_servo_drive_pin:
			activity.toggleKeyBits(1<<23);
			break;
		// Stores the position shown in aktPosEdit as parameter 77 (right) or 76 (left), clamped to
		// that parameter's limits. Text that is not a whole number returns without writing
		// anything.
		case R.id.Button_fu_setup_menue_s_type_servo_set_right_pos:
			try {
			      number = Integer.parseInt(aktPosEdit.getText().toString().trim());
			 } catch (NumberFormatException e) {
				 return;
			     }
			if (!aktPosEdit.getText().toString().isEmpty())
			{
			if (number<drive.stations[0].parameters[77].minValue)
				number=(int)drive.stations[0].parameters[77].minValue;
			 if (number>drive.stations[0].parameters[77].maxValue)
				number=(int)drive.stations[0].parameters[77].maxValue;
			
			drive.writeParameter((short)77,(int)1, (int)number , true, false, false,false);
			advanceParam24();
			}
			break;
		case R.id.Button_fu_setup_menue_s_type_servo_set_left_pos:
			try {
			      number = Integer.parseInt(aktPosEdit.getText().toString().trim());
			 } catch (NumberFormatException e) {
				 return;
			     }
			
			if (!aktPosEdit.getText().toString().isEmpty())
			{
				if (number<drive.stations[0].parameters[76].minValue)
					number=(int)drive.stations[0].parameters[76].minValue;
				if (number>drive.stations[0].parameters[76].maxValue)
					number=(int)drive.stations[0].parameters[76].maxValue;
					
				drive.writeParameter((short)76,(int)1, (int)number , true, false, false,false);
				advanceParam24();
				
			}
			break;
		// Adjust and clean pulse key bits 16 and 32, whereas the pin and index buttons toggle
		// theirs.
		case R.id.Button_fu_setup_menue_s_type_servo_adj_req:
			activity.pulseKeyBits(16);
			break;
		case R.id.Button_fu_setup_menue_s_servo_clean_req:
			activity.pulseKeyBits(32);
			break;
		case R.id.Button_fu_setup_menue_s_servo_idx_left_req:
		// Right toggles key bit 1 and left toggles key bit 0.
		case R.id.Button_fu_setup_menue_s_servo_idx_right_req:
			if (v.getId()==R.id.Button_fu_setup_menue_s_servo_idx_right_req)
				activity.toggleKeyBits(1<<1);
			else
				activity.toggleKeyBits(1<<0);
			break;
	}
	}
	/**
	 * Steps parameter 24 by one after each direct parameter write from this dialog, wrapping to
	 * its minValue once the value is at maxValue or above. Example: with limits 0 and 255, 254
	 * becomes 255 and 255 becomes 0.
	 */
	public void advanceParam24()
	{
		int number24=0;

		if (drive.stations[0].parameters[24].getValue()<drive.stations[0].parameters[24].maxValue)
			number24=(int)(drive.stations[0].parameters[24].getValue()+1);
		else
			number24=(int)drive.stations[0].parameters[24].minValue;
			
		// Uses the same write arguments as the parameter writes that lead here.
		drive.writeParameter((short)24,(int)1, (int)number24 , true, false, false,false);
	
	}


}
