/*
 * Writes a list of drive parameters to their stations one at a time and shows progress, then an OK
 * text or a failure text. The constructor copies the entries and calls start. start sends the
 * first entry and schedules writeRunnable on a Handler. Each tick of writeRunnable checks the
 * current entry's flags in device.stations, moves on once they show the entry written, and sends
 * the entry at writeIndex again. start and the runnable share writeIndex, waitCount and aborted,
 * and the chain of ticks ends on completion or on timeout.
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

import app.screen.FrameInfo;

/**
 * Writes each FrameInfo through device.writeParameter. The parameter is paraNr, the station mask
 * is 1 << station and the written value is value. Each entry is confirmed through the station's
 * parameter flags.
 */
public class ParameterWriteDialog extends Dialog {

	private Activity activity;
	
	private Handler handler;
	
	
	private View mainView;
	private TextView titleView = null;
	private Button cancelButton = null;
	private String okText;
	private String failText;
	private ProgressBar progressBar;
	/**
	 * Index of the entry being written. It equals writeInfos.length once every entry is confirmed.
	 */
	private int writeIndex = 0;
	/**
	 * Ticks since the last confirmed entry, counted toward the timeout in writeRunnable.
	 */
	private int waitCount;
	/**
	 * Set by the timeout. Once it is true, writeRunnable neither resends nor posts itself again,
	 * so the tick chain stops.
	 */
	private boolean aborted = false;
	private boolean dismissOnDone = false;
	private boolean finished = false;
	private FrameInfo[] writeInfos;
	
	private DriveController device;
	
	/**
	 * Color.WHITE here means the title keeps the color from the layout, because a color is applied
	 * only when it differs from WHITE.
	 */
	private int successColor = Color.WHITE;
	private int failColor = Color.WHITE;
	
	public ParameterWriteDialog(Activity a,int customdialogtheme, DriveController controller,FrameInfo[] received_para_write_infos,String text_on_ok,String text_on_fail, int result_text_success_color, int result_text_failed_color ){
		super(a,customdialogtheme);
		
		
		activity = a;
		dismissOnDone = false;
		
		successColor = result_text_success_color;
		failColor = result_text_failed_color;
		
		device = controller;
		
		setContentView(R.layout.custom_dialog_send_parameter_with_check);


	    mainView = findViewById(R.id.custom_dialog_send_parameters_main_view);

	    titleView = (TextView)findViewById(R.id.custom_dialog_send_parameters_title);
	    titleView.setText(R.string.Text_processing); 

		cancelButton = (Button)findViewById(R.id.button_custom_dialog_send_parameters_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No entry is written any more once the dialog is closed.
				handler.removeCallbacks(writeRunnable);
				dismiss();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar_custom_dialog_send_parameters);
		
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
		// The entries are copied into new FrameInfo objects, so later changes to the caller's
		// objects do not change what is written.
		writeInfos = new FrameInfo[received_para_write_infos.length];
		
		for(i=0;i<received_para_write_infos.length;i++) {
			writeInfos[i] = new FrameInfo();
		}
		
		for(i=0;i<received_para_write_infos.length;i++) {
			writeInfos[i].value = received_para_write_infos[i].value;
			writeInfos[i].paraNr = received_para_write_infos[i].paraNr;
			writeInfos[i].station = received_para_write_infos[i].station;
			
		}
		finished = false;
	    Log.d("TAG","constructor");
	    
	    
	    

	    // At least one entry is needed, because start sends writeInfos[0] at once.
	    start();

	    
	    // The back key cannot close the dialog, so the cancel button is the only way to close it.
	    setCancelable(false);
		
	}
	
	public ParameterWriteDialog(Activity a,int customdialogtheme, DriveController controller,FrameInfo[] received_para_write_infos,String text_on_ok,String text_on_fail ){
		this(a,customdialogtheme,	controller, received_para_write_infos,text_on_ok,text_on_fail,Color.WHITE,Color.WHITE);
	}
	
	
	public final void start(){
		writeIndex = 0;
		waitCount = 0;
		aborted = false;
		progressBar.setProgress(0);
		progressBar.setMax(writeInfos.length);
		handler = new Handler();
		// The first flag check runs 300 ms after the write below.
		handler.postDelayed(writeRunnable, 300);
		device.writeParameter((short)writeInfos[writeIndex].paraNr, 1 << writeInfos[writeIndex].station, (int)writeInfos[writeIndex].value,  true, false,false,true);

	}
	
	/**
	 * True only after every entry was confirmed. A timeout or a cancel leaves it false.
	 */
	public boolean isFinished() {
		return(finished);
	}

	
	Runnable writeRunnable = new Runnable() {
		@Override
		public void run() {
			
			// An entry counts as written when valueSetAlt is set and writePending is clear for
			// that station and parameter. Until then writeIndex stays where it is and the same
			// entry is sent again below.
			if((device.stations[writeInfos[writeIndex].station].parameters[writeInfos[writeIndex].paraNr].valueSetAlt == true) &&  (device.stations[writeInfos[writeIndex].station].parameters[writeInfos[writeIndex].paraNr].writePending == false)) {
				Log.e("TAG","para write checked ok go for next length= " + writeInfos.length);
				writeIndex++;
				waitCount = 0;
			}
					
			progressBar.setProgress(writeIndex);

			// Example with three entries: after the third confirmation writeIndex is 3, so this
			// branch is skipped and the success text is shown.
			if((aborted == false) && (writeIndex < writeInfos.length)) {
				
				device.writeParameter((short)writeInfos[writeIndex].paraNr, 1 << writeInfos[writeIndex].station, writeInfos[writeIndex].value,  true, false,false,true);		
				// Each resend counts as one tick toward the timeout. The counter resets only on a
				// confirmation.
				waitCount++;
				
				if(writeInfos[writeIndex].paraNr == 24) {
					// longer delay for parameter 24
					handler.postDelayed(this, 2000);
				} else {
					handler.postDelayed(this, 300);
				}
			} else {
				// Reached both on completion and after a timeout. The aborted check keeps the
				// failure text in place.
				if(aborted == false) {
					 cancelButton.setText(R.string.Text_OK);
					 if(successColor != Color.WHITE) {
						 titleView.setTextColor(successColor); 
					 }
					 titleView.setText(okText);
					 finished = true;
					 if( dismissOnDone == true) {
						 	dismiss();
					 }	
				}
			}
			// The limit is in ticks, so ticks on parameter 24 last 2 s each instead of 300 ms.
			// With extraWaitTime 600 the limit is 13 + 20 = 33 ticks.
			if(waitCount > 13 + (device.extraWaitTime * 10 / 300)  ) {
				// The runnable posted in this tick then finds aborted set, shows nothing new and
				// posts no further tick.
				aborted = true;
				cancelButton.setText(R.string.Text_OK);
				if(failColor != Color.WHITE) {
					 titleView.setTextColor(failColor); 
				}
				titleView.setText(failText);

			}
		}
	};

}
