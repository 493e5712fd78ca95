/*
 * A button that reports presses to a ViewToggleListener. A short click reports onPress(button,
 * false) once. A long click starts a runnable that reports onPress(button, true) over and over,
 * with a delay that shrinks from 99 ms down to 10 ms, then reports false once after release.
 * Release comes from touch up or cancel, trackball up or cancel, or Enter or DPAD-center key up.
 * Each of these clears longPressing, which the runnable checks on its next tick to stop repeating.
 */
package com.telrano.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.util.ViewToggleListener;

public class InelButtonLongPress extends Button implements View.OnClickListener,View.OnLongClickListener{
	/**
	 * Points at this button, so the anonymous runnable and the click handler have a view to hand
	 * to the listener.
	 */
	public InelButtonLongPress button = null;
	public ViewToggleListener listener = null;

	public int  pressTicks = 0;
	public boolean longPressing;
	public Handler handler = null;  // to set up delay call back

	public InelButtonLongPress(Context ctx) {
		super(ctx);
		init();
	}
	public InelButtonLongPress(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}
	public InelButtonLongPress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public final void  init() {
		// set internal associated parent
		handler = new Handler();
		pressTicks = 0;
		setOnClickListener(this);
		setOnLongClickListener(this);
		button = this;  // need to pass this association below
 	}

	public void setOntInelButtonLongPressListener(ViewToggleListener listener){
		this.listener = listener;
	}
	 
	/* perform up/down button by hold longer */
	public final Runnable longPressRunnable = new Runnable() {
		public void run() {
			// Each tick raises pressTicks by one, up to 90, so the delay below runs 99, 98, … down
			// to 10 ms, and the repeat speeds up the longer the button is held.
			if ( pressTicks < 90)  pressTicks ++;

			if  ( longPressing ){
				if ( listener !=null && button != null  ) 
					listener.onPress(button, true);

			    // Re-posts itself only while held; the first run after release takes the else
			    // branch, reports false once and posts nothing more.
			    handler.postDelayed( this, 100-pressTicks );

			}else
				if ( listener !=null && button != null  ) 
					listener.onPress(button, false);
		}//run
	};

	public boolean onLongClick(View view) {
		this.longPressing = true;

		// after 100ms, hit this callback
		handler.postDelayed(longPressRunnable, 100 );

		// consume this call back, so that no onClick event fires
		return true;
	 }

	public void onClick(View view) {
	    // Skips the click report during a long press; onLongClick returns true, so normally no
	    // click follows a long press anyway.
	    if(!this.longPressing)
			if ( listener !=null && button != null  )  {
				listener.onPress(button, false);
			}
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
	    resetOnUpOrCancel(event);
	    // A new press starts the repeat speed-up again; moves while held keep it going.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) pressTicks = 0;
	    return super.onTouchEvent(event);
	}

	@Override 
	public boolean onTrackballEvent(MotionEvent event) {
	    resetOnUpOrCancel(event);
	    return super.onTrackballEvent(event);
	}

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event){
	    switch(keyCode){
	        case KeyEvent.KEYCODE_ENTER:
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	            resetLongPress();
	            break;
	    }
	    return super.onKeyUp(keyCode, event);
	}

	public final void resetOnUpOrCancel(MotionEvent event){
	    switch(event.getAction()){
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	            resetLongPress();
	            break;
	    }
	}

	/**
	 * Zeroing pressTicks makes the next hold start again at the slow 99 ms rate.
	 */
	public final void resetLongPress(){
	     longPressing = false;
	     pressTicks = 0;
	}
}
