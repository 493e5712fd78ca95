/*
 * Registers as an Android broadcast receiver, but onReceive has an empty body, so every delivered
 * intent is ignored.
 */
package com.dalvevex.visu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
