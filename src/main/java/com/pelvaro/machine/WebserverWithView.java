/*
 * Shows a login-protected web server inside a view and lets the user control it through name and
 * password fields, an auto-start checkbox, a toggle button and status and address texts. The inner
 * LoginServer answers requests on port 8089. A GET with a valid session streams a file as
 * image/bmp, a POST with matching credentials opens a session and returns a redirect page, and
 * anything else gets a login or error page. A Handler loop started in the LoginServer constructor
 * runs every ten seconds: it drops expired sessions and starts the server once the toggle is
 * checked and WiFi has an IP. attachServices must be called before toggleServer does anything, and
 * settings persist as lines in the file "webserver_memory".
 */
package com.pelvaro.machine;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.util.BooleanCallback;
import com.dalvevex.visu.CustomReceiverWiFi;
import com.dalvevex.visu.DriveController;
import com.dalvevex.visu.R;
import com.dalvevex.visu.ReadWriteFile;
import session.SessionCallback;
import session.SessionStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

public class WebserverWithView extends LinearLayout
{
	public static String urlPrefix=null;
	public LayoutInflater layoutInflater=null;
	public InputMethodManager inputMethodManager=null;
	public LoginServer server;
	public ToggleButton toggleButton=null;
	public EditText nameField=null;
	public EditText passwordField=null;
	public TextView accessAddressView=null;
	public TextView statusView=null;
	public CheckBox autoStartCheck=null;
	/**
	 * Stays null until toggleServer finds a connected controller and an IP; it is the base of
	 * every form action and link on the generated pages.
	 */
	public String accessUrl=null;
	/**
	 * Localized "WiFi not ready" text, kept so pollTask can compare it with the status view and
	 * skip rewriting the same text.
	 */
	public String notReadyText=null;
	
	public Context context=null;
	
	public DriveController appState=null;
	public CustomReceiverWiFi wifiReceiver=null;
	
	/**
	 * Last value given to set_server_usage; it starts true, so controls are re-enabled only on a
	 * real change from false to true.
	 */
	public boolean serverEnabled=true;
	
    // Klasse fuer den Webserver 
    public class LoginServer extends EmbeddedWebServer
    {
        /**
         * Holds the sessions that serve checks on GET, creates on a successful POST and expires in
         * pollTask.
         */
        public SessionStore sessionManager=null;
        /**
         * Created without a looper argument, so it binds to the thread that builds the view;
         * pollTask therefore runs on that thread and can touch the widgets.
         */
        public Handler handler=new Handler();
        /**
         * Poll period in milliseconds: 10*1000 = 10000, i.e. every ten seconds.
         */
        public int pollInterval=10*1000; // 10 sec
        /**
         * Both stay null until toggleServer calls setCredentials, so before that no POST can
         * match, because a non-null user never equals null.
         */
        public String userName=null;
        public String userPassword=null;
        
        public LoginServer()
        {
            // The port here must match the ":8089" that toggleServer appends to accessUrl, or the
            // generated links would point elsewhere.
            super(8089, false);
            sessionManager=new SessionStore();
            
            // Only the first run is posted here; pollTask reposts itself each time, and
            // onDetachedFromWindow removes it.
            handler.postDelayed(pollTask, pollInterval);
        }
        
        public void setCredentials(String user, String password)
        {
            userName=user;
            userPassword=password;
        }
        
        public void setMemoryFile(String memory_file)
        {
            // Passes the file name with false; serve later calls accessFile with true and null and
            // streams whatever it returns.
            sessionManager.accessFile(false, memory_file);
        }
        
        /**
         * Routes each request by client IP, session id and method. The session id and the page
         * flag are taken from the URL path segments. A GET with a valid session gets the file
         * stream; a GET without one gets a login page carrying a fresh id. A POST checks the
         * trimmed credentials against setCredentials. Every page links back with the same "sinu="
         * segment so the next request carries the id.
         */
        @Override 
        public Response serve(String url, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) 
        {
            String user              =null;
            String password          =null;
            String client_ip         =null;
            String client_session_id =null;
            boolean is_android_device=false;
            
            // Client-IP
            client_ip=header.get("http-client-ip");
            // The IP is needed to validate and create sessions and to generate ids, so a request
            // without it is rejected with 400.
            if(client_ip!=null)
            {
            	String[] client_request_parms;
                // Header Parameter extrahieren
                client_request_parms=url.split("/");
                // Example: "/sinu=123/machine_view.html" splits into "", "sinu=123" and
                // "machine_view.html", giving session id "123" with the flag left false. The
                // segment "machinea.html" would set the flag to true.
                for (int i=0; i<client_request_parms.length; i++)
                {
                    if (client_request_parms[i].startsWith("sinu="))
                    {	// Session-ID
                        // If several "sinu=" segments appear, the last one wins; with none the id
                        // stays null.
                        client_session_id=client_request_parms[i].substring("sinu=".length(), client_request_parms[i].length());
                    }
                    // A substring match, so any segment containing one of these two names sets the
                    // flag that switches the page layout and link targets.
                    if(((client_request_parms[i].contains("machine_viewa.html")))||(client_request_parms[i].contains("machinea.html")))
                    {	// hat der Client eine Internetseite angefordert, die wir nur auf Android-Geräten nutzen
                    	is_android_device=true;
                    }
                }

                if (method.toString().equals(new String("GET")))
                {	// Client hat Server-Query mit GET gemacht
                    // A null id (first visit) goes to validateSession as it is; a false result
                    // leads to the new-session branch below.
                    if(sessionManager.validateSession(client_session_id, client_ip))
                    {
                        // A null stream still answers 200, with a login page and an internal error
                        // text, and keeps the current id.
                        FileInputStream fis=sessionManager.accessFile(true, null);
                        if(fis!=null)
                        {	// GET angeforderte Dateien
                            return new Response(Response.Status.OK, "image/bmp", fis);
                        }
                        else
                        {
                            return new Response(Response.Status.OK, "text/html", buildLoginPage(client_session_id, getResources().getString(R.string.Internal_Error), is_android_device, accessUrl));
                        }
                    }
                    else
                    {
                        // The fresh id is written into the login form's action, so the following
                        // POST carries it and createSession stores it.
                        String new_session_id=generateSessionId(client_ip);
                        // No id at all means a first visit with no message; an id that failed
                        // validation gets the expired-session text.
                        if(client_session_id==null)
                        {
                            return new Response(Response.Status.OK, "text/html", buildLoginPage(new_session_id, null, is_android_device, accessUrl));
                        }
                        else
                        {
                            return new Response(Response.Status.OK, "text/html", buildLoginPage(new_session_id, getResources().getString(R.string.Session_Expired_please_login_again), is_android_device, accessUrl));
                        }
                    }
                }
                else
                {
                    // Only GET and POST are handled; every other method gets 405.
                    if(method.toString().equals(new String("POST")))
                    {	// Client POST-Methode
                        if(parms.containsKey("machine_name"))
                        {	// Nutzername
                            user=parms.get(new String("machine_name"));
                            if(user!=null)
                            {
                                user=user.trim();
                            }
                        }
                        if(parms.containsKey("password"))
                        {	// Passwort
                            password=parms.get(new String("password"));
                            if(password!=null)
                            {
                                password=password.trim();
                            }
                        }
                        // Both sides are trimmed, since toggleServer also passes trimmed field
                        // text to setCredentials, so surrounding spaces in the input never decide
                        // a login.
                        if ((user!=null)&&(password!=null)&&(user.equals(userName))&&(password.equals(userPassword)))
                        {
                            // The session is created under the id from the request path, which is
                            // the one the login page put into the form action.
                            if(sessionManager.createSession(client_session_id, client_ip))
                            {
                                return new Response(Response.Status.OK, "text/html", buildRedirectPage(client_session_id, user, accessUrl, is_android_device));
                            }
                            else
                            {
                                return new Response(Response.Status.OK, "text/html", buildLoginPage(client_session_id, getResources().getString(R.string.Internal_Session_Error), is_android_device, accessUrl));
                            }
                        }
                        else
                        {	// name oder Passwort stimmt nicht ueberein
                            // A failed login keeps the same id, so the next form post reuses it.
                            return new Response(Response.Status.OK, "text/html", buildLoginPage(client_session_id, getResources().getString(R.string.Login_failed_please_try_again), is_android_device, accessUrl));
                        }
                    }
                    else
                    {	// Error, da keine anderen Server Query-Methoden unterstützt werden
                        return new Response(Response.Status.METHOD_NOT_ALLOWED, "text/html", buildErrorPage(getResources().getString(R.string.Method_Not_Allowed), new String("405 - "+getResources().getString(R.string.Method_Not_Allowed))));
                    }
                }
            }
            else
            {	// Error -> Ohne Client-IP ist der Request ungültig
                return new Response(Response.Status.BAD_REQUEST, "text/html", buildErrorPage(getResources().getString(R.string.Bad_Request), new String("400 - "+getResources().getString(R.string.Bad_Request))));
            }
        }
        
        // Client-Session-Id aus Datum und IP erzeugen
        public final String generateSessionId(String client_ip)
        {
            long date_now;
            byte seed8=0;
            short seed16=0;
            int random_number=0;
            
            // Datum in Millisekunden seit 1970
            date_now=System.currentTimeMillis();
            // Low 7 bits of the time, 0..127. Example: date_now=1000 gives 1000 & 0x7f = 104.
            seed8=(byte)((date_now)&0x7f);
            
            // Bits 8 and up of the time, masked to 15 bits. Example: date_now=1000 gives
            // (1000>>8)&0x7fff = 3.
            seed16=(short)((date_now>>8)&0x7fff);
            
            SecureRandom rnd=new SecureRandom();
            // Masking off the sign bit keeps the number non-negative, so no '-' appears in the id.
            random_number=(rnd.nextInt()&0x7fffffff);
            
            client_ip=client_ip.replaceAll("[:.]", ""+seed8);
            return client_ip+seed16+date_now+random_number;
        }
        
        // HTML-Seite zum Login aufbauen
        public final String buildLoginPage(String sitzungsnummer, String failed_text, boolean android_formated, String server_base_url)
        {
            // Session-ID kann aus der Anfrage stammen -> fuer die Ausgabe kodieren
            sitzungsnummer=Uri.encode(sitzungsnummer);
            // The page is built by plain string concatenation; the encoded session id and
            // server_base_url go straight into the form action.
            StringBuilder html=new StringBuilder();
            html.append("<html lang=en-US>");
            html.append("<title>"+getResources().getString(R.string.login)+"</title>");
            html.append("</head>");
            html.append("<meta charset=UTF-8>");
            html.append("<body bgcolor=#000066>");
            html.append("<font size=6 color=#FFFFFF>");
            html.append("<center><h2>"+getResources().getString(R.string.login)+"</h2></center>");
            if(android_formated==true)
            {
                html.append("<center><!--<form action="+server_base_url+"/sinu="+sitzungsnummer+"/machinea.html"+"method=POST>");
                html.append("-->");
            }
            else
            {
                html.append("<center><form action="+server_base_url+"/sinu="+sitzungsnummer+"/machine.html"+" method=POST>");
            }
            // null on a first visit, so no message line is written.
            if(failed_text!=null)
            {
                html.append("<a>"+failed_text+"</a><br>");
            }
            if(android_formated==true)
            {
                html.append("<!--");
            }
            html.append("<a>"+getResources().getString(R.string.name)+":</a><br>");
            html.append("<input type=text name=machine_name><br>");
            html.append("<a>"+getResources().getString(R.string.password)+":</a><br>");
            html.append("<input type=password name=password><br>");
            html.append("<input type=submit value="+getResources().getString(R.string.login)+">");
            html.append("</form>");
            html.append("</center>");
            if(android_formated==true)
            {
                html.append("-->");
            }
            html.append("</body>");
            html.append("</html>");
            return html.toString();
        }
        
        // HTML-Seite fuer Redirect aufbauen, wenn Name und Passwort korrekt waren
        public final String buildRedirectPage(String sitzungsnummer, String machine_name, String server_base_url, boolean android_formated)
        {
            // Session-ID stammt aus der Anfrage -> fuer die Ausgabe kodieren
            sitzungsnummer=Uri.encode(sitzungsnummer);
            // The title includes the submitted name as given; only the session id is URL-encoded.
            StringBuilder html=new StringBuilder();
            html.append("<html lang=en-US>");
            html.append("<title>Machine: "+machine_name+"</title>");
            html.append("<head>");
            html.append("<meta charset=UTF-8>");
            // Refreshes after 1 second to the view page under the same session id, so the next
            // request is a GET that validateSession accepts and the file is served.
            if(android_formated==true)
            {
                html.append("<meta http-equiv=refresh content=1;url="+server_base_url+"/sinu="+sitzungsnummer+"/machine_viewa.html>");
            }
            else
            {
                html.append("<meta http-equiv=refresh content=1;url="+server_base_url+"/sinu="+sitzungsnummer+"/machine_view.html>");
            }
            html.append("</head>");
            html.append("<body bgcolor=#000055>");
            html.append("<font size=6 color=#FFFFFF>");
            if(android_formated==true)
            {
                // Manual link with the same target as the refresh, for clients that ignore the
                // meta refresh.
                html.append(getResources().getString(R.string.If_you_are_not_redirected_automatically_follow_the_)+"<a href='"+server_base_url+"/sinu="+sitzungsnummer+"/machine_viewa.html'>"+getResources().getString(R.string.link)+"</a>");
            }
            else
            {
                html.append(getResources().getString(R.string.If_you_are_not_redirected_automatically_follow_the_)+"<a href='"+server_base_url+"/sinu="+sitzungsnummer+"/machine_view.html'>"+getResources().getString(R.string.link)+"</a>");
            }
            html.append("</body>");
            html.append("</html>");
            return html.toString();
        }
        
        // HTML-Seite fuer Fehler
        public final String buildErrorPage(String title_text, String error_text)
        {
            // Both texts come from resource strings at the call sites and are inserted unchanged.
            String title=new String("<title>"+title_text+"</title>");
            String content=new String("<a>"+error_text+"</a>");
            return new String("<html lang=en-US>"+title+"<head></head><body bgcolor=#000055><font size=6 color=#FFFFFF>"+content+"</body></html>");
        }
        
        /**
         * Each run first removes expired sessions and reschedules itself before any check, so the
         * loop continues whichever branch follows.
         */
        public final Runnable pollTask=new Runnable()
        {
            @Override
            public void run()
            {
                sessionManager.removeExpired();
                handler.postDelayed(this, pollInterval);
                // The checks wait for attachServices, since wifiReceiver stays null until then.
                if((server!=null)&&(toggleButton!=null)&&(wifiReceiver!=null))
                {
                    // Auto-start case: the toggle is checked but the server is not running, the
                    // controller reports connected and an IP exists; this is how a start refused
                    // for lack of WiFi is retried.
                    if((toggleButton.isChecked()==true)&&(server.isRunning()==false)&&(appState.isConnected()==true)&&(wifiReceiver.getIpAddress()!=null))
                    {
                        if((nameField!=null)&&(passwordField!=null))
                        {
                            // Empty or blank trimmed credentials block the start, matching the
                            // check inside toggleServer.
                            if((!nameField.getText().toString().trim().isEmpty())&&(!passwordField.getText().toString().trim().isEmpty()))
                            {
                                toggleServer();
                            }
                        }
                    }
                    else
                    {
                        // Reached whenever the start conditions fail, but the text changes only
                        // when the cause is no connection or no IP.
                        if((statusView!=null)&&((!appState.isConnected())||(wifiReceiver.getIpAddress()==null)))
                        {
                            // The comparison avoids resetting the same status text on every
                            // ten-second tick.
                            if(!notReadyText.equals(statusView.getText().toString()))
                            {
                                statusView.setText(R.string.WiFi_not_ready);
                            }
                        }
                    }
                }
            }
        };
    }
	
	public WebserverWithView(Context context, AttributeSet attrs_provided)
    {
        super(context, attrs_provided);
        this.context=context;
        // Must be set before toggleServer can build accessUrl.
        urlPrefix="http://";
        inputMethodManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout has to be inflated into this view before any findViewById below can return
        // the widgets.
        layoutInflater.inflate(R.layout.webserver_view, this, true);
        
        notReadyText=context.getString(R.string.WiFi_not_ready);
        autoStartCheck=(CheckBox)findViewById(R.id.checkBox_automatic_server_start);
        accessAddressView=(TextView)findViewById(R.id.textView_server_access_address);
        accessAddressView.setText(new String(""));
        nameField=(EditText)findViewById(R.id.editText_webserver_credentials_name);
        passwordField=(EditText)findViewById(R.id.editText_webserver_credentials_password);
        // The Enter key only hides the keyboard and consumes the event; IME actions arrive with a
        // null event and return false, so default handling goes on.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event)
            {
                if(event!=null)
                {
                    if(KeyEvent.KEYCODE_ENTER==event.getKeyCode())
                    {
                        inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });
        
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event)
            {
                if(event!=null)
                {
                    if(KeyEvent.KEYCODE_ENTER==event.getKeyCode())
                    {
                        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });
        
        // With both fields non-empty (untrimmed here), the settings are saved with the current
        // checkbox state. Unchecking with an empty field deletes the file. Checking with an empty
        // field does nothing.
        autoStartCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if((!nameField.getText().toString().isEmpty())&&(!passwordField.getText().toString().isEmpty()))
                {	// Zugangsdaten und "Automatischen Server Start" speichern
                    saveSettings(nameField.getText().toString(), passwordField.getText().toString(), autoStartCheck.isChecked());
                }
                else
                {
                    if(!autoStartCheck.isChecked())
                    {
                        deleteSettings();
                    }
                }
            }
        });
        
        statusView =(TextView)findViewById(R.id.textView_webserver_status); 
        // The server is created before toggleButton is looked up; the listener below reads
        // toggleButton only when it fires, which comes later.
        server =new LoginServer();
        server.setContext(this.context);
        server.setStatusListener(new SessionCallback()
        {
            @Override
            public void onResult(boolean running, String content)
            {
                // toggleServer disables the button before starting or stopping; this callback
                // enables it again and updates the status.
                toggleButton.setEnabled(true);
                set_server_status(running);
            }
        });
        toggleButton=(ToggleButton)findViewById(R.id.ToggleButton_webserver_on_off);
        
        toggleButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            { //is chekced already toggled 

                // When the controller is not yet attached, or its hasFlag17Bit7 returns true, the
                // click is handled; otherwise the button's own change of state is undone in the
                // else branch.
                if((appState==null)||(appState.hasFlag17Bit7()==true))
                {
                    // Blank credentials force the button back to unchecked and show a toast.
                    if((nameField.getText().toString().trim().isEmpty())||(passwordField.getText().toString().trim().isEmpty()))
                    {  // kein Passwort oder Username angegeben, dann nicht einschalten (auch nicht ausschalten)
                        showToast(getResources().getString(R.string.no_name_and_or_password_entered));
                        toggleButton.setChecked(false);
                    }

                    if((toggleButton.isChecked()==true)||(!nameField.getText().toString().trim().isEmpty())&&(!passwordField.getText().toString().trim().isEmpty()))
                    { // Button ist zum herunterschalten hochgeklickt worden oder Name und Passwort sind eingetragen worden
                        toggleServer();
                    }
                    // The fields are locked while the button is checked, so the credentials in use
                    // cannot change under a running server.
                    nameField.setEnabled(!toggleButton.isChecked());
                    passwordField.setEnabled(!toggleButton.isChecked());
                }
                else
                {   // nicht erlaubt: den schon umgeschalteten Button zurueckstellen
                    toggleButton.setChecked(!toggleButton.isChecked());
                }
            }
        });
        // Initial status is stopped in red; appState is still null here, so set_server_status
        // skips the controller.
        set_server_status(false);
    }
	
	public void set_server_usage(boolean server_enabled)
	{
	    // Disabling first unchecks the toggle, so pollTask will not auto-start afterwards.
	    if((server_enabled==false)&&(toggleButton!=null)&&(toggleButton.isChecked()==true))
	    {
	        toggleButton.setChecked(false);
	    }
	    // Stops the server only when it runs and usage was enabled before, so a repeated false
	    // does not toggle again.
	    if((server_enabled==false)&&(server.isRunning()==true)&&(serverEnabled==true))
	    {
	        toggleServer();
	    }
	    // Controls are re-enabled only on a change from false to true.
	    if((server_enabled==true)&&(serverEnabled==false))
	    {
	        autoStartCheck.setEnabled(true);
	        nameField.setEnabled(true);
	        passwordField.setEnabled(true);
	        toggleButton.setEnabled(true);
	    }
	    if((server_enabled==false))
	    {
	        if(autoStartCheck.isEnabled()==true)
	        {
	            autoStartCheck.setEnabled(false);
	        }
	        if(nameField.isEnabled()==true)
	        {
	            nameField.setEnabled(false);
	        }
	        if(passwordField.isEnabled()==true)
	        {
	            passwordField.setEnabled(false);
	        }
	        if(toggleButton.isEnabled()==true)
	        {
	            toggleButton.setEnabled(false);
	        }
	    }
	    // Stored last so the checks above compare the new value with the previous one.
	    serverEnabled=server_enabled;
	}
    
	/**
	 * Required before toggleServer does anything, since it needs both services; it also restores
	 * saved settings and can auto-start.
	 */
	public void attachServices(DriveController global, CustomReceiverWiFi wifi)
	{
	    appState=global;
	    wifiReceiver=wifi;
	    
	    // When WiFi drops or the IP disappears while the server runs, the user gets a toast and
	    // toggleServer stops it, because it takes the stop branch for a running server even
	    // without WiFi.
	    wifiReceiver.setConnectionListener(new BooleanCallback()
	    {
	        @Override
	        public void onFinished(boolean wifi_is_connected)
	        {
                if((server!=null)&&(wifiReceiver!=null))
                {
                    if((wifi_is_connected==false)||(wifiReceiver.getIpAddress()==null))
                    {
                        if(server.isRunning()==true)
                        {
                            showToast(getResources().getString(R.string.WiFi_lost));
                            toggleServer();
                        }
                    }
                }
	        }
	    });
	    
        // loadSettings fills the fields and checkbox from the file; auto-start needs the checkbox
        // restored as checked and both fields non-blank.
        if(loadSettings()==true)
        {
            if((autoStartCheck.isChecked()==true)&&(server!=null)&&(server.isRunning()==false)&&(nameField!=null)&&(passwordField!=null)&&(!nameField.getText().toString().trim().isEmpty()&&(!passwordField.getText().toString().trim().isEmpty())))
            {
                if(toggleButton!=null)
                {
                    toggleButton.setChecked(true);
                }
                // If there is no IP yet, toggleServer only shows a toast, but the toggle stays
                // checked, so pollTask starts the server once WiFi is ready.
                toggleServer();
                nameField.setEnabled(false);
                passwordField.setEnabled(false);
            }
        }
	}
	
	public final void toggleServer()
	{
        // Does nothing at all until attachServices has supplied the controller and WiFi receiver.
        if((appState!=null)&&(wifiReceiver!=null))
        {
            boolean wifi_connected=false;
            
            if((appState.isConnected()==true))
            {
                String ip_string=wifiReceiver.getIpAddress(); // IP holen
                if(ip_string!=null)
                {
                    wifi_connected=true;
                    accessUrl=new String(urlPrefix+ip_string+":8089");  
                    accessAddressView.setText(accessUrl);
                }
            }
            
            if((!nameField.getText().toString().trim().isEmpty())&&(!passwordField.getText().toString().trim().isEmpty()))
            {
                // Stopping works without WiFi, but starting needs an IP, which also ensures
                // accessUrl is set for the pages.
                if((wifi_connected==true)||(server.isRunning()==true))
                {
                    // Re-enabled by the status listener set in the constructor.
                    toggleButton.setEnabled(false);
                    // Credentials are taken from the fields on every toggle, so a start always
                    // uses the current text.
                    server.setCredentials(nameField.getText().toString().trim(), passwordField.getText().toString().trim());
                    if(server.isRunning()==true)
                    {   // Server ist gestartet -> ausschalten
                        server.stop();
                    }
                    else
                    {   // Server ist aus -> einschalten
                        try
                        {
                            server.start();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    // Saved only on the start path, keeping the current auto-start choice; an
                    // IOException from start is printed and the settings are saved anyway.
                    saveSettings(nameField.getText().toString(), passwordField.getText().toString(), autoStartCheck.isChecked());
                    }
                }
                else
                {
                    // Not running and no WiFi: the status is shown as stopped and the user is told
                    // WiFi is not ready.
                    set_server_status(false);
                    showToast(getResources().getString(R.string.WiFi_not_ready));
                }
            }
            else
            {
                showToast(getResources().getString(R.string.no_name_and_or_password_entered));
            }
        }
	}
	
	private void set_server_status(boolean server_running)
	{
	    if(appState!=null)
	    {
	        // Tells the controller whether the server is running; skipped until attachServices has
	        // set appState.
	        appState.setServerScreenshotsEnabled(server_running);
	    }
	    
	    if(server_running==true)
        {
            statusView.setTextColor(Color.GREEN);
            statusView.setText(R.string.server_started);
        }
        else
        {
            statusView.setTextColor(Color.RED);
            statusView.setText(R.string.server_stopped);
        }
	}
	
	public void set_new_memfile(String memory_file)
	{
	    // Forwards to LoginServer.setMemoryFile; the file it names is what a GET with a valid
	    // session gets.
	    server.setMemoryFile(memory_file);
	}
	
	// Name und Password aus Einstellungen laden, damit nach neustart wieder of schon automatisch gestartet werden kann
    public final boolean loadSettings()
    {
        int i;
        String name;
        String password;
        String[] config_para;
        // A null result means no file was saved, and the method returns false without touching the
        // widgets.
        String config=ReadWriteFile.readFile("webserver_memory", context.getApplicationContext());
        if(config!=null)
        {
            // Splits on "\r\n" as written by saveSettings, and also on a bare "\n".
            config_para=config.split("\\r?\\n");
            for(i=0;i<config_para.length;i++)
            {	// Parameter extrahieren
                if(config_para[i].startsWith("access_name="))
                {	// Namen extrahieren
                    // Everything after the prefix is the value, e.g. "access_name=op" gives "op".
                    name=config_para[i].substring("access_name=".length(), config_para[i].length());
                    if(name!=null)
                    {
                        nameField.setText(name);
                    }
                }
                if(config_para[i].startsWith("access_password="))
                {	// Passwort extrahieren
                    password=config_para[i].substring("access_password=".length(), config_para[i].length());
                    if(password!=null)
                    {
                        passwordField.setText(password);
                    }
                }
                // Any line starting with "autostart" checks the box; if the line is missing the
                // box keeps its current state.
                if(config_para[i].startsWith("autostart"))
                {	// Automatischen Server Start einlesen
                    autoStartCheck.setChecked(true);
                }
            }
            // true whenever the file exists, even if no line matched.
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public final void deleteSettings()
    {
        // Same file name as used by loadSettings and saveSettings, so a later loadSettings returns
        // false.
        context.deleteFile("webserver_memory");
    }
    
    // Name und Password aus Einstellungen in Datei speichern, damit nach neustart wieder of schon automatisch gestartet werden kann
    public final void saveSettings(String name, String password, boolean autostart)
    {
        StringBuilder string_builder=new StringBuilder();
        
        // Example: name "op", password "pw" and autostart true give
        // "access_name=op\r\naccess_password=pw\r\nautostart\r\n", which loadSettings reads back
        // line by line.
        string_builder.append("access_name="+name+"\r\n");
        string_builder.append("access_password="+password+"\r\n");
        
        if(autostart==true)
        {
            string_builder.append("autostart"+"\r\n");
        }
        
        ReadWriteFile.writeFile("webserver_memory", string_builder.toString(), context);
    }
    
    public final void showToast(String text) // fuer Pop-Up Nachrichten
    {
        // Shown for a short time on the stored context.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onDetachedFromWindow() // View wird verworfen -> periodische Pruefung beenden
    {
        super.onDetachedFromWindow();
        // pollTask only reschedules itself from inside run, so removing the pending post ends the
        // loop; it is first posted only in the LoginServer constructor, so attaching the view
        // again does not restart it.
        server.handler.removeCallbacks(server.pollTask);
    }
	
}
