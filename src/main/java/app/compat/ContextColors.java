/*
 * Static pass-throughs that resolve a color or a color state list resource through the given
 * Context.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;

public class ContextColors {

	public static ColorStateList resolveColorStateList(Context context, int res) {
		return context.getColorStateList(res);
	}

	public static int resolveColor(Context context, int res) {
		return context.getColor(res);
	}
}
