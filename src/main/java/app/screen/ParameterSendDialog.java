/*
 * Shows a non-cancelable progress dialog that watches one slot of a long array until it equals an
 * expected value or contains expected flag bits. On a match the bar fills and the title shows the
 * OK text. After repeated misses the title shows the failure text, and the single button,
 * relabelled OK, dismisses.
 */
package app.screen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvevex.visu.R;

public class ParameterSendDialog extends Dialog
{ 

	public Activity activity;
	public View     mainView = null;
	public Button   cancelButton = null;
	public TextView titleView = null;
	public ProgressBar progressBar;

	public Handler handler;
	public int     attempts;
	public boolean timedOut = false;
	public long[] values;
	public long   expected;

	public int index;

	public boolean checkFlag;
	public String okText;
	public String failText;

	// checks every 500 ms whether the value reached the expected value or flag, gives up after 8 attempts
	public final Runnable pollRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// In flag mode any shared bit counts, so expected 0x04 matches a value of 0x06. The
			// slot is read on every run, so changes made to the array elsewhere are seen.
			if((checkFlag && (values[index] & expected) != 0) || (!checkFlag && (values[index] == expected)))
			{
				progressBar.setProgress(1);
				cancelButton.setText(R.string.Text_OK);
				titleView.setText(okText);
				return;
			}
			else if(!timedOut)
			{
				attempts++;
				handler.postDelayed(this, 500);            
			}
			// The ninth miss sets attempts to 9, reposts and shows the failure text; the tenth run
			// still checks for a match, then stops reposting because timedOut is set.
			if(attempts > 8)
			{
				timedOut = true;
				cancelButton.setText(R.string.Text_OK);
				titleView.setText(failText);
			}
		}
	};

	public ParameterSendDialog(Activity context, int theme, long[] int_array, int int_array_position, long int_soll_or_flag, boolean flag_check, String text_on_ok, String text_on_fail)
	{
		super(context, theme);

		activity = context;

		values    = int_array;
		index     = int_array_position;
		expected  = int_soll_or_flag;
		checkFlag = flag_check;

		setContentView(R.layout.custom_dialog_send_parameter_with_check);

		mainView     = findViewById(R.id.custom_dialog_send_parameters_main_view);
		titleView    = (TextView) findViewById(R.id.custom_dialog_send_parameters_title); titleView.setText(R.string.Text_processing);
		cancelButton = (Button) findViewById(R.id.button_custom_dialog_send_parameters_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar_custom_dialog_send_parameters);

		// Null texts fall back to "OK" and "Failed".
		if (text_on_ok != null)
			okText =  new String(text_on_ok);
		else 
			okText = new String("OK");

		if (text_on_fail != null)
			failText =  new String(text_on_fail);
		else 
			failText = new String("Failed");

		Log.d("TAG","constructor");

		startPolling();
		setCancelable(false);
	}	

	/**
	 * The bar's maximum of 1 makes 0 mean pending and 1 mean done. Handler() needs a Looper on the
	 * calling thread.
	 */
	public final void startPolling()
	{
		attempts = 0;
		timedOut = false;
		progressBar.setProgress(0);
		progressBar.setMax(1);
		handler = new Handler();
		handler.postDelayed(pollRunnable, 500);            
	}
}
