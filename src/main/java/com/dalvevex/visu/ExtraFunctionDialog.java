/*
 * A dialog with enable and disable buttons for a foil function and a flock function. Each pair
 * maps to one bit of parameter 26 on station 0: 0x100 for foil and 0x200 for flock. A click builds
 * two FrameInfo writes. One is parameter 26 with that bit set or cleared; the other is parameter
 * 24 stepped up by one, wrapping to its minimum. Both are handed to a ParameterWriteDialog with
 * success and failure texts. When that dialog is dismissed, the buttons are recoloured from the
 * controller's flags, so that each pair highlights the state the controller reports.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import app.screen.FrameInfo;

@SuppressWarnings("deprecation")
public class ExtraFunctionDialog  extends Dialog implements View.OnClickListener 
{
		public Button cancelButton = null;
		private Activity activity;
		private View layout;
		private DriveController globalState;

		public ExtraFunctionDialog(Activity context, int customdialogtheme, DriveController mState) 
		{
			super(context, customdialogtheme);
			Log.d("CUSTOM_DIALOG", "constructor");
			activity = context;
			globalState = mState;
			setContentView(R.layout.extra_function_menue);

			layout = findViewById(R.id.RelativeLayout_extra_function_menue);
			cancelButton = (Button)findViewById(R.id.Button_extra_function_menue_cancel);
			
			findViewById(R.id.Button_extra_function_menue_cancel).setOnClickListener(this);
			
			findViewById(R.id.Button_extra_function_menue_enable_foil_func).setOnClickListener(this);
			findViewById(R.id.Button_extra_function_menue_disable_foil_func).setOnClickListener(this);
			
			findViewById(R.id.Button_extra_function_menue_enable_flock_func).setOnClickListener(this);
			findViewById(R.id.Button_extra_function_menue_disable_flock_func).setOnClickListener(this);
			
			// Highlights the current state as soon as the dialog is built, before the user clicks
			// anything.
			updateButtonStates();
		}
		
		/**
		 * In each pair exactly one button gets the pressed background: enable when the controller
		 * flag is set, disable otherwise. The foil pair reads hasFlag17Bit8 and the flock pair
		 * reads hasFlag17Bit9.
		 */
		private void updateButtonStates()
		{
			if(globalState.hasFlag17Bit8())
			{
				findViewById(R.id.Button_extra_function_menue_enable_foil_func).setBackgroundResource(R.drawable.button_rounded_pressed);
				findViewById(R.id.Button_extra_function_menue_disable_foil_func).setBackgroundResource(R.drawable.button_rounded);
			}else
			{
				findViewById(R.id.Button_extra_function_menue_enable_foil_func).setBackgroundResource(R.drawable.button_rounded);
				findViewById(R.id.Button_extra_function_menue_disable_foil_func).setBackgroundResource(R.drawable.button_rounded_pressed);
			}
			
			if(globalState.hasFlag17Bit9())
			{
				findViewById(R.id.Button_extra_function_menue_enable_flock_func).setBackgroundResource(R.drawable.button_rounded_pressed);
				findViewById(R.id.Button_extra_function_menue_disable_flock_func).setBackgroundResource(R.drawable.button_rounded);
			}else
			{
				findViewById(R.id.Button_extra_function_menue_enable_flock_func).setBackgroundResource(R.drawable.button_rounded);
				findViewById(R.id.Button_extra_function_menue_disable_flock_func).setBackgroundResource(R.drawable.button_rounded_pressed);
			}
		}

		@Override
		public void onClick(View v) 
		{
			FrameInfo[] para_write_infos;
			String string_write_para_ok = null;
			String string_write_para_failed = null;
			boolean write_para = false;

			// Cancel is handled before the controller checks, so the dialog can always be closed
			// even without an initialized controller.
			if(v.getId() == R.id.Button_extra_function_menue_cancel)
			{
				this.dismiss();
				return;
			}

			if(globalState == null) return;
			
			// Without an initialized controller the click is dropped silently and no write dialog
			// opens.
			if(!globalState.initialized) return;

			// This one-element array is replaced in every handled case; for any other view id
			// write_para stays false and nothing is shown.
			para_write_infos = new FrameInfo[1];
			switch(v.getId())
			{
			   case R.id.Button_extra_function_menue_enable_foil_func:
			   {
				    para_write_infos = new FrameInfo[2];
					para_write_infos[0] = new FrameInfo();
					para_write_infos[0].paraNr = 26;
					para_write_infos[0].station = 0;
					// OR sets bit 8 and keeps the other bits, for example 0x0005 becomes 0x0105;
					// the new value comes from the cached station 0 parameter, not a fresh read.
					para_write_infos[0].value = globalState.stations[0].parameters[26].getValue() | 0x100;
					
					para_write_infos[1] = new FrameInfo();
					para_write_infos[1].paraNr = 24;
					para_write_infos[1].station = 0;
					// Parameter 24 changes on every write. For example, with maxValue 10, a value
					// of 4 is written as 5, while a value of 10 wraps to minValue. The same step
					// is repeated in all four cases.
					if(globalState.stations[0].parameters[24].getValue() < globalState.stations[0].parameters[24].maxValue)
					{
						para_write_infos[1].value = globalState.stations[0].parameters[24].getValue() + 1;
					}else
					{
						para_write_infos[1].value = globalState.stations[0].parameters[24].minValue;
					}
					write_para = true;
					// These two texts are the messages handed to the write dialog for success and
					// failure; only the success text differs between the cases.
					string_write_para_ok = activity.getResources().getString(R.string.Text_Foil_Function_Visible);
					string_write_para_failed = activity.getResources().getString(R.string.Text_processing_failed);

				   break;
			   }
			   
			   case R.id.Button_extra_function_menue_disable_foil_func:
				   {
					    para_write_infos = new FrameInfo[2];
						para_write_infos[0] = new FrameInfo();
						para_write_infos[0].paraNr = 26;
						para_write_infos[0].station = 0;
						// AND with the inverted mask clears only bit 8, for example 0x0105 becomes
						// 0x0005.
						para_write_infos[0].value = globalState.stations[0].parameters[26].getValue() & ~0x100;
						
						para_write_infos[1] = new FrameInfo();
						para_write_infos[1].paraNr = 24;
						para_write_infos[1].station = 0;
						if(globalState.stations[0].parameters[24].getValue() < globalState.stations[0].parameters[24].maxValue)
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].getValue() + 1;
						}else
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].minValue;
						}
						write_para = true;
						string_write_para_ok = activity.getResources().getString(R.string.Text_Foil_Function_Invisible);
						string_write_para_failed = activity.getResources().getString(R.string.Text_processing_failed);
						
					   break;
				   }
			   
			   case R.id.Button_extra_function_menue_enable_flock_func:
				   {
					    para_write_infos = new FrameInfo[2];
						para_write_infos[0] = new FrameInfo();
						para_write_infos[0].paraNr = 26;
						para_write_infos[0].station = 0;
						// Same as the foil enable case, but with bit 9 (0x200), for example 0x0005
						// becomes 0x0205.
						para_write_infos[0].value = globalState.stations[0].parameters[26].getValue() | 0x200;
						
						para_write_infos[1] = new FrameInfo();
						para_write_infos[1].paraNr = 24;
						para_write_infos[1].station = 0;
						if(globalState.stations[0].parameters[24].getValue() < globalState.stations[0].parameters[24].maxValue)
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].getValue() + 1;
						}else
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].minValue;
						}
						write_para = true;
						string_write_para_ok = activity.getResources().getString(R.string.Text_Flock_Function_Visible);
						string_write_para_failed = activity.getResources().getString(R.string.Text_processing_failed);

					   break;
				   }
			   
			   case R.id.Button_extra_function_menue_disable_flock_func:
				   {
					    para_write_infos = new FrameInfo[2];
						para_write_infos[0] = new FrameInfo();
						para_write_infos[0].paraNr = 26;
						para_write_infos[0].station = 0;
						// Clears only bit 9, for example 0x0205 becomes 0x0005.
						para_write_infos[0].value = globalState.stations[0].parameters[26].getValue() & ~0x200;
						
						para_write_infos[1] = new FrameInfo();
						para_write_infos[1].paraNr = 24;
						para_write_infos[1].station = 0;
						if(globalState.stations[0].parameters[24].getValue() < globalState.stations[0].parameters[24].maxValue)
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].getValue() + 1;
						}else
						{
							para_write_infos[1].value = globalState.stations[0].parameters[24].minValue;
						}
						write_para = true;
						string_write_para_ok = activity.getResources().getString(R.string.Text_Flock_Function_Invisible);
						string_write_para_failed = activity.getResources().getString(R.string.Text_processing_failed);

					   break;
				   }
			}

			if(write_para)
			{
				ParameterWriteDialog dialog_checked_para_write = new ParameterWriteDialog(activity, R.style.AlertDialogCustom, globalState, para_write_infos, string_write_para_ok, string_write_para_failed);

	            // The button states are re-read only when the write dialog closes, so the
	            // highlight reflects the controller flags at that moment rather than the click.
	            dialog_checked_para_write.setOnDismissListener(new DialogInterface.OnDismissListener() 
	            {
	                @Override
	                public void onDismiss(DialogInterface dialog) 
	                {
	                   updateButtonStates();
	                }
	            });

				dialog_checked_para_write.show();
			}
		}
}
