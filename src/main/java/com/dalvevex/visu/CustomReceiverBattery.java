/*
 * Copies battery broadcast extras into the shared DriveController: the level on every broadcast,
 * and a power-connected flag derived from the plug and status extras.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class CustomReceiverBattery extends BroadcastReceiver 
{
    
	public Activity activity = null;
	public DriveController globalState = null;
	
	public CustomReceiverBattery(Activity activity, DriveController globalState)
    {
        this.activity = activity;
        this.globalState = globalState;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
        // A missing level extra reports 0; a missing plug extra defaults to -1, which the checks
        // below treat as plugged.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        
        globalState.setBatteryLevel(level);

        // With unknown status the plug extra alone decides. Otherwise power counts as connected
        // only when plugged and also charging or full, so a plugged battery that is discharging or
        // not charging reports false.
        if(status == BatteryManager.BATTERY_STATUS_UNKNOWN)
        {
        	if(plugged != 0)
        	{
            	globalState.setPowerConnected(true);
        	}else
        	{
        		globalState.setPowerConnected(false);
        	}
        }else if(plugged != 0 && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL))
        {
        	globalState.setPowerConnected(true);
        }else
    	{
    		globalState.setPowerConnected(false);
    	}
	}
}
