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
import android.widget.TextView;
import android.widget.Toast;

import sdo.FuWriteInfo;

import java.util.Locale;

/**
 * Setup dialog that reads and writes drive objects over SDO, one request per 100 ms tick. A
 * field's text colour is its state. Color.GREEN means confirmed. 0xFFFF8020 means a value was
 * entered and still has to be written. Any other colour, such as RED, means the value has to be
 * read. The dialog cannot be cancelled and is closed only through closeDialog.
 */
public class FuSetupMenuDialog extends Dialog implements View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnClickListener {

	public View rootView;
	public Toast toast;

	public MainActivity mainActivity;
	public DriveController driveController;

	public Button cancelButton = null;
	public Button idxLeftReqButton = null;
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

	public Handler handler;

	public InputMethodManager inputMethodManager;

	public int sdoTimeoutCount = 0;
	public boolean resendPending = true;
	public int resendCounter;
	public int resendTimeouts = 0;
	public short lastVersion;
	public int stateMode = 0;

	public FuWriteInfo writeInfo;

	public FuSetupMenuDialog(Context context, MainActivity activity, int theme, DriveController controller) {
		super(context, theme);

		driveController = controller;
		mainActivity = activity;
		setContentView(R.layout.fu_setup_menue_sp5000);

		rootView = findViewById(R.id.RelativeLayout_fu_setup_menue_sp5000_main);
		cancelButton = findViewById(R.id.Button_fu_setup_menue_sp5000_cancel);
		cancelButton.setOnClickListener(this);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		idxLeftReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_left_req);
		idxRightReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_right_req);
		cleanReqButton = findViewById(R.id.Button_fu_setup_menue_sp5000_clean_req);
		sydeRoButton = findViewById(R.id.Button_fu_setup_menue_sp5000_screen_move);
		idxLeftInfiniteButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_left_infinite);
		idxRightInfiniteButton = findViewById(R.id.Button_fu_setup_menue_sp5000_idx_right_infinite);

		// Both stay off until the first updateButtons pass decides from the drive state.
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

		indexSpeedEdit.setTextColor(Color.GREEN);
		incPerIndexEdit.setTextColor(Color.GREEN);
		incForCleanEdit.setTextColor(Color.GREEN);
		preLiftDownEdit.setTextColor(Color.GREEN);
		maxSlipEdit.setTextColor(Color.GREEN);

		indexSpeedEdit.setOnEditorActionListener(this);
		incPerIndexEdit.setOnEditorActionListener(this);
		incForCleanEdit.setOnEditorActionListener(this);
		preLiftDownEdit.setOnEditorActionListener(this);
		maxSlipEdit.setOnEditorActionListener(this);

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
		initState();
		// With cancelling off, the back key cannot dismiss the dialog past closeDialog. That keeps
		// the poll loop from running on after the dialog is gone and keeps flagX cleared.
		setCancelable(false);
		// Keeps every edit text unfocused at start. A focused field is skipped by updateButtons,
		// and one with a focus listener gets its text cleared.
		cancelButton.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * With setValues false, only the colour changes. Red makes fillWriteInfo read the field again,
	 * which restores the drive's value.
	 */
	public final void markInvalid(View view, boolean setValues) {
		updateView((EditText) view, null, null, Color.RED, 1, 1.0f, setValues);
	}

	/**
	 * Starts the request cycle from scratch with a fresh request record, state 0 (fill from the
	 * fields) and an immediate first send.
	 */
	public final void initState() {
		stateMode = 0;
		writeInfo = new FuWriteInfo();

		handler = new Handler();
		// The first tick runs after 100 ms. Because resendPending is true, it sends a request at
		// once without waiting for a response.
		handler.postDelayed(pollRunnable, 100);

		resendPending = true;
		resendTimeouts = 0;
	}

	/**
	 * Stops the poll loop before dismissing, so no tick touches the dialog afterwards. flagX is
	 * cleared on every close.
	 */
	public void closeDialog() {
		handler.removeCallbacks(pollRunnable);
		driveController.flagX = false;
		dismiss();
	}

	/**
	 * Evaluates SDO responses every 100 ms and sends the next SDO request.
	 */
	public final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			short cmd_byte;
			int index;
			short subIndex;
			long data;

			if (driveController.hasSdoResponse()) {
				cmd_byte = driveController.getSdoCmdByte();
				index = driveController.getSdoIndex();
				subIndex = driveController.getSdoSubIndex();
				data = driveController.getSdoData();

				// A response counts as new only when the drive's version differs from the one
				// saved when the last request was sent. Without this, the same reply would be
				// handled on every 100 ms tick.
				if (lastVersion != driveController.getVersionRaw()) {
					if (cmd_byte >= 0 && index >= 0 && subIndex >= 0 && data >= 0) {
						// Only a reply to the object currently requested is used, so a late reply
						// for an earlier request cannot recolour the wrong field.
						if (index == writeInfo.index && subIndex == writeInfo.subIndex) {
							// SDO command bytes: 0x80 is an abort, 0x60 acknowledges a download
							// (write), and 0x4x with the 0x02 bit set is an expedited upload
							// (read) reply. An abort turns the field red, so it is read back on a
							// later pass.
							if (cmd_byte == 0x80) {
								Log.e("CustomDialogFuSetupMenue", "SDO_ERROR b3: "
										+ ((data >> 24) & 0xFF) + "b2: "
										+ ((data >> 16) & 0xFF) + "b1: "
										+ ((data >> 8) & 0xFF) + "b0: "
										+ (data & 0xFF));
								updateFieldForIndex(index, subIndex, data, false, Color.RED);
								showSdoError(data);
							} else if (cmd_byte == 0x60) {
								// A write acknowledgement only confirms the field when the pending
								// command was a download. The field turns green and keeps the text
								// the user entered.
								if ((writeInfo.command & 0xF2) == 0x22) {
									Log.e("CustomDialogFuSetupMenue",
											"SDO_WRITE ACK idx: " + index
													+ " sidx " + subIndex
													+ " data " + data);
									updateFieldForIndex(index, subIndex, data, false, Color.GREEN);
								}
							} else if ((cmd_byte & 0xF2) == 0x42) {
								if (writeInfo.command == 0x40) {
									Log.e("CustomDialogFuSetupMenue",
											"SDO_READ ACK idx: " + index
													+ " sidx " + subIndex
													+ " data " + data);
									// Only a read reply replaces the field text, scaled for
									// display by updateFieldForIndex.
									updateFieldForIndex(index, subIndex, data, true, Color.GREEN);
								}
							}
						}
					}
				}
			}

			// The counter grows once per 100 ms tick and is reset whenever a request is sent. With
			// no fresh response, the request is repeated on the 11th tick, about 1.1 s later.
			resendCounter++;
			if (resendCounter > 10) {
				Log.e("CustomDialogFuSetupMenue", "SDO resend timeout");
				resendCounter = 0;
				resendPending = true;
				resendTimeouts++;
			}

			// Runs after the response was evaluated, so fillWriteInfo already sees the new field
			// colours and moves on to the next unconfirmed field. A request goes out on a fresh
			// response or when a resend is due. If every field is green, writeInfo keeps its
			// previous contents and that same request is sent again.
			if ((driveController.hasSdoResponse() && lastVersion != driveController.getVersionRaw()) || resendPending) {
				switch (stateMode) {
					case 0:
						fillWriteInfo(writeInfo);
						break;
					case 1:
						resetWriteState(false, writeInfo);
						break;
					default:
						break;
				}

				driveController.sdoRequest.setRequest(
						writeInfo.command,
						writeInfo.index,
						writeInfo.subIndex,
						writeInfo.data,
						writeInfo.length
				);
				lastVersion = driveController.getVersionRaw();
				resendCounter = 0;
				resendPending = false;
			}

			updateButtons();

			// The loop reschedules itself only while screen id 3 is shown. On any other screen the
			// dialog closes itself. Without an activity, the loop simply stops.
			if (mainActivity != null) {
				if (mainActivity.screenManager.getScreenId() == 3) {
					handler.postDelayed(this, 100);
				} else {
					closeDialog();
				}
			}
		}
	};


	/**
	 * Colours exactly one view, with the button first, then the edit text, then the text view. The
	 * text is replaced only when isSdoReadAck is true, showing value * scale with one decimal. For
	 * example, raw 25 with scale 10 shows "250.0". A scale of 0 is treated as 1.
	 */
	public void updateView(EditText editText, TextView textView, Button button, int color, long value, float scale, boolean isSdoReadAck) {
		if (scale == 0) scale = 1.0f;
		if (button != null) {
			button.setTextColor(color);
		} else if (editText != null) {
			editText.setTextColor(color);
			if (isSdoReadAck) {
				editText.setText(String.format(Locale.US, "%.1f", value * scale));
			}
		} else if (textView != null) {
			textView.setTextColor(color);
			if (isSdoReadAck) {
				textView.setText(String.format(Locale.US, "%.1f", value * scale));
			}
		}
	}

	/**
	 * Splits an SDO abort code into class (top byte), code (next byte) and additional info (low 16
	 * bits). For example, 0x06090030 gives class 0x06, code 0x09 and info 0x30, which shows the
	 * out-of-range text. Combinations not listed here show no toast.
	 */
	public void showSdoError(long data) {
		short errClass = (short) ((data >> 24) & 0xFF);
		short errCode = (short) ((data >> 16) & 0xFF);
		int addInfo = (int) (data & 0xFFFF);
		String text = null;

		switch (errClass) {
			case 0x06:
				switch (errCode) {
					case 0x01:
						switch (addInfo) {
							case 0x00:
								text = new String(mainActivity.getResources().getString(R.string.Invalid_Parameter_Access));
								break;
							case 0x10:
								text = new String(mainActivity.getResources().getString(R.string.Invalid_Password));
								break;
							case 0x11:
								text = new String(mainActivity.getResources().getString(R.string.Operation_not_possible));
								break;
						}
						break;
					case 0x04:
						switch (addInfo) {
							case 0x00:
								text = new String(mainActivity.getResources().getString(R.string.Parameter_Address_does_not_exist));
								break;
							case 0x41:
								text = new String(mainActivity.getResources().getString(R.string.Invalid_PD_Assignment));
								break;
						}
						break;
					case 0x06:
						if (addInfo == 0x00) {
							text = new String(mainActivity.getResources().getString(R.string.Communication_between_Operator_and_Inverter_disturbed));
						}
						break;
					case 0x07:
						if (addInfo == 0x10) {
							text = new String(mainActivity.getResources().getString(R.string.Invalid_Data_Length));
						}
						break;
					case 0x09:
						switch (addInfo) {
							case 0x11:
								text = new String(mainActivity.getResources().getString(R.string.Invalid_Sub_Index));
								break;
							case 0x12:
								text = new String(mainActivity.getResources().getString(R.string.Language_Key_Not_Valid));
								break;
							case 0x30:
								text = new String(mainActivity.getResources().getString(R.string.The_value_writen_is_out_of_range));
								break;
						}
						break;
				}
				break;
			case 0x08:
				if (errCode == 0x00) {
					if (addInfo == 0x22) {
						text = new String(mainActivity.getResources().getString(R.string.Frequency_Inverter_Busy));
					}
				}
				break;
		}

		if (text != null) {
			toast = Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Runs on every 100 ms tick. Each button's enabled state is changed only when it differs from
	 * the wanted one.
	 */
	public void updateButtons() {
		if (!driveController.hasE1Bit1() && driveController.isTabledConnected()) {
			if (driveController.flagX) {
				if (!refReqButton.isEnabled()) refReqButton.setEnabled(true);
			} else {
				if (refReqButton.isEnabled()) refReqButton.setEnabled(false);
			}
		} else {
			if (refReqButton.isEnabled()) refReqButton.setEnabled(false);
		}

		if (driveController.getStatusCount() != 0 || driveController.hasStatus1Bit1()) {
			if (adjReqButton.isEnabled()) adjReqButton.setEnabled(false);
		} else {
			if (!adjReqButton.isEnabled()) adjReqButton.setEnabled(true);
		}

		if (!driveController.hasE1Bit1() && driveController.isTabledConnected() && !driveController.hasStatus1Bit2()) {
			if (!resolverInitButton.isEnabled()) resolverInitButton.setEnabled(true);
			if (!measureGearRatioButton.isEnabled()) measureGearRatioButton.setEnabled(true);
		} else {
			if (resolverInitButton.isEnabled()) resolverInitButton.setEnabled(false);
			if (measureGearRatioButton.isEnabled()) measureGearRatioButton.setEnabled(false);
		}

		if (!driveController.hasE1Bit1() && driveController.hasStatus1Bit1() && driveController.isTabledConnected() && !driveController.hasStatus1Bit2()) {
			if (!determineIncPerIndexButton.isEnabled()) determineIncPerIndexButton.setEnabled(true);
		} else {
			if (determineIncPerIndexButton.isEnabled()) determineIncPerIndexButton.setEnabled(false);
		}

		if (!driveController.hasStatus1Bit4() && driveController.isReadyToRun()) {
			if (!idxLeftReqButton.isEnabled()) idxLeftReqButton.setEnabled(true);
			if (!idxRightReqButton.isEnabled()) idxRightReqButton.setEnabled(true);
		} else {
			if (idxLeftReqButton.isEnabled()) idxLeftReqButton.setEnabled(false);
			if (idxRightReqButton.isEnabled()) idxRightReqButton.setEnabled(false);
		}

		if (!driveController.hasE1Bit1() && !driveController.hasStatus1Bit4() && driveController.getStatusCount() == 0) {
			sydeRoButton.setEnabled(true);
			if (driveController.hasE1Bit13()) {
				sydeRoButton.setBackgroundResource(R.drawable.button_rounded_pressed);
			} else {
				sydeRoButton.setBackgroundResource(R.drawable.button_rounded);
			}
		} else {
			sydeRoButton.setEnabled(false);
			sydeRoButton.setBackgroundResource(R.drawable.button_rounded);
		}

		if (driveController.hasStatus1Bit4()) {
			cleanReqButton.setBackgroundResource(R.drawable.button_rounded_pressed);
		} else {
			cleanReqButton.setBackgroundResource(R.drawable.button_rounded);
		}

		if (driveController.isReadyAlt()) {
			if (!cleanReqButton.isEnabled()) cleanReqButton.setEnabled(true);
		} else {
			if (cleanReqButton.isEnabled()) cleanReqButton.setEnabled(false);
		}

		// The right and left conditions are the same, so either bit 0x100 or bit 0x80 of
		// paramValues[12] enables both infinite buttons, even without a tablet connection.
		if (!driveController.hasE1Bit5()
				&& !driveController.hasStatus1Bit2()
				&& !driveController.hasE1Bit13()
				&& (driveController.isTabledConnected() && !driveController.hasE1Bit1()
				|| (driveController.paramValues[12] & 0x100) != 0
				|| (driveController.paramValues[12] & 0x80) != 0)) {
			if (!idxRightInfiniteButton.isEnabled()) idxRightInfiniteButton.setEnabled(true);
		} else {
			if (idxRightInfiniteButton.isEnabled()) idxRightInfiniteButton.setEnabled(false);
		}

		if (!driveController.hasE1Bit5()
				&& !driveController.hasStatus1Bit2()
				&& !driveController.hasE1Bit13()
				&& (driveController.isTabledConnected() && !driveController.hasE1Bit1()
				|| (driveController.paramValues[12] & 0x100) != 0
				|| (driveController.paramValues[12] & 0x80) != 0)) {
			if (!idxLeftInfiniteButton.isEnabled()) idxLeftInfiniteButton.setEnabled(true);
		} else {
			if (idxLeftInfiniteButton.isEnabled()) idxLeftInfiniteButton.setEnabled(false);
		}

		if ((driveController.paramValues[12] & 0x80) != 0) {
			idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
		} else {
			idxLeftInfiniteButton.setBackgroundResource(R.drawable.button_rounded);
		}

		if ((driveController.paramValues[12] & 0x100) != 0) {
			idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded_pressed);
		} else {
			idxRightInfiniteButton.setBackgroundResource(R.drawable.button_rounded);
		}

		// Focused fields are not overwritten, so the user's typing survives the periodic refresh.
		if (!indexSpeedEdit.hasFocus()) {
			if (!indexSpeedEdit.isInEditMode()) {
				if (indexSpeedEdit.getText().toString() != driveController.getSpeedText()) {
					indexSpeedEdit.setText(driveController.getSpeedText());
				}
				indexSpeedEdit.setTextColor(Color.GREEN);
			}
		}

		if (!incPerIndexEdit.hasFocus()) {
			if (!incPerIndexEdit.isInEditMode()) {
				if (incPerIndexEdit.getText().toString() != driveController.getIncText()) {
					incPerIndexEdit.setText(driveController.getIncText());
				}
				incPerIndexEdit.setTextColor(Color.GREEN);
			}
		}

		if (!incForCleanEdit.hasFocus()) {
			if (incForCleanEdit.getText().toString() != driveController.getInc95Text()) {
				incForCleanEdit.setText(driveController.getInc95Text());
			}
			incForCleanEdit.setTextColor(Color.GREEN);
		}

		if (!preLiftDownEdit.hasFocus()) {
			if (!preLiftDownEdit.isInEditMode()) {
				if (preLiftDownEdit.getText().toString() != driveController.getInc61Text()) {
					preLiftDownEdit.setText(driveController.getInc61Text());
				}
				preLiftDownEdit.setTextColor(Color.GREEN);
			}
		}

		if (!maxSlipEdit.hasFocus()) {
			if (!maxSlipEdit.isInEditMode()) {
				if (maxSlipEdit.getText().toString() != driveController.getInc69Text()) {
					maxSlipEdit.setText(driveController.getInc69Text());
				}
				maxSlipEdit.setTextColor(Color.GREEN);
			}
		}

		// Parameter 68 is shown in thousandths. For example, 1234 shows "1.234". The text turns
		// green only when it is replaced.
		String gearRatioText = String.format(Locale.US, "%.3f",
				(float) driveController.stations[0].parameters[68].getValue() / 1000.0f);
		if (gearRatioEdit.getText().toString() != gearRatioText) {
			gearRatioEdit.setText(gearRatioText);
			gearRatioEdit.setTextColor(Color.GREEN);
		}
	}

	/**
	 * Routes a reply to its field by object index; subIndex is not used for the choice. Ramps are
	 * shown at ten times the raw value and emergency torque at one hundredth. Position and encoder
	 * values are cast to int first, so raw 0xFFFFFFFF shows as "-1.0". Unknown indexes are only
	 * logged.
	 */
	public void updateFieldForIndex(int index, short subIndex, long data, boolean isSdoReadAck, int color) {
		switch (index) {
			case 8758:
				updateView(aktualPositionEdit, null, null, color, (int) data, 1.0f, isSdoReadAck);
				// 0xFF00FE00 differs from Color.GREEN, so fillWriteInfo still counts both encoder
				// fields as unconfirmed and reads them again. Together with the matching line
				// under 12320, position, encoder 1 and encoder 2 are read in turn on every pass.
				enc1Edit.setTextColor(0xFF00FE00);
				enc2Edit.setTextColor(0xFF00FE00);
				break;
			case 8988:
				updateView(startRampEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8989:
				updateView(startRampCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8990:
				updateView(stopRampEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8991:
				updateView(stopRampCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8992:
				updateView(startRampSCurveEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8993:
				updateView(startRampSCurveCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8994:
				updateView(stopRampSCurveEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 8995:
				updateView(stopRampSCurveCwEdit, null, null, color, data, 10.0f, isSdoReadAck);
				break;
			case 9277:
				updateView(emergencyTorqueEdit, null, null, color, data, 0.01f, isSdoReadAck);
				break;
			case 12319:
				updateView(enc1Edit, null, null, color, (int) data, 1, isSdoReadAck);
				break;
			case 12320:
				updateView(enc2Edit, null, null, color, (int) data, 1, isSdoReadAck);
				aktualPositionEdit.setTextColor(0xFF00FE00);
				break;
			case 13086:
				updateView(null, targetWindowEdit, null, color, data, 1.0f, isSdoReadAck);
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
	public void fillWriteInfo(FuWriteInfo writeInfo) {
		Log.e("FU-Setup", "get_fu_sdo_writeinfo ");

		if (startRampEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8988;
			writeInfo.subIndex = 0;
			if (startRampEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(startRampEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (startRampSCurveEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8992;
			writeInfo.subIndex = 0;
			if (startRampSCurveEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(startRampSCurveEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (stopRampEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8990;
			writeInfo.subIndex = 0;
			if (stopRampEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(stopRampEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (stopRampSCurveEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8994;
			writeInfo.subIndex = 0;
			if (stopRampSCurveEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(stopRampSCurveEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (startRampCwEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8989;
			writeInfo.subIndex = 0;
			if (startRampCwEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(startRampCwEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (startRampSCurveCwEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8993;
			writeInfo.subIndex = 0;
			if (startRampSCurveCwEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(startRampSCurveCwEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (stopRampCwEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8991;
			writeInfo.subIndex = 0;
			if (stopRampCwEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(stopRampCwEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (stopRampSCurveCwEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8995;
			writeInfo.subIndex = 0;
			if (stopRampSCurveCwEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(stopRampSCurveCwEdit.getText().toString()) / 10.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (emergencyTorqueEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 9277;
			writeInfo.subIndex = 0;
			if (emergencyTorqueEdit.getCurrentTextColor() == 0xFFFF8020) {
				// Torque is shown at one hundredth of the raw value, so the entered text is
				// divided by 0.01 to get back the raw count.
				writeInfo.data = (long) (Float.parseFloat(emergencyTorqueEdit.getText().toString()) / 0.01f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (targetWindowEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 13086;
			writeInfo.subIndex = 0;
			if (targetWindowEdit.getCurrentTextColor() == 0xFFFF8020) {
				writeInfo.data = (long) (Float.parseFloat(targetWindowEdit.getText().toString()) / 1.0f);
				writeInfo.command = 0x22;
				writeInfo.length = 4;
			} else {
				writeInfo.data = 0;
				writeInfo.command = 0x40;
				writeInfo.length = 0;
			}
		} else if (aktualPositionEdit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 8758;
			writeInfo.subIndex = 0;
			writeInfo.data = 0;
			writeInfo.command = 0x40;
			writeInfo.length = 0;
		} else if (enc1Edit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 12319;
			writeInfo.subIndex = 0;
			writeInfo.data = 0;
			writeInfo.command = 0x40;
			writeInfo.length = 0;
		} else if (enc2Edit.getCurrentTextColor() != Color.GREEN) {
			writeInfo.index = 12320;
			writeInfo.subIndex = 0;
			writeInfo.data = 0;
			writeInfo.command = 0x40;
			writeInfo.length = 0;
		}
	}

	public void resetWriteState(boolean isNewRequest, FuWriteInfo writeInfo) {
	}

	// ---- listener implementations ----

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		EditText editText = (EditText) view;
		if (hasFocus) {
			editText.setText("");
			inputMethodManager.showSoftInput(editText, 0);
		}
		if (!hasFocus && editText.getCurrentTextColor() != 0xFFFF8020) {
			markInvalid(view, false);
		}
	}

	/**
	 * Handles the IME done action on the edit texts.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			int viewId = view.getId();

			// An empty entry restores the current parameter value for the four parameter fields.
			// Any other field turns red and is read again from the drive.
			if (view.getText().toString().equals("")) {
				switch (viewId) {
					case R.id.EditText_fu_setup_menue_sp5000_inc_for_clean:
						view.setText("" + driveController.stations[0].parameters[95].getValue());
						view.setTextColor(Color.GREEN);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_index_speed:
						view.setText("" + driveController.stations[0].parameters[62].getValue());
						view.setTextColor(Color.GREEN);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_inc_per_index:
						view.setText("" + driveController.stations[0].parameters[63].getValue());
						view.setTextColor(Color.GREEN);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_pre_lift_down:
						view.setText("" + driveController.stations[0].parameters[61].getValue());
						view.setTextColor(Color.GREEN);
						break;
					default:
						view.setText("");
						view.setTextColor(Color.RED);
						break;
				}

			} else {
				switch (viewId) {
					case R.id.EditText_fu_setup_menue_sp5000_inc_per_index: {
						// Text that is not an integer falls back to the current value. The result
						// is then clamped to the parameter's range, so with min 0 and max 100, an
						// entry of 150 writes 100.
						int number;
						try {
							number = Integer.parseInt(view.getText().toString().trim());
						} catch (NumberFormatException e) {
							number = (int) driveController.stations[0].parameters[63].getValue();
						}
						if (number < driveController.stations[0].parameters[63].minValue) {
							number = (int) driveController.stations[0].parameters[63].minValue;
						}
						if (number > driveController.stations[0].parameters[63].maxValue) {
							number = (int) driveController.stations[0].parameters[63].maxValue;
						}
						driveController.writeParameter((short) 63, 1, number, true, false, false, false);
						view.setText("" + number);
						view.setTextColor(Color.GREEN);
						// Every parameter write is followed by a step of parameter 24.
						cycleValue24();
						break;
					}
					case R.id.EditText_fu_setup_menue_sp5000_target_window:
						// Marks the field as entered but not yet written. The actual SDO write is
						// sent later by fillWriteInfo.
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 1.0f), 1.0f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_emergency_torque:
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 0.01f), 0.01f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_index_speed: {
						int number;
						try {
							number = Integer.parseInt(view.getText().toString().trim());
						} catch (NumberFormatException e) {
							number = (int) driveController.stations[0].parameters[62].getValue();
						}
						if (number < driveController.stations[0].parameters[62].minValue) {
							number = (int) driveController.stations[0].parameters[62].minValue;
						}
						if (number > driveController.stations[0].parameters[62].maxValue) {
							number = (int) driveController.stations[0].parameters[62].maxValue;
						}
						driveController.writeParameter((short) 62, 1, number, true, false, false, false);
						view.setText("" + number);
						view.setTextColor(Color.GREEN);
						cycleValue24();
						break;
					}
					// The rounded value is shown again at drive resolution, so "255" becomes 25
					// and then "250.0". The same value is also queued for the Cw ramp. Both fields
					// are then written in fillWriteInfo order.
					case R.id.EditText_fu_setup_menue_sp5000_start_ramp:
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						updateView(startRampCwEdit, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_start_ramp_s_curve:
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						updateView(startRampSCurveCwEdit, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_stop_ramp:
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						updateView(stopRampCwEdit, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_stop_ramp_s_curve:
						updateView((EditText) view, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						updateView(stopRampSCurveCwEdit, null, null, 0xFFFF8020,
								(long) (Float.parseFloat(view.getText().toString()) / 10.0f), 10.0f, true);
						break;
					case R.id.EditText_fu_setup_menue_sp5000_max_slip: {
						int number;
						try {
							number = Integer.parseInt(view.getText().toString().trim());
						} catch (NumberFormatException e) {
							number = (int) driveController.stations[0].parameters[69].getValue();
						}
						if (number < driveController.stations[0].parameters[69].minValue) {
							number = (int) driveController.stations[0].parameters[69].minValue;
						}
						if (number > driveController.stations[0].parameters[69].maxValue) {
							number = (int) driveController.stations[0].parameters[69].maxValue;
						}
						driveController.writeParameter((short) 69, 1, number, true, false, false, false);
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
							number = (int) driveController.stations[0].parameters[61].getValue();
						}
						if (number < driveController.stations[0].parameters[61].minValue) {
							number = (int) driveController.stations[0].parameters[61].minValue;
						}
						if (number > driveController.stations[0].parameters[61].maxValue) {
							number = (int) driveController.stations[0].parameters[61].maxValue;
						}
						driveController.writeParameter((short) 61, 1, number, true, false, false, false);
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
							number = (int) driveController.stations[0].parameters[95].getValue();
						}
						if (number < driveController.stations[0].parameters[95].minValue) {
							number = (int) driveController.stations[0].parameters[95].minValue;
						}
						if (number > driveController.stations[0].parameters[95].maxValue) {
							number = (int) driveController.stations[0].parameters[95].maxValue;
						}
						driveController.writeParameter((short) 95, 1, number, true, false, false, false);
						view.setText("" + number);
						view.setTextColor(Color.GREEN);
						cycleValue24();
						break;
					}
				}
			}
		}
		// The action is not consumed, so the default done handling still runs.
		return false;
	}

	/**
	 * Single click handler for all buttons.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.Button_fu_setup_menue_sp5000_cancel:
				closeDialog();
				break;
			case R.id.Button_fu_setup_menue_sp5000_idx_left_req:
				mainActivity.requestExtendedCommand(1);
				break;
			case R.id.Button_fu_setup_menue_sp5000_idx_right_req:
				mainActivity.requestExtendedCommand(2);
				break;
			case R.id.Button_fu_setup_menue_sp5000_clean_req:
				mainActivity.requestCommand(32);
				break;
			case R.id.Button_fu_setup_menue_sp5000_screen_move:
				mainActivity.requestExtendedCommand(0x00200000);
				break;
			case R.id.Button_fu_setup_menue_sp5000_idx_left_infinite:
				// When bit 0x80 of paramValues[12], or E1 bit 1, is set, parameter 0x7A gets
				// 0xA0000 instead. Pressing again therefore switches the mode back, and the same
				// bit draws the button as pressed.
				if ((driveController.paramValues[12] & 0x80) != 0 || driveController.hasE1Bit1()) {
					driveController.writeParameter((short) 0x7A, 1, 0xA0000, true, false, false, false);
				} else {
					driveController.writeParameter((short) 0x7A, 1, 0xA0002, true, false, false, false);
				}
				break;
			case R.id.Button_fu_setup_menue_sp5000_idx_right_infinite:
				if ((driveController.paramValues[12] & 0x100) != 0 || driveController.hasE1Bit1()) {
					driveController.writeParameter((short) 0x7A, 1, 0xA0000, true, false, false, false);
				} else {
					driveController.writeParameter((short) 0x7A, 1, 0xA0001, true, false, false, false);
				}
				break;
			case R.id.Button_fu_setup_menue_sp5000_resolver_init:
				mainActivity.requestExtendedCommand(0x20000000);
				break;
			case R.id.Button_fu_setup_menue_sp5000_meassure_gear_ratio:
				mainActivity.requestExtendedCommand(0x40000000);
				break;
			case R.id.Button_fu_setup_menue_sp5000_adj_req:
				mainActivity.requestCommand(16);
				break;
			case R.id.Button_fu_setup_menue_sp5000_ref_req:
				// Clearing flagX disables refReqButton on the next updateButtons pass.
				if (driveController.flagX) {
					driveController.flagX = false;
				}
				break;
			case R.id.Button_fu_setup_menue_sp5000_determine_inc_per_index:
				mainActivity.requestExtendedCommand(0x02000000);
				break;
			default:
				break;
		}
	}

	/**
	 * Increments parameter 24, wrapping to its minimum once the maximum is reached.
	 */
	public void cycleValue24() {
		// Steps parameter 24 by one and wraps back to its minimum at the maximum. For example,
		// with a range of 0 to 255, the value 255 is followed by 0.
		if (driveController.stations[0].parameters[24].getValue() < driveController.stations[0].parameters[24].maxValue) {
			driveController.writeParameter((short) 24, 1,
					(int) (driveController.stations[0].parameters[24].getValue() + 1), true, false, false, false);
		} else {
			driveController.writeParameter((short) 24, 1,
					(int) driveController.stations[0].parameters[24].minValue, true, false, false, false);
		}
	}
}
