package mhm.visu.Update;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevex.visu.DeviceListActivity;
import com.dalvevex.visu.R;

import update.UpdateService;

public class UpdateActivity extends Activity {

	public static String errorTextExtra = "update_error_text";
	public static String deviceAddressExtra = "device_adress_to_connect";
	public static String machineUpdateFlashCapabilityExtra = "machine_update_flash_capability";
	public static String unitControlRev4UpdateRequiredExtra = "unitControlRev4UpdateRequired";
	public TextView statusText;
	public ProgressBar progressBar;
	public Button startButton;
	public int firmwareVersion;
    public boolean unitControlRev4UpdateRequired = false;
	
    // Name of the connected device
    public String connectedDeviceName = null;
    // Local Bluetooth adapter
    public BluetoothAdapter bluetoothAdapter = null;
    // Member object for the update service
    public UpdateService updater = null;
    // used for the update if a device was found
    public BluetoothDevice device = null;
    // used to count the wait time after sent update data
    public int waitCounter = 0;

    
	public final void setKeepScreenOn(boolean enabled) {
		if (enabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Reports RESULT_FIRST_USER with the device address so the caller can tell a user cancel from
	 * a failure. This relies on device having been set in onCreate.
	 */
	public final void finishWithDevice() {
		setKeepScreenOn(false);
		if (updater != null) {
			updater.shutdown();
			updater = null;
		}

		Intent intent = new Intent();
		intent.putExtra(DeviceListActivity.resultDeviceAddressExtra, device.getAddress());
		setResult(Activity.RESULT_FIRST_USER, intent);
		finish();
	}

	/**
	 * The service is shut down and cleared first, so later handler messages skip the
	 * updater-dependent steps.
	 */
	public final void finishUpdate(boolean success, String errorMessage) {
		setKeepScreenOn(false);
		if (updater != null) {
			updater.shutdown();
			updater = null;
		}

		if (success) {
			Intent intent = new Intent();
			intent.putExtra(DeviceListActivity.resultDeviceAddressExtra, device.getAddress());
			setResult(Activity.RESULT_OK, intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra(errorTextExtra, errorMessage);
			setResult(Activity.RESULT_CANCELED, intent);
		}

		finish();
	}

	// The Handler that gets information back from the UpdateService
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("UpdateActivity", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Connection states 1 and 2 keep the screen on during the transfer; state 0
				// releases it.
				switch (msg.arg1) {
				case 2:
					setKeepScreenOn(true);
					break;
				case 1:
					setKeepScreenOn(true);
					statusText.setText(R.string.connecting);
					break;
				case 0:
					setKeepScreenOn(false);
					break;
				}
				break;
			case 2:
				// save the connected device's name
				connectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.connected) + connectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case 3:
	            Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
	                        Toast.LENGTH_SHORT).show();
				break;
			case 4:
				progressBar.setMax(msg.arg1);
				progressBar.setProgress(msg.arg2);
		    	
				// progress reset to 0: display the firmware question with version 2.195 or 3.195
				if (msg.arg2 == 0) {
					// Only 256 selects the 2.195 label; every other version, all at least 256
					// after onCreate, shows 3.195.
					if (firmwareVersion == 256) {
						statusText.setText(getString(R.string.text_update_machine_firmware_question) + " [2.195]");
					} else {
						statusText.setText(getString(R.string.text_update_machine_firmware_question) + " [3.195]");
					}
				}
				break;
			case 5:
				if (updater != null) {
					setKeepScreenOn(true);
					// Once the start has been acknowledged, the button stays disabled and only
					// progress is shown.
					if (updater.hasAckFlag()) {
						startButton.setEnabled(false);
						if (progressBar.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						statusText.setText(R.string.text_sending_data);
					} else {
						// Bit 0 of arg1 decides whether the start button may be used; when it is
						// clear the user is asked to activate the emergency stop first.
						if ((msg.arg1 & 1) != 0x0) {
							if (firmwareVersion == 256) {
								statusText.setText(getString(R.string.text_update_machine_firmware_question) + " [2.195]");
							} else {
								statusText.setText(getString(R.string.text_update_machine_firmware_question) + " [3.195]");
							}
							startButton.setEnabled(true);
						} else if ((msg.arg1 & 1) == 0x0) {
							statusText.setText(R.string.text_activate_emergency_stop);
							startButton.setEnabled(false);
						}
					}
				}
				// arg2 counts what remains, so the bar shows max minus remaining. For example, max
				// 500 and arg2 120 gives progress 380.
				progressBar.setProgress(progressBar.getMax() - msg.arg2);
		    	break;
			case 6:
				statusText.setText(R.string.text_data_sent_update_initializing);
				// The wait countdown starts from the bar's maximum, so a larger bar means a longer
				// wait before the timeout.
				waitCounter = progressBar.getMax(); 
				progressBar.setProgress(0);
				post(waitRunnable);
				break;
			case 7:
				Log.i("UpdateActivity", "MASTER-UPDATE DONE YES FINISHED");
				removeCallbacks(waitRunnable);
				finishUpdate(true, "");
				break;
			case 8:
				Log.i("UpdateActivity", "UPDATE_FAILED_TIMEOUT");
				finishUpdate(false, getResources().getString(R.string.text_a_timeout_occured_druring_firmware_update_please_try_again));
				break;
			case 9:
				Log.i("UpdateActivity", "UPDATE_CONNECTION_FAILED");
				finishUpdate(false, getResources().getString(R.string.text_connection_failed));
				break;
			}
		}
	};

	// a service handler which waits after all data is sent
	public final Runnable waitRunnable = new Runnable() {
		
		public void run() {
			// Counts down once every 200 ms from the bar's maximum, filling the bar as it goes. A
			// maximum of 100 gives about 20 seconds to wait for the done message before reporting
			// a timeout.
			if (waitCounter > 0) {
				waitCounter--;
				progressBar.setProgress(progressBar.getMax() - waitCounter);
				
				// tricky recursion
				handler.postDelayed(this, 200); // this -> waitRunnable
			} else {
				Log.i("UpdateActivity", "MASTER-UPDATE WAIT DELAY TIMEOUT");
				finishUpdate(false, getResources().getString(R.string.text_a_timeout_occured_druring_firmware_update_please_try_again));
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.update);

		setFinishOnTouchOutside(false);
		// Set early so that leaving by back or any unhandled path reports cancellation.
		setResult(Activity.RESULT_CANCELED);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize the cancel button with a listener that for click events
        Button button_cancel = (Button) findViewById(R.id.update_button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithDevice();
			}
	    });

        // Initialize the start button
        startButton = (Button) findViewById(R.id.update_button_start_update);
        startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling right after the acknowledge keeps a second tap from signalling twice.
				if (updater != null) {
					updater.signalAck();
					startButton.setEnabled(false);
				}
			}
	    });
        startButton.setEnabled(false);
		statusText = (TextView) findViewById(R.id.update_textView_message);

        // Initialize progressbar
		progressBar = (ProgressBar)findViewById(R.id.update_progressBar_update);
		progressBar.setVisibility(View.GONE);		
		statusText.setText(R.string.connecting);
		
		// Get the device MAC address
		Intent getAddressIntent = getIntent();
		firmwareVersion = 0;
		
		// get the bluetooth address of the flashable device
        String address = getAddressIntent.getExtras().getString(UpdateActivity.deviceAddressExtra);

        // get the active firmware version from the search activity to indicate which menu handling should be used here
		firmwareVersion = getAddressIntent.getExtras().getInt(UpdateActivity.machineUpdateFlashCapabilityExtra);
		// A missing extra reads as 0; values below 256 are raised to 256 so the service and labels
		// always get a known version.
		if (firmwareVersion < 256) {
			// prevent undefined behaviour
			firmwareVersion = 256;
		}
        
        // SPECIAL
        // get the information from the search activity whether the selected mode for unitControlRev4, that need different Data Handling, is active
        unitControlRev4UpdateRequired = getAddressIntent.getExtras().getBoolean(UpdateActivity.unitControlRev4UpdateRequiredExtra);

		// Get the BluetoothDevice object
        device = bluetoothAdapter.getRemoteDevice(address);

        // Initialize the update service to perform bluetooth connections and communication with the remote device
        updater = new UpdateService(this, handler, firmwareVersion, unitControlRev4UpdateRequired);

        // Connect to the remote device
        updater.connect(device, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (updater != null) {
            updater.shutdown();
            updater = null;
        }
    }
}
