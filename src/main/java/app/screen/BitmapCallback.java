/*
 * Single-method callback through which a Bitmap is handed to its receiver.
 */
package app.screen;

import android.graphics.Bitmap;

public interface BitmapCallback { 
    public void onBitmap(Bitmap bitmap);
}
