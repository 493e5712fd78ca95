/*
 * Builds launcher Intents for a component through a factory that the static initializer picks once
 * by SDK level. Level 11 and up delegate to MainActivityIntents; older levels build an ACTION_MAIN
 * intent with the LAUNCHER category by hand. getLaunchIntent reads impl on each call, so a value
 * assigned to the public field takes effect at once.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public final class MainIntents {

	public static LaunchIntentFactory impl;
	static {
		// Levels are tested from highest down, so each device gets the newest factory its level
		// allows.
		if (Build.VERSION.SDK_INT >= 15) {
			impl = new ApiLevel15LaunchIntents();
		} else if (Build.VERSION.SDK_INT >= 11) {
			impl = new ApiLevel11LaunchIntents();
		} else {
			impl = new BaseLaunchIntents();
		}
	}

	public static Intent getLaunchIntent(ComponentName component) {
		return impl.createMainIntent(component);
	}
	
	public static interface LaunchIntentFactory {
		Intent createMainIntent(ComponentName component);
	}

	public static class BaseLaunchIntents implements LaunchIntentFactory {
		@Override
		public Intent createMainIntent(ComponentName component) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(component);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			return intent;
		}
	}
	
	public static class ApiLevel11LaunchIntents extends BaseLaunchIntents {
		@Override
		public Intent createMainIntent(ComponentName component) {
			return MainActivityIntents.makeMainIntent(component);
		}
	}

	/**
	 * Adds nothing over the level-11 factory, so level 15 and up return the same makeMainActivity
	 * result.
	 */
	public static class ApiLevel15LaunchIntents extends ApiLevel11LaunchIntents {
	}
}
