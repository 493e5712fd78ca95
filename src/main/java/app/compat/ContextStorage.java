/*
 * Static pass-throughs to a Context's storage calls: its data directory, a device-protected
 * storage context, and whether a context already uses device-protected storage.
 */
package app.compat;

import android.content.Context;

import java.io.File;

public class ContextStorage {

	public static File getDataDirectory(Context context) {
		return context.getDataDir();
	}

	public static Context createProtectedContext(Context context) {
		return context.createDeviceProtectedStorageContext();
	}

	public static boolean isProtectedStorage(Context context) {
		return context.isDeviceProtectedStorage();
	}
}
