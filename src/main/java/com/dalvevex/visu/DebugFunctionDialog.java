/*
 * A dialog that asks the machine for an error blinking code. A spinner filled from the motor error
 * counter name array picks an entry, and the listener maps its position to an index. The request
 * button writes parameter 122 through DeviceSettings.machineState with that index in the low 16
 * bits and 0xF in bits 16 to 19. Nothing is written unless the shared DriveController exists and
 * is initialized; the close button only dismisses.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class DebugFunctionDialog  extends Dialog implements View.OnClickListener 
{
    
		private Activity ownerActivity;
		private View layout;
		private Spinner spinner;
		private int selectedIndex;
		private DriveController globalState;
		ArrayAdapter<CharSequence> adapter;
		
		public DebugFunctionDialog(Activity context, int customdialogtheme, DriveController mState) 
		{
			super(context, customdialogtheme);
			Log.d("CUSTOM_DIALOG", "constructor");
			ownerActivity = context;
			globalState = mState;
			// Stays 0 until the spinner reports a selection.
			selectedIndex = 0;
			setContentView(R.layout.debug_function_menue);

			layout = findViewById(R.id.RelativeLayout_debug_function_menue);
			spinner = (Spinner) findViewById(R.id.spinner_debug_function_menue);
			adapter = ArrayAdapter.createFromResource(context, R.array.ids_motor_error_counter_names,
			        android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
			    @Override
			    public void onItemSelected(AdapterView<?> parentView,
			            View selectedItemView, int position, long id) 
			    {
			    	// Positions 0 to 4 map to indexes 1 to 5, and positions 5 and 6 map to 7 and
			    	// 8, so index 6 is never sent; any other position leaves 0. For example,
			    	// position 5 gives 7.
			    	selectedIndex = 0;
			    	switch(position)
			        {
			        	case 0:
			        	case 1:
			        	case 2:
			        	case 3:
			        	case 4:
			        		selectedIndex = position + 1;
			        		break;
			        		
			        	case 5:
			        	case 6:
			        		selectedIndex = position+2;
			        		break;	
			        }
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> arg0) 
			    {
			    }

			});
			
			findViewById(R.id.Button_debug_function_menue_close).setOnClickListener(this);
			findViewById(R.id.button_debug_function_menue_request_error_blinking).setOnClickListener(this);
			
		}
		
	
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			    case R.id.Button_debug_function_menue_close:;	this.dismiss(); break;
			    case R.id.button_debug_function_menue_request_error_blinking:;
			    	
			    	if(globalState != null)
					{
			    		if(globalState.initialized)
			    		{
			    			// For index 7 the value written is 0x000F0007; masking with 0xFFFF
			    			// keeps the index from spilling into the 0xF field.
			    			DeviceSettings.machineState.writeParameter((short) 122, 1, (0x000F0000 | (selectedIndex & 0xFFFF)), true, false, false, false);
			    		}else
			    		{
			    			return;
			    		}
					}else
					{
						return;
					}
			    	
			}
		}
}
