package app.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dalvevex.visu.DriveController;

/**
 The ScreenshotCapture class can periodically take screenshots of a View and
 distribute them to a listener.
 */
public final class ScreenshotCapture {
    /**
     * Static, so all instances share them, and each constructor replaces both. The canvas always
     * draws into the bitmap it was created with.
     */
    public static Canvas screenCanvas;
    public static Bitmap lastScreenshot;


    /**
     * Compared with the root view's drawing time to skip a redraw when nothing was drawn since the
     * last capture.
     */
    public long lastDrawTime = 0;



    // Here we hold the main View on which we will take the screenshot from
    public View rootView = null;

    // The handler which will schedule the screenshot capture
    public final Handler handler = new Handler();

    // The main state, used to check whether screenshots are active.
    public DriveController mainState = null;

    /**
     * Gets the same bitmap object on every capture, and the next capture draws over it. A listener
     * that keeps the image must copy it.
     */
    public BitmapCallback listener = null;

    /**
     * The task that captures the screenshot
     */
    public final Runnable captureTask = new Runnable() {
        public long  mRunTime = 0L;

        // Runs on the looper of the thread that created the handler. It reposts itself every 5000
        // ms whether or not a screenshot was taken.
        @Override
        public void run() {


            mRunTime = System.currentTimeMillis();
            // Capture the screenshot
           if(mainState!=null && mainState.isScreenshotsActive() && rootView!=null &&  rootView.getVisibility() == View.VISIBLE) {

            lastScreenshot = drawViewToBitmap(rootView);

            Log.e("mRunnable","screenShot TIME DELAY CANVAS only draw view "+ (System.currentTimeMillis() - mRunTime ));
            mRunTime = System.currentTimeMillis();

            deliverScreenshot(lastScreenshot);

            Log.e("mRunnable","screenShot TIME DELAY CANVAS combine bitmaps" + (System.currentTimeMillis() - mRunTime));
           }

            // For the next screenshot.
            handler.postDelayed(captureTask,5000);
        }
    };

    /**
     * Creates a ScreenshotCapture, that uses the given screen width and height
     * to capture the screenshots.
     */
    public ScreenshotCapture(int w, int h, View root, DriveController state) {
        lastDrawTime = 0;

        rootView = root;

        mainState = state;

        // Create an initial bitmap with the width and height of the screen.
        lastScreenshot = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        screenCanvas = new Canvas(lastScreenshot);

        // Lets schedule a screenshot to be taken in the future.
        handler.postDelayed(captureTask,5000);
    }

    /**
     * Set the BitmapCallback listener for this ScreenshotCapture.
     */
    public void setListener(BitmapCallback listener) {
        this.listener = listener;
    }

    /**
     * Internal method to deliver a captured screenshot to the listener.
     */
    public final void deliverScreenshot(Bitmap screenshot) {
        if (listener != null) {
            listener.onBitmap(screenshot);
        }
    }

    public Bitmap drawViewToBitmap(View view) {
        // Redraw only when the root view has been drawn since the last capture.
        if (view.getRootView().getDrawingTime() != lastDrawTime) {
            // Draws over the previous contents without clearing them. The canvas is w by h, so
            // anything the view draws outside that area is clipped.
            view.getRootView().draw(screenCanvas);
        }
        lastDrawTime = view.getRootView().getDrawingTime();
        return lastScreenshot;
    }

}
