/*
 * Sends a sequence of SDO requests to a drive and waits for each one to be acknowledged, with
 * progress, an OK text or a failure text, and toasts for SDO errors. The constructor copies the
 * records and calls start, which arms pollRunnable on a Handler. pollRunnable moves through three
 * values of the static phase field. Phase 0 checks every 500 ms until device.isE1Bit5Clear() is
 * true, phase 1 sends the first record, and phase 2 polls every 100 ms, matching replies to the
 * record at bufferPointer and sending requests. Every tick also calls stopSending when the main
 * activity is no longer on the setup screen.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.ParameterRecord;

/**
 * Sends each ParameterRecord entry in turn through device.sdoRequest and moves on only when a matching
 * acknowledgement arrives. Progress, success and failure are shown in the dialog.
 */
public class SendFuParametersDialog extends Dialog {

	
	private Handler handler;
			
	private View mainView;
	private TextView titleView = null;
	private Button cancelButton = null;
	private String okText;
	private String failText;
	private ProgressBar progressBar;
	private Toast toast;
	
	/**
	 * Static, so all instances of this dialog share one phase. start resets it to 0.
	 */
	private static int phase = 0;
	/**
	 * Index of the record awaiting acknowledgement. Phase 1 sets it to 0 and each matching
	 * acknowledgement advances it.
	 */
	private int bufferPointer = 0;
	private int waitCount;
	/**
	 * Ticks since the last request was sent. Above 10 it forces a resend.
	 */
	private int resendCount;
	private boolean aborted = false;
	/**
	 * When true, the next phase-2 tick sends the record at bufferPointer even if no new reply has
	 * arrived.
	 */
	private boolean writePending = true;
	private ParameterRecord[] writeInfos;
	private short sdoStatus;
	private long sdoData;
	private int paramIndex;
	private short subIndex;
	
	private DriveController device;
	
	/**
	 * Reply counter read when the last request was sent. A different counter means a new reply has
	 * arrived.
	 */
	private short lastReplyCounter;

	
	private MainActivity mainActivity;
	
	
	public SendFuParametersDialog(Activity a,MainActivity mainActivity,int customdialogtheme, DriveController controller,ParameterRecord[] received_fu_write_infos,String text_on_ok,String text_on_fail ){
		super(a,customdialogtheme);
		
		this.mainActivity = mainActivity;
		
		device = controller;
		
		setContentView(R.layout.custom_dialog_send_parameter_with_check);


	    mainView = findViewById(R.id.custom_dialog_send_parameters_main_view);

	    titleView = (TextView)findViewById(R.id.custom_dialog_send_parameters_title);
	    progressBar = (ProgressBar) findViewById(R.id.progressBar_custom_dialog_send_parameters);
	    
	    // The emergency-stop prompt shows unless isE1Bit5Clear() is true and bit 0x02 of
	    // paramValues[14] is set. Phase 0 later restores the processing text as soon as
	    // isE1Bit5Clear() alone is true.
	    if( (device.isE1Bit5Clear()) && ((device.paramValues[14] & 0x02) !=0) ) {
	    	titleView.setText(R.string.Text_processing);
		    progressBar.setVisibility(android.view.View.VISIBLE);
	    } else {	   
		    progressBar.setVisibility(android.view.View.INVISIBLE);
	    	titleView.setTextColor(Color.RED);
		    titleView.setText(R.string.text_activate_emergency_stop);
	    	
	    }
		

		cancelButton = (Button)findViewById(R.id.button_custom_dialog_send_parameters_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopSending();
			}
		});
		
    	if(text_on_ok != null) {
    	okText = new String(text_on_ok);
    	} else {
    	okText = new String("OK");	
    	}
    	if(text_on_fail != null) {
    		failText = new String(text_on_fail);	
    	} else {
    		failText = new String("Failed");	
    	}

		
		int i;
		// New ParameterRecord objects receive the five fields, so later changes to the caller's
		// records do not change the requests.
		writeInfos = new ParameterRecord[received_fu_write_infos.length];
		
		for(i=0;i<received_fu_write_infos.length;i++) {
			writeInfos[i] = new ParameterRecord();
		}
		
		for(i=0;i<received_fu_write_infos.length;i++) {
			writeInfos[i].firstShort = received_fu_write_infos[i].firstShort;
			writeInfos[i].intValue = received_fu_write_infos[i].intValue;
			writeInfos[i].secondShort = received_fu_write_infos[i].secondShort;
			writeInfos[i].longValue = received_fu_write_infos[i].longValue;
			writeInfos[i].thirdShort = received_fu_write_infos[i].thirdShort;
		}
		
	    Log.d("SendFUParameters","constructor");
	    
	    start();

	    
	    // With back-key cancelling off, the cancel button calls stopSending to close the dialog.
	    setCancelable(false);
		
	}
	
	
	/**
	 * bufferPointer and resendCount are not reset here. Phase 1 sets bufferPointer to 0 before the
	 * first request.
	 */
	public final void start(){
		phase = 0;
		waitCount = 0;
		aborted = false;
		progressBar.setProgress(0);
		progressBar.setMax(writeInfos.length);
		handler = new Handler();
		handler.postDelayed(pollRunnable, 500);
		writePending = true;
	}
	
	 /**
	  * Splits the SDO abort data into class (bits 31-24), code (bits 23-16) and additional code
	  * (low 16 bits) and picks a text for known combinations. Example: 0x06090030 gives class 6,
	  * code 9 and additional 0x30, which selects the out-of-range message.
	  */
	 public void handleSdoError(long sdo_data_byte){
		 String error_message = null;
		 short error_class = (short) ((sdo_data_byte  >> 24) & 0xff);
		 short error_code = (short) ((sdo_data_byte >> 16) & 0xff);
		 int additional_code = (int) (sdo_data_byte & 0xffff);
		 
		 // This raw hex text is built only when getDriveType() is 1. A matching case below
		 // replaces it. Otherwise an unmatched error shows no toast.
		 if(device.getDriveType() == 1) {
		 error_message = new String("SDO-Error: Class" + Integer.toString(error_class,16) +" Code" + Integer.toString(error_code,16) + " :" + Integer.toString(additional_code,16));
		 }
		 
		 switch(error_class) {
		 case 0x06:
			 switch(error_code) {
			 	case 0x01:
			 	switch(additional_code) {
			 	case 0x00:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Parameter_Access));break;
			 	case 0x10:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Password));break;
			 	case 0x11:error_message = new String(mainActivity.getResources().getString(R.string.Operation_not_possible));break;
			 	default:break;
			 	}
			 	break;
			 	case 0x04:
			 	switch(additional_code) {
			 	case 0x00:error_message = new String(mainActivity.getResources().getString(R.string.Parameter_Address_does_not_exist));break;
			 	case 0x41:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_PD_Assignment));break;
			 	default:break;
			 	}
			 	break;
			 	case 0x06:
			 	switch(additional_code) {
			 	case 0x00:error_message = new String(mainActivity.getResources().getString(R.string.Communication_between_Operator_and_Inverter_disturbed));break;
			 	default:break;
			 	}
			 	break;
			 	case 0x07:
			 	switch(additional_code) {
			 	case 0x10:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Data_Length));break;
			 	default:break;
			 	}
			 	break;
			 	case 0x09:
			 	switch(additional_code) {
			 	case 0x11:error_message = new String(mainActivity.getResources().getString(R.string.Invalid_Sub_Index));break;
			 	case 0x12:error_message = new String(mainActivity.getResources().getString(R.string.Language_Key_Not_Valid));break;
			 	case 0x30:error_message = new String(mainActivity.getResources().getString(R.string.The_value_writen_is_out_of_range));break;
			 	default:break;
			 	}
			 	break;
			 	default:break;
			 }
			 break;
		 case 0x08:
			 switch(error_code) {
			 	case 0x00:
			 	switch(additional_code){
			 	case 0x22:error_message = new String(mainActivity.getResources().getString(R.string.Frequency_Inverter_Busy));break;
			 	default:break;
			 	}
			 	break;
			 	default:break;
			 }
			 break;
		 default:break;
		 }
		 
		 if(error_message != null) {
			 toast = Toast.makeText(mainActivity, error_message, Toast.LENGTH_SHORT);
			 toast.show();
		 }
		 
	 }
	 
	
	/**
	 * Removing the callback first ends the poll chain, so pollRunnable sends no request after the
	 * dialog closes. referenceEnabled on the device is cleared on every call.
	 */
	public void stopSending(){
		handler.removeCallbacks(pollRunnable);
		device.referenceEnabled = false;
    	dismiss();
    }
	 		
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {

			
			
			if(phase == 2) {
				
			 if(device.hasSdoResponse()==true) {
				sdoStatus = device.getSdoReplyCommand();
				paramIndex = device.getSdoReplyIndex();
				subIndex = device.getSdoReplySubIndex();
				sdoData = device.getSdoReplyData();
				// A negative value from any reply getter makes the reply ignored for this tick.
				if((sdoStatus >= 0) &&  (paramIndex >= 0) && (subIndex >= 0) && (sdoData >= 0)) {
					// A reply for another index or sub-index is ignored and bufferPointer does not
					// move.
					if( ( paramIndex == writeInfos[bufferPointer].intValue ) && (subIndex == writeInfos[bufferPointer].secondShort)) {
						// An error reply (0x80) only shows a toast. bufferPointer stays, so the
						// same record is sent again on the next new reply or resend.
						if(sdoStatus == 0x80) {
							Log.e("SendFUParameters","SDO_ERROR" + sdoData +"buffptr " + bufferPointer + " index " + paramIndex + "sub index " + subIndex);
							handleSdoError(sdoData);
						}
						else if((sdoStatus == 0x60) && ((writeInfos[bufferPointer].firstShort & 0xf2) == 0x22)) {
							Log.e("SendFUParameters","SDO_WRITE ACK idx: " + paramIndex + " sidx " + subIndex + " data " + sdoData);
							bufferPointer++;
							waitCount = 0;
						} else if(((sdoStatus & 0xf2) == 0x42)  &&  (writeInfos[bufferPointer].firstShort == 0x40)) {
							Log.e("SendFUParameters","SDO_READ ACK idx: " + paramIndex + " sidx " + subIndex + " data " + sdoData);
							bufferPointer++;
							waitCount = 0;												
						}								
					}
				}
			 }
			 
			 progressBar.setProgress(bufferPointer);
			 
			 resendCount++;
			 
			 // Eleven ticks of 100 ms without a send, about 1.1 s, mark the current record for
			 // resending.
			 if(resendCount > 10) {
				Log.e("SendFUParameters","SDO resend timeout");
				 resendCount = 0;
				 writePending = true;
			 }
			 if((aborted == false) && (bufferPointer < writeInfos.length)) {
				 
				 // A request goes out when a new reply has arrived since the last send or when
				 // writePending is set. So a new reply that did not match also sends the record at
				 // bufferPointer again.
				 if(((device.hasSdoResponse()==true) && (lastReplyCounter !=  device.getSdoReplyCounter()))	 || (writePending == true)) {
					 device.sdoRequest.setRequest(writeInfos[bufferPointer].firstShort,writeInfos[bufferPointer].intValue, writeInfos[bufferPointer].secondShort, writeInfos[bufferPointer].longValue, writeInfos[bufferPointer].thirdShort);
					 lastReplyCounter = device.getSdoReplyCounter();	
					 resendCount = 0;
					 writePending = false;
				 }		
				
				 // Sends do not reset waitCount, only acknowledgements do, so repeated resends of
				 // one record still run into the timeout below.
				 waitCount++;
			     handler.postDelayed(this, 100);
			 } else {	
				 if(aborted == false) {
					 cancelButton.setText(R.string.Text_OK);
					 titleView.setText(okText);
				 }
			 }
			 // waitCount resets on every acknowledgement. With extraWaitTime 500 the limit is
			 // 150 ticks, about 15 s. Integer division makes values below 10 add nothing.
			 if(waitCount > 100 + (device.extraWaitTime * 10 / 100)  ) {
				 aborted = true;
				 cancelButton.setText(R.string.Text_OK);
				 titleView.setText(failText);
			 }
			} else if(phase == 1) {
				// Phase 1 lasts one tick: it sends the first record and switches to 100 ms polling
				// in phase 2. It needs at least one record, since it reads writeInfos[0].
				bufferPointer = 0;
				device.sdoRequest.setRequest(writeInfos[bufferPointer].firstShort,writeInfos[bufferPointer].intValue, writeInfos[bufferPointer].secondShort, writeInfos[bufferPointer].longValue,writeInfos[bufferPointer].thirdShort);
				phase = 2;
				handler.postDelayed(this, 100);
			} else if(phase == 0) {
			
				// Until isE1Bit5Clear() returns true, phase 0 keeps checking every 500 ms and
				// leaves the title unchanged.
				if(device.isE1Bit5Clear() == true) {
					phase = 1;
			    	if((titleView != null) && (progressBar != null)) {
			    		titleView.setTextColor(Color.WHITE);
			    		titleView.setText(R.string.Text_processing);
			    		progressBar.setVisibility(android.view.View.VISIBLE);
			    	}
				}
							
				handler.postDelayed(this, 500);				
			}
			// close the dialog once the main activity has left screen 3
			if(mainActivity !=null) {
				// This check runs on every tick of every phase, after the next tick has been
				// posted. stopSending removes that posted tick.
				if(mainActivity.screenManager.getCurrentScreen() != ScreenManager.SCREEN_SETUP) {
					stopSending();
				}
			}
		}
	};
	
}
