/*
 * Forwards each broadcast intent this receiver gets to one listener held in a static field, so the
 * last registration from any instance sets the target for every instance; with no listener set the
 * intent is only logged.
 */
package com.telrano.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.IntentCallback;

public class ExternalRequestsReceiver extends BroadcastReceiver {
	public static IntentCallback listener = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ext_req_received","entered  " + intent.getAction().toString());
		if ( listener != null ){
			Log.d("ext_req_received","send  " + intent.getAction().toString());
			listener.accept(intent);
		}
	}
	
	public void registerListener(IntentCallback intentListener){
		Log.e("Register listener","register");
		ExternalRequestsReceiver.listener = intentListener;
	} 

}
