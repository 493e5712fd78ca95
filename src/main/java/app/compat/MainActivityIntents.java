/*
 * Builds a main-activity launch Intent for a component through Intent.makeMainActivity.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Intent;

public class MainActivityIntents {
	
	public static Intent makeMainIntent(ComponentName component) {
		return Intent.makeMainActivity(component);
	}
}
