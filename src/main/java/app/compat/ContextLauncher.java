/*
 * Static pass-throughs that start one activity or several activities from a Context and hand an
 * options Bundle along with them.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ContextLauncher {

	public static void startActivitiesWith(Context context,
			Intent[] intents, Bundle options) {
		context.startActivities(intents, options);
	}
	
	public static void startActivityWith(Context context, Intent intent,
			Bundle options) {
		context.startActivity(intent, options);
	}
}
