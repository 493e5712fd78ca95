/*
 * A button that turns a long press into a repeating action for its activity. A long click posts a
 * runnable on a Handler; while the long-press flag stays set, the runnable calls
 * handleButtonAction with the stored action code and final flag false, then posts itself again
 * with a shrinking delay. A touch up or cancel, or an enter or center key release, clears the
 * flag, and the next run sends one last call with true. A plain click sends a single call with
 * true. setSampleLongpress must supply the activity first; until then both paths do nothing.
 */
package com.dalvevex.visu;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CustomButtonLongPress extends Button
{
	private MainActivity activity;
	private int pressCount = 0;
	private int actionCode;
	private Handler handler;
	private boolean longPressActive;

	private final Runnable repeatRunnable = new Runnable()
	{
		public void run() 
		{
			// The count is capped at 90, so the repeat delay 100 - pressCount falls from 99 ms on
			// the first repeat to a floor of 10 ms after 90 repeats.
			if(pressCount < 90) pressCount++;
			
			if(activity != null)
			{
				// After reset has cleared the flag, the already-posted run takes the else branch,
				// sends the final action with true and does not repost, which ends the loop.
				if(longPressActive)
				{
					activity.handleButtonAction(actionCode, false);
					handler.postDelayed(this, 100 - pressCount);
				}else
				{
					activity.handleButtonAction(actionCode, true);
				}
			}
		}
	};

	public CustomButtonLongPress(Context context) {
        super(context);
        init();
    }

    public CustomButtonLongPress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButtonLongPress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
    	handler = new Handler();	
    	pressCount = 0;

        setOnLongClickListener(new OnLongClickListener() 
        {
        	public boolean onLongClick(View v)
        	{
        		longPressActive = true;
        		handler.postDelayed(repeatRunnable, 100);
        		// Returning true consumes the long click, so Android does not also deliver a click
        		// when the finger lifts; the click listener's flag check guards this too.
        		return true;
        	} 
        });
        
        this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(activity != null)
				{
					if(!longPressActive)
					activity.handleButtonAction(actionCode, true);
				}
			}
		});
    }

    public void setSampleLongpress(MainActivity mainActivity, int action_define)
    {
    	activity = mainActivity;
    	actionCode = action_define;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        handleMotionEvent(event);
        // pressCount is zeroed on each new touch down so every long press starts again at the
        // slowest repeat rate.
        if (event.getAction() == MotionEvent.ACTION_DOWN) pressCount = 0;
    	
        return super.onTouchEvent(event);
    }

    public boolean onTrackballEvent(MotionEvent event)
    {
        handleMotionEvent(event);
        return super.onTrackballEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        {
        	reset();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleMotionEvent(MotionEvent event)
    {
        // Only up and cancel end a touch long press; move events leave the repeat running.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
        {
        	reset();
        }
    }

    private void reset()
    {
    	longPressActive = false;
    	pressCount = 0;
    }
}
