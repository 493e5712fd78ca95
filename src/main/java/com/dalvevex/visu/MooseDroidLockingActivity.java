/*
 * An unlock screen that is started for a result. It shows the key passed in the intent and
 * compares the typed entry with the expected code from the same intent. On a match it returns
 * RESULT_OK with the target address and the code. Cancel, a back press or a mismatch never changes
 * the preset RESULT_CANCELED.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MooseDroidLockingActivity extends Activity implements View.OnClickListener
{
	private String targetAddress;
	private String correctAccessCode;
	private String accessKeyToDisplay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.moosedroidlockingactivity);

		// Touching outside the window does not close the screen, so it only ends through its
		// buttons or back.
		this.setFinishOnTouchOutside(false);
		// Set up front so that any exit other than a successful unlock reports a cancel to the
		// caller.
		setResult(Activity.RESULT_CANCELED);
		
		Intent intent = getIntent();
		correctAccessCode = intent.getStringExtra("CORRECT_ACCESS_CODE");
		accessKeyToDisplay = intent.getStringExtra("ACCESS_KEY_TO_DISPLAY");
        targetAddress = intent.getStringExtra("MOOSE_DROID_TARGET_ADDRESS");
        
        // An empty expected code is replaced by a fixed default, so an empty entry cannot match an
        // empty code.
        if(correctAccessCode.isEmpty()) correctAccessCode = "1111111111";
        
        ((TextView)findViewById(R.id.moose_droid_textView_code)).setText(accessKeyToDisplay);
        
        findViewById(R.id.moose_droid_button_cancel).setOnClickListener(this);
        findViewById(R.id.moose_droid_button_unlock).setOnClickListener(this);
	}
	
	private boolean checkUnlockCode()
	{
		boolean result = false;
		EditText textBox;
		String input;
	
		textBox = (EditText)findViewById(R.id.mosse_droid_editText_unlock_code);
		
		// Surrounding whitespace is dropped; the comparison is an exact, case-sensitive string
		// match.
		input = textBox.getText().toString().trim();

		if(input.equals(correctAccessCode)) result = true;

		return result;
	}

	@Override
	public void onClick(View v) {
		
		Intent returnIntent_moose_droid_unlock;

		switch(v.getId())
		{
		
			case R.id.moose_droid_button_cancel:
			
				finish();
			
			break; 

			case R.id.moose_droid_button_unlock:
			
				if(checkUnlockCode())
				{
					returnIntent_moose_droid_unlock = new Intent();
					// The address goes under DeviceListActivity's extra key, so the caller can
					// read this result the same way it reads a device pick.
					returnIntent_moose_droid_unlock.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, targetAddress);
					returnIntent_moose_droid_unlock.putExtra("CORRECT_ACCESS_CODE", correctAccessCode);
					setResult(RESULT_OK, returnIntent_moose_droid_unlock);
					finish();
					
				}else
				{
					
					// On a mismatch the screen stays open and the field is cleared for another
					// try.
					Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.invalid_code_entered_please_try_again), Toast.LENGTH_LONG).show();
					((EditText)findViewById(R.id.mosse_droid_editText_unlock_code)).getText().clear();
				}
			
			break; 
		}
	}
	
	/**
	 * onResume and onDestroy only call the superclass and add no behaviour.
	 */
	public void onResume()
	{
		  super.onResume();
	}

	public void onDestroy()
	{
		  super.onDestroy();
	}
}
