/*
 * A registration screen that accepts a key derived from the machine code in the launching intent
 * and returns RESULT_OK when the user enters it. A UrlCheckTask probes the vendor site and reports
 * back through onConnectionStateChanged. When online, the screen shows an activation link that
 * carries the machine code; when offline, it shows the code as text. A Wi-Fi supplicant change to
 * COMPLETED starts a new probe after a delay, and other supplicant states switch straight to the
 * offline view. A local broadcast of type 0 closes the screen. Both receivers are registered in
 * onResume and removed in onPause.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import app.compat.LocalBroadcastHub;
import app.util.ConnectionListener;
import app.util.NumberParser;
import app.util.UrlCheckTask;

public class RegistrationActivity extends Activity implements View.OnClickListener, ConnectionListener {

    /**
     * Static, so the value outlives this activity; an empty intent extra leaves whatever an
     * earlier instance stored.
     */
    public static int machineCode = 0;
    private static int expectedKey;
    private Activity hostActivity;

    private final BroadcastReceiver supplicantReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A completed supplicant handshake triggers a fresh probe after 2500; any other state
            // assumes offline at once.
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                if (supl_state == SupplicantState.COMPLETED) {
                    fetchUrl(2500);
                } else {
                    showRegistrationState(false);
                }//end else
            }//end if
        }//end method
    };

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing type extra reads as 0, so any LOCAL_BROADCAST without it also closes
                // the screen.
                int type = intent.getIntExtra("KEY_TYPE_NAME_LOCAL_BROADCAST", 0);
                switch (type) {
                    case 0:
                        finish();
                        break;
                    default:
                        break;
                }//end switch
            }//end if
        }//end method
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.registration);
        this.setFinishOnTouchOutside(false);
        // Preset so that cancel, back or a finish from a local broadcast all report a cancel.
        this.setResult(Activity.RESULT_CANCELED);
        String helper = this.getIntent().getStringExtra("REGISTRATION_MACHINE_CODE");
        if (!helper.isEmpty()) {
            // Parsed through parseIntOr with 0 passed as the fallback value.
            machineCode = NumberParser.parseIntOr(helper, 0);
        }//end if

        // expected key: machine code with bits 0-3 and 4-7 swapped and bits 8-10 and 11-13 swapped, kept to four digits
        int code = RegistrationActivity.machineCode;
        // The swapped groups land only in bits 0 to 13, and machine code bits above 13 are
        // dropped. The result can reach 16383, which is above four digits, hence the modulo. For
        // example, 0x3FFF maps to itself, 16383, and is stored as 6383.
        expectedKey = ((code & 0x00F0) >> 4 | ((code & 0x0700) << 3 | (code & 0x3800) >> 3 | (code & 0x000F) << 4)) % 10000;

        this.findViewById(R.id.registration_cancel).setOnClickListener(this);
        this.findViewById(R.id.registration_button_registrate).setOnClickListener(this);

        final TextView tv = (TextView) this.findViewById(R.id.registration_textView_url);
        String text = "<a href=\"http://www.vendor.example/global/activate\">www.vendor.example/global/activate</a>";
        tv.setText(Html.fromHtml(text));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // The plain code label stays hidden until a probe reports no connection.
        this.findViewById(R.id.registration_textView_registration_code).setVisibility(View.GONE);

        hostActivity = this;
        // The first probe runs with no delay; a positive delay is sent only when a supplicant
        // change triggers a recheck.
        fetchUrl(0);
    }

    private void fetchUrl(int delay) {
        UrlCheckTask asyncTask = new UrlCheckTask(this);
        asyncTask.listener = this;

        // A positive delay is passed to the task as a second string argument; otherwise only the
        // address is passed.
        if (delay > 0) {
            asyncTask.execute(new String[]{"http://www.vendor.example/", delay + ""});
        } else {
            asyncTask.execute(new String[]{"http://www.vendor.example/"});
        }
    }

    /**
     * Online, the link embeds the machine code formatted by the const_code_display_4_d resource
     * and the code label is hidden. Offline, the same formatted code is shown after the
     * Registration_Code text.
     */
    private void showRegistrationState(boolean internet_connection) {
        if (internet_connection) {
            final TextView tv = (TextView) this.findViewById(R.id.registration_textView_url);
            String text = "<a href=\"http://www.vendor.example/global/activate/?machineId=" + getString(R.string.const_code_display_4_d, machineCode) + "\">www.vendor.example/global/activate</a>";
            tv.setText(Html.fromHtml(text));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            this.findViewById(R.id.registration_textView_registration_code).setVisibility(View.GONE);
        } else {
            final TextView tv = (TextView) this.findViewById(R.id.registration_textView_registration_code);
            String state_str = getText(R.string.Registration_Code) + " " + getString(R.string.const_code_display_4_d, machineCode);
            tv.setText(state_str);
            this.findViewById(R.id.registration_textView_registration_code).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnectionStateChanged(boolean result) {
        showRegistrationState(result);
    }

    private boolean isEnteredCodeValid() {
        EditText textBox = (EditText) this.findViewById(R.id.registration_edittext);
        String input = textBox.getText().toString().trim();
        // Input is parsed with 0 as the fallback and compared with the precomputed expectedKey.
        int entered_key = NumberParser.parseIntOr(input, 0);

        return (entered_key == expectedKey);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registration_button_registrate:
                if (isEnteredCodeValid()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // On a wrong key the screen stays open and the entry field is cleared.
                    Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.invalid_code_entered_please_try_again), Toast.LENGTH_LONG).show();
                    ((EditText) this.findViewById(R.id.registration_edittext)).getText().clear();
                }//end else
                break;
            case R.id.registration_cancel:
                finish();
                break;
            default:
                break;
        }//end switch
    }//end method

    /**
     * Both receivers are registered here and unregistered in onPause, so they only act while the
     * screen is in the foreground.
     */
    public synchronized void onResume() {
        super.onResume();
        LocalBroadcastHub.getInstance(this.getApplicationContext()).registerReceiver(localReceiver, new IntentFilter("LOCAL_BROADCAST"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        this.registerReceiver(this.supplicantReceiver, filter);
    }//end method

    public synchronized void onPause() {
        super.onPause();
        LocalBroadcastHub.getInstance(this).unregisterReceiver(localReceiver);
        this.unregisterReceiver(supplicantReceiver);
    }//end method

}
