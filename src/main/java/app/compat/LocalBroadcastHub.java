package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One hub for the whole process, whatever Context it is asked from: receivers registered here are
 * kept with their filters until they are unregistered.
 */
public class LocalBroadcastHub {

	public static LocalBroadcastHub instance;

	public final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	public final List<IntentFilter> filters = new ArrayList<IntentFilter>();

	public static synchronized LocalBroadcastHub getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastHub();
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}
}
