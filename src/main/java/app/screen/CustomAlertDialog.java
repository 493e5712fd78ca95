/*
 * Builds a themed dialog from a fixed layout and looks up its title, message, image, text field
 * and five buttons. It exposes them all as public fields, so the caller fills in text and attaches
 * listeners after construction. Optional widgets start hidden, and only the requested number of
 * buttons stays visible.
 */
package app.screen;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvevex.visu.R;

public class CustomAlertDialog extends Dialog
{

	public Activity activity;
	public View     mainView = null;
	public Button   button1 = null, button2 = null,  button3 = null, button4 = null, buttonForEditText = null;
	public EditText editText = null;
	public TextView titleView = null, messageView = null, quitTextView = null, imageView;

	public CustomAlertDialog(Activity context, int theme, int number_of_buttons)
	{
		super(context, theme);

		Log.d("CUSTOM_DIALOG","constructor");

		activity = context;
		setContentView(R.layout.custom_dialog_alert);

		mainView     = findViewById(R.id.custom_dialog_alert_main_view);
		titleView    = (TextView) findViewById(R.id.custom_dialog_alert_title); 
		messageView  = (TextView) findViewById(R.id.custom_dialog_alert_message);
		imageView    = (TextView) findViewById(R.id.custom_dialog_alert_image);
		quitTextView = (TextView) findViewById(R.id.custom_dialog_alert_textview_quittext);
		
		button1 = (Button) findViewById(R.id.button_custom_dialog_alert_1);
		button2 = (Button) findViewById(R.id.button_custom_dialog_alert_2);
		button3 = (Button) findViewById(R.id.button_custom_dialog_alert_3);
		button4 = (Button) findViewById(R.id.button_custom_dialog_alert_4);
		buttonForEditText = (Button) findViewById(R.id.button_custom_dialog_alert_button_for_edittext);
		// The edit text, its button, the image view and the quit text all start hidden; a caller
		// that wants them must make them visible again.
		buttonForEditText.setVisibility(View.GONE);
		editText = (EditText) findViewById(R.id.editText_custom_dialog_alert);
		editText.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);

		quitTextView.setVisibility(View.GONE);

		// Buttons are hidden from the highest down: with 2, button1 and button2 stay while button3
		// and button4 are gone; 0 or less hides all four, 4 or more keeps all.
		if (number_of_buttons < 1) 
			button1.setVisibility(View.GONE);
		if (number_of_buttons < 2) 
			button2.setVisibility(View.GONE);
		if (number_of_buttons < 3)  
			button3.setVisibility(View.GONE);
		if (number_of_buttons < 4) 
			button4.setVisibility(View.GONE);
	}	
}
