/*
 * A panel that lets the user connect to a remote server and shows the connection status. It
 * inflates its child views: URL and password fields, a login-name label, an on/off toggle, an
 * autostart checkbox and a status line. Toggle clicks, WiFi-loss callbacks, autostart in attach
 * and the periodic check all go through toggleConnection, which builds a login name, normalizes
 * the URL, hands the credentials to ServerClient and starts or shuts it down. The client reports
 * progress back as uiHandler messages that set the status text and colour. attach must run before
 * a connection attempt, because toggleConnection reads globalState and wifiReceiver without null
 * checks.
 */
package com.dalvatia.machine;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvevex.visu.CustomReceiverWiFi;
import com.dalvevex.visu.DriveController;
import com.dalvevex.visu.R;
import com.dalvevex.visu.ReadWriteFile;

import app.util.BooleanCallback;

import net.ServerClient;

import java.util.Locale;

public class WebClientWithView extends RelativeLayout {
    /**
     * Kept for resource lookups, toasts and the private config file.
     */
    public Context          context          = null;
    public InputMethodManager inputMethodManager = null;
    public LayoutInflater layoutInflater   = null;
    public ToggleButton toggleOnOff = null;
    public TextView    credentialsNameView = null;
    public EditText passwordField = null;
    public EditText urlField    = null;
    public TextView statusView  = null;
    public CheckBox autostartBox = null;
    /**
     * Cached so the periodic check can compare the status text against it instead of rewriting it
     * every round.
     */
    public String wifiNotReadyText = null;

    public DriveController globalState = null;
    public CustomReceiverWiFi wifiReceiver = null;

    public ServerClient client = null;      // connection to the remote server

    /**
     * Holds the last value given to set_client_usage, so that method re-enables the controls only
     * on a change from false to true.
     */
    public boolean clientUsable    = true;          // if true, the client is ready for usage

    public WebClientWithView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // inflate our layout
        layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Passing this with attachToRoot true makes the inflated views children of this layout,
        // which is why the findViewById calls below find them.
        layoutInflater.inflate(R.layout.webclient_view, this, true);

        wifiNotReadyText = context.getString(R.string.WiFi_not_ready);

        urlField = (EditText) findViewById(R.id.editText_target_server_address);
        // Shown only until loadConfig replaces it with a stored URL.
        urlField.setText(new String("http://view.example:8080"));

        autostartBox = (CheckBox) findViewById(R.id.checkBox_automatic_remote_server_connection);
        credentialsNameView = (TextView) findViewById(R.id.textView_webclient_credentials_name);
        passwordField = (EditText) findViewById(R.id.editText_webclient_credentials_password);

        // Enter on the URL field only hides the soft keyboard and consumes the key; any other key,
        // or a null event, returns false so default handling runs.
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    int keyCode = event.getKeyCode();

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            inputMethodManager.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });

        // Same Enter handling as the URL field, for the password field.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    int keyCode = event.getKeyCode();

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });

        // Both fields must be non-empty (untrimmed) for the file to be written with the new
        // checkbox state. If either is empty, unchecking deletes the file and checking writes
        // nothing. For example, an empty password and a newly checked box leave any old file as it
        // is.
        autostartBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!urlField.getText().toString().isEmpty() && !passwordField.getText().toString().isEmpty()) {
                    writeConfig(urlField.getText().toString(), passwordField.getText().toString(), autostartBox.isChecked());
                }
                else if (!autostartBox.isChecked()) {
                    clearConfigFile();
                }
            }
        });

        statusView = (TextView) findViewById(R.id.textView_webclient_status);

        // uiHandler is a field initializer, so it already exists when the constructor body runs,
        // and the client's status messages arrive through it on the UI thread.
        client = new ServerClient(uiHandler);
        toggleOnOff = (ToggleButton) findViewById(R.id.ToggleButton_webclient_on_off);
        toggleOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the client state may only be changed while the global state allows it
                if (globalState != null && !globalState.hasFlag17Bit7()) {
                    toggleOnOff.setChecked(!toggleOnOff.isChecked()); // the click has already flipped it: undo that
                    return;
                }

                // Empty trimmed fields force the toggle off, which also skips both calls below.
                // When both fields are filled, toggleConnection runs whether the click checked or
                // unchecked the toggle, and it decides itself whether to start or stop.
                if (urlField.getText().toString().trim().isEmpty() || passwordField.getText().toString().trim().isEmpty()) {
                    toast(getResources().getString(R.string.no_url_and_or_password_entered));
                    toggleOnOff.setChecked(false);
                }

                if (toggleOnOff.isChecked()) {
                    toggleConnection();
                }
                else if (!urlField.getText().toString().trim().isEmpty() && !passwordField.getText().toString().trim().isEmpty()) {
                    toggleConnection();
                }

                // The fields stay locked while the toggle is on, so the credentials cannot change
                // under a running client.
                urlField.setEnabled(!toggleOnOff.isChecked());
                passwordField.setEnabled(!toggleOnOff.isChecked());
            }
        });

        // Starts in the inactive state. globalState is still null here, so only the status text
        // turns red.
        set_client_status(false);
    }

    // sets the global state and the WiFi receiver, restores the stored configuration and starts the periodic check
    public void attach(DriveController global, CustomReceiverWiFi wifi) {
        globalState = global;
        wifiReceiver  = wifi;

        // On a disconnect, or when there is no IP address, a running client is stopped.
        // toggleConnection takes the stop path because client.isRunning() bypasses its WiFi check.
        wifiReceiver.setConnectionListener(new BooleanCallback() {
            @Override
            public void onFinished(boolean wifi_is_connected) {
                // stop web client if WiFi connection could be lost
                if (client != null && wifiReceiver != null && (!wifi_is_connected || wifiReceiver.getIpAddress() == null)) {
                    if (client.isRunning()) {
                        toast(getResources().getString(R.string.WiFi_lost));
                        toggleConnection();
                    }
                }
            }
        });

        // Autostart acts like a toggle click to "on". It needs a config file, the autostart line,
        // a stopped client and both fields non-empty after trimming.
        if (loadConfig()) {
            if ((autostartBox.isChecked()) && (client != null) && (!client.isRunning())) {
                if ((urlField != null) && (passwordField != null) && (!urlField.getText().toString().trim().isEmpty()) && !passwordField.getText().toString().trim().isEmpty()) {
                    if (toggleOnOff != null) {
                        toggleOnOff.setChecked(true);
                    }

                    toggleConnection();

                    urlField.setEnabled(false);
                    passwordField.setEnabled(false);
                }
            }
        }

        uiHandler.removeCallbacks(periodicCheck); // one periodic check, also when attach is called again
        // The first check runs 10 seconds after attach, and each check reschedules itself.
        uiHandler.postDelayed(periodicCheck, 10000);
    }

    // the periodic check and a running client end with the view
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the callback stops the self-reposting loop, which would otherwise keep running
        // after the view is gone.
        uiHandler.removeCallbacks(periodicCheck);
        if (client.isRunning()) {
            client.shutdown();
        }
    }

    /**
     * Starts a stopped client or stops a running one. The login name is the WiFi MAC address
     * without colons, followed by the device serial's characters at index 2 and then index 1, all
     * lowercased. For example, MAC "AA:BB:CC:DD:EE:FF" with serial "X1Y2Z" gives "aabbccddeeffy1".
     * A serial of 2 characters or fewer adds nothing. The name is written to the label only when
     * an IP address exists.
     */
    public final void toggleConnection() {

        boolean wifi_connection_checked_ok = false;
        StringBuilder string_builder = new StringBuilder("");
        if (globalState.isConnected()) {
            String host_ip = wifiReceiver.getIpAddress();
            String wifiMacAddress = wifiReceiver.getMacAddress();
            String[] macAddressParts = wifiMacAddress.split(":");
            int i;

            for (i = 0; i < macAddressParts.length; i++) {
                string_builder.append(macAddressParts[i]);
            }

            if (host_ip != null) {
                wifi_connection_checked_ok = true;

                String build_serial = android.os.Build.SERIAL;
                if (build_serial != null) {
                    if (build_serial.length() > 2) {
                        for (i = 2; i > 0; i--) // characters at index 2 and 1
                            string_builder.append(build_serial.charAt(i));
                    }
                }

                String login_name = string_builder.toString().toLowerCase(Locale.US);
                credentialsNameView.setText(login_name);
            }
        }

        // Without WiFi, a running client still gets here so it can be stopped, using the login
        // name already shown in the label.
        if (wifi_connection_checked_ok || client.isRunning()) { // has to run even if not any wirelesss connection exist -> need to stop client
            if ((!credentialsNameView.getText().toString().trim().isEmpty()) && (!passwordField.getText().toString().trim().isEmpty()) && (!urlField.getText().toString().trim().isEmpty())) {
                // The toggle stays disabled until any status message from the client re-enables it
                // in uiHandler.
                toggleOnOff.setEnabled(false);
                // A null result from normalizeUrl leaves the field as typed.
                String checked_url = normalizeUrl(urlField.getText().toString().trim());

                if (checked_url != null) {
                    urlField.setText(checked_url);
                }

                // Credentials are set before both start and shutdown, from the normalized URL now
                // in the field.
                client.setCredentials(urlField.getText().toString().trim(), credentialsNameView.getText().toString().trim(), passwordField.getText().toString().trim());

                if (client.isRunning()) {
                    client.shutdown();
                } else {
                    client.start();

                    // store the entered URL, password and autostart setting
                    writeConfig(urlField.getText().toString(), passwordField.getText().toString(), autostartBox.isChecked());
                }
            } else {
                toast(getResources().getString(R.string.no_url_and_or_password_entered));
            }
        } else {
            // A stopped client without WiFi is marked inactive (red) and the user is told that
            // WiFi is not ready.
            if (!client.isRunning()) {
                set_client_status(false);

                toast(getResources().getString(R.string.WiFi_not_ready));
            }
        }
    }

    public void set_client_usage(boolean use_the_client) { // disables the client controls while the client must not be used
        if ((!use_the_client) && (toggleOnOff != null) && (toggleOnOff.isChecked())) {
            toggleOnOff.setChecked(false);
        }

        // A running client is stopped only when the client was usable before. The toggle was
        // already unchecked above, so toggleConnection takes its shutdown path.
        if (!use_the_client && client.isRunning() && clientUsable) {
            toggleConnection();
        }

        // Controls are re-enabled only on a change from unusable to usable. Calling again with
        // true changes nothing.
        if (use_the_client && !clientUsable) { // enable the toggle button, checkbox and edit fields again
            toggleOnOff.setEnabled(true);
            autostartBox.setEnabled(true);
            urlField.setEnabled(true);
            passwordField.setEnabled(true);
        }

        if (!use_the_client) {
            if (toggleOnOff.isEnabled())
                toggleOnOff.setEnabled(false);
            if (autostartBox.isEnabled())
                autostartBox.setEnabled(false);
            if (urlField.isEnabled())
                urlField.setEnabled(false);
            if (passwordField.isEnabled())
                passwordField.setEnabled(false);
        }

        clientUsable = use_the_client;
    }

    // passes the client state to the global state and shows an inactive client in red
    private void set_client_status(boolean is_active) {
        // The active state goes to globalState. Only inactive sets a colour here; green comes from
        // status message 5.
        if (globalState != null) {
            globalState.setClientScreenshotsEnabled(is_active);
        }

        if (!is_active) {
            statusView.setTextColor(Color.RED);
        }
    }

    // check string to start with a valid protocol definition
    public final String normalizeUrl(String url) {
        String[] splited = url.split("/");
        StringBuilder stringbuilder = new StringBuilder("");
        int i;

        for (i = 0; i < splited.length; i++) {
            if (splited[i].equalsIgnoreCase("https:")) {
                stringbuilder.append("https://");
                break;
            }
            else if (splited[i].equalsIgnoreCase("http:")) {
                stringbuilder.append("http://");
                break;
            }
            else if (i == (splited.length - 1)) { // what ever text entered, prepend http protocol
                stringbuilder.append("http://");
            }
        }

        if (splited.length > 1) {
            // When the protocol loop ran to the end, i equals the part count and the host search
            // starts at 0. When a protocol was found, it starts at 1 and skips the empty part left
            // by "//".
            for (i = (i == splited.length) ? 0 : 1; i < splited.length; i++) { // no protocol found: the host is the first part
                if (!splited[i].isEmpty()) {
                    stringbuilder.append(splited[i]);
                    break;
                }
            }
            // i still points at the host, so the path begins at the part after it, and each part
            // is rejoined with "/".
            for (i++; i < splited.length; i++) { // keep the path after the host
                stringbuilder.append("/" + splited[i]);
            }
        }
        else if (splited.length == 1) { // assume url without protocol
            stringbuilder.append(splited[0]);
        }
        else {
            // split drops trailing empty strings, so input made only of slashes, such as "///",
            // gives no parts and a null result.
            stringbuilder = null;
        }

        return (stringbuilder == null ? null : stringbuilder.toString());
    }

    public void set_new_memfile(String abs_path_file_set) {
        // Hands the absolute file path to the client, with false as the first argument.
        client.pendingPicturePath(false, abs_path_file_set);
    }

    // This Handler runs on the UI thread, and can therefore update TextViews
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 1: { // status messages from client
                    toggleOnOff.setEnabled(true); // disable it after it has been clicked -> after receiving status reenable it

                    switch (m.arg1) {
                        case 1: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_active));
                            // Codes 1 and 3 both report the client as active to globalState; code
                            // 2 reports it inactive.
                            set_client_status(true);
                            break;
                        }
                        case 2: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_inactive));
                            set_client_status(false);
                            break;
                        }
                        case 3: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_get_status));
                            set_client_status(true);
                            break;
                        }
                        case 4: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_login));
                            break;
                        }
                        case 5: {
                            statusView.setTextColor(
                                    Color.GREEN);
                            break;
                        }
                        case 6: {
                            statusView.setTextColor(Color.RED);
                            break;
                        }
                        case 7: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_uploading));
                            break;
                        }
                        case 8: {
                            statusView.setText(
                                    context.getResources().getString(
                                            R.string.Client_connection_error));
                            statusView.setTextColor(Color.RED);
                            break;
                        }

                    }
                    break;
                }
            }
        }
    };

    /**
     * The next run is scheduled before any checks, so the early return below keeps the loop alive;
     * only removeCallbacks ends it.
     */
    public final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // Schedule the next repetition
            uiHandler.postDelayed(this, 10000);

            if (client == null || toggleOnOff == null || wifiReceiver == null) {
                return; // wait for the next round
            }

            // A client whose toggle is still on but which is no longer running (for example, after
            // a WiFi loss stopped it) is restarted once WiFi and an IP address are back.
            if (toggleOnOff.isChecked() && !client.isRunning() && globalState.isConnected() && (wifiReceiver.getIpAddress() != null)) { // restore a running web client if WiFi was failed
                if ((urlField != null) && (credentialsNameView != null) && (passwordField != null) && (!urlField.getText().toString().trim().isEmpty()) && (!passwordField.getText().toString().trim().isEmpty())) {
                    toggleConnection();
                }
            }
            else if (statusView != null && (!globalState.isConnected() || wifiReceiver.getIpAddress() == null)) {
                if (!wifiNotReadyText.equals(statusView.getText().toString())) {
                    statusView.setText(R.string.WiFi_not_ready);
                }
            }
        }
    };

    /* LOAD + WRITE CONFIGURATION FILES ---------------------------------------------------------- */

    public final boolean loadConfig() {
        String config = ReadWriteFile.readFile("webclient_memory", context.getApplicationContext());
        if (config == null) {
            return false;
        }

        String[] config_para = config.split("\\r?\\n");
        String stored_url = null,
               stored_passwd = null;

        for (int i = 0; i < config_para.length; i++) {
            if (config_para[i].startsWith("access_url=")) {
                stored_url = config_para[i].substring("access_url=".length(), config_para[i].length());
                if (stored_url != null) {
                    urlField.setText(stored_url);
                }
            }
            if (config_para[i].startsWith("access_password=")) {
                stored_passwd = config_para[i].substring("access_password=".length(), config_para[i].length());
                if (stored_passwd != null) {
                    passwordField.setText(stored_passwd);
                }
            }
            if (config_para[i].startsWith("autostart")) {
                autostartBox.setChecked(true);
            }
        }

        return true;
    }

    public final void clearConfigFile() {
        // Removes the file from the app's private storage; the fields and checkbox keep their
        // current values.
        context.deleteFile("webclient_memory");
    }

    /**
     * Writes one "key=value" line per setting, ending in "\r\n", in the format loadConfig parses.
     * autostart adds a line only when true, since loadConfig treats the line's presence as
     * checked.
     */
    public final void writeConfig(String access_url, String password, boolean autostart) {
        StringBuilder string_builder = new StringBuilder();
        string_builder.append("access_url=" + access_url + "\r\n");
        string_builder.append("access_password=" + password + "\r\n");
        if (autostart)
            string_builder.append("autostart" + "\r\n");

        ReadWriteFile.writeFile("webclient_memory", string_builder.toString(), context);
    }

    public final void toast(String text) {
        // Short toast on the view's context, used for input and WiFi errors.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
