/*
 * Non-cancelable dialog that drives a group of stations through one of four actions and polls a
 * DriveController until they finish; the stations are chosen by a 32-bit mask in which bit s
 * selects station s. start checks the request, fills in per-station targets through
 * applyMoveTargets, and then either posts moveRunner at once or waits for the start button.
 * moveRunner runs again every 300 ms on handler and steps phase from 0 (reset the view) through 1
 * (repeat a parameter 122 write until getOutputValue25 covers the mask, then send the action's
 * command) to 2 (drop finished stations from stationFlags until none remain). A failure stops the
 * polling at phase 20 or 30 and offers a retry, and onClick chooses the retry path from phase.
 */
package app.sydero;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvevex.visu.R;
import com.dalvevex.visu.DriveController;

public class SydeRoDialog extends Dialog implements View.OnClickListener {
    public Activity activity;
    public View mainView;
    public DriveController global;
    /**
     * Target positions per station, indexed by the station's bit number in stationFlags;
     * applyMoveTargets fills them and findReachedStations compares them with the live positions.
     */
    public int[] stationX = new int[32];
    public int[] stationY1 = new int[32];
    public int[] stationY2 = new int[32];
    /**
     * Relative offsets for ACTION_CONFIGURE, sent as the low 16 bits of a parameter 122 value; a
     * retry after phase 30 overwrites them station by station.
     */
    public short relMoveX = 0;
    public short relMoveY1 = 0;
    public short relMoveY2 = 0;

    public Handler handler;
    public TextView titleView = null;
    public TextView textView = null;
    /**
     * moveRunner checks this first, and while it is true a run returns without doing anything or
     * reposting; start resets it to false.
     */
    public boolean timedOut = false;
    public boolean clearGotoValues = false;
    /**
     * Only a retry from phase 30 clears this; phase 1 then recalculates the ACTION_CONFIGURE
     * offsets and re-reads the ACTION_SET_REF_POS targets instead of repeating the first values.
     * start sets it back to true.
     */
    public boolean allowRetry = true;
    /**
     * Bit s selects station s. Phase 2 clears bits as stations finish, so after a failure the mask
     * holds only the stations still missing, and a retry works on those alone.
     */
    public int stationFlags = 0;
    public int action = 0;
    /**
     * Delay before the first moveRunner run; both start and the start button use it.
     */
    public int initialDelayMsec;

    /**
     * Step of moveRunner: 0 resets the view, 1 waits for the stations, 2 waits for completion and
     * 3 is done. 20 means the phase 1 wait ran out, and 30 means the positions were not reached.
     */
    public int phase = 0;
    /**
     * Countdown in milliseconds, lowered by 300 on each moveRunner tick; it bounds the wait in
     * phase 1 and the settle time before checking in phase 2.
     */
    public int timeoutMsec = 0;
    /**
     * Extra grace countdown for phase 2 once checking has begun; it is also lowered by 300 per
     * tick.
     */
    public int remainingMsec = 0;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_CONFIGURE = 1;
    public static final int ACTION_SET_REF_POS = 2;
    public static final int ACTION_START_REF_DRIVE = 3;

    /**
     * Inflates the layout, binds all three buttons to onClick and creates handler on the
     * constructing thread's Looper, which every moveRunner repost uses. setCancelable(false)
     * leaves the buttons as the only way to close the dialog.
     */
    public SydeRoDialog(Activity a, int theme, DriveController g) {
        super(a, theme);
        activity = a;
        global = g;

        setContentView(R.layout.automatic_screen_move_dlg);
        mainView = findViewById(R.id.automatic_screen_move_dlg_main_view);
        titleView = (TextView) findViewById(R.id.automatic_screen_move_dlg_title);
        textView = (TextView) findViewById(R.id.automatic_screen_move_dlg_text);
        findViewById(R.id.button_asmk_move_dlg_start).setOnClickListener(this);
        findViewById(R.id.button_asmk_move_ok_dismiss).setOnClickListener(this);
        findViewById(R.id.button_asmk_move_dlg_try_again).setOnClickListener(this);

        handler = new Handler();
        setCancelable(false);
    }

    /**
     * Records the request, resets timedOut and allowRetry, and then sets up the view for act.
     * ACTION_NONE and a valid ACTION_CONFIGURE start polling after startDelay with no
     * confirmation, while ACTION_SET_REF_POS and ACTION_START_REF_DRIVE show a warning and wait
     * for the start button. applyMoveTargets runs after the switch whichever branch was taken,
     * error branches included.
     */
    public void start(int act, int statFlags, int startDelay, boolean clearGotoVals, short xfar, short y1far, short y2far) {
        clearGotoValues = clearGotoVals;
        action = act;
        stationFlags = statFlags;
        initialDelayMsec = startDelay;
        relMoveX = xfar;
        relMoveY1 = y1far;
        relMoveY2 = y2far;
        timedOut = false;
        allowRetry = true;

        switch (action) {
            case ACTION_NONE:
                titleView.setText(R.string.Screens_moving);
                findViewById(R.id.automatic_screen_move_dlg_progress_bar).setVisibility(View.VISIBLE);
                // With ACTION_NONE, moveRunner only waits for hasOutputValue35 to turn false and
                // then dismisses; phase plays no part.
                handler.postDelayed(moveRunner, startDelay);
                break;
            case ACTION_CONFIGURE:
                // Any station whose projected position leaves the allowed range blocks the whole
                // request, and only the offending stations are listed.
                int stationsMaskTooFar = findInvalidStations(global, statFlags, xfar, y1far, y2far);
                if (stationsMaskTooFar == 0) {
                    int stationsMaskRef = getReferencedStations(global, stationFlags);
                    // Every selected station must be referenced. For example, stationFlags 0b0110
                    // with only station 2 referenced gives 0b0100, which differs, so the else
                    // branch lists station 1 (0b0110 & ~0b0100 = 0b0010).
                    if (stationsMaskRef == stationFlags) {
                        titleView.setText(R.string.unlocking_screens);
                        handler.postDelayed(moveRunner, startDelay);
                        findViewById(R.id.automatic_screen_move_dlg_progress_bar).setVisibility(View.VISIBLE);
                    }
                    else {
                        titleView.setText(R.string.No_reference);
                        stationsMaskRef = stationFlags & ~stationsMaskRef; // unreferenced ones
                        showStationNames(stationsMaskRef, activity.getResources().getString(R.string.Station));
                        findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.button_asmk_move_ok_dismiss)).setText(activity.getResources().getString(R.string.Text_OK));
                    }
                }
                else {
                    titleView.setText(R.string.Distance_out_of_range);
                    showStationNames(stationsMaskTooFar, activity.getResources().getString(R.string.Station));
                    findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.button_asmk_move_ok_dismiss)).setText(activity.getResources().getString(R.string.Text_OK));
                }
                break;
            case ACTION_SET_REF_POS:
                // Moving to the reference position also needs every selected station to be
                // referenced first.
                int stationsMask = getReferencedStations(global, stationFlags);
                if (stationsMask == stationFlags) {
                    titleView.setText(R.string.Move_Screens_to_ProjectPosition);
                    textView.setText(R.string.Warning_CRASH_RISK);
                    textView.setVisibility(View.VISIBLE);
                    findViewById(R.id.button_asmk_move_dlg_start).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                }
                else {
                    titleView.setText(R.string.No_reference);
                    stationsMask = stationFlags & ~stationsMask; // unreferenced ones
                    showStationNames(stationsMask, activity.getResources().getString(R.string.Station));
                    findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.button_asmk_move_ok_dismiss)).setText(activity.getResources().getString(R.string.Text_OK));
                }
                break;
            case ACTION_START_REF_DRIVE:
                titleView.setText(R.string.Start_Screen_reference_Drive);
                textView.setText(R.string.Warning_CRASH_RISK);
                textView.setVisibility(View.VISIBLE);
                findViewById(R.id.button_asmk_move_dlg_start).setVisibility(View.VISIBLE);
                findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        applyMoveTargets(xfar, y1far, y2far);
    }

    /**
     * Fills the per-station target arrays for the current action. For ACTION_CONFIGURE the target
     * is the live position plus the offset: a current value of 1000 from getStationValue85Low and
     * x = 250 give stationX 1250, and the three offsets are then written to parameter 122 for the
     * whole mask. ACTION_SET_REF_POS copies the stored getStationValue88 and
     * getStationValue89High/Low values, and ACTION_START_REF_DRIVE zeroes all 32 entries.
     */
    public final void applyMoveTargets(short x, short y1, short y2) {
        switch (action) {
            default:
            case ACTION_NONE:
                // unused
                break;
            case ACTION_CONFIGURE:
                for (int s = 0; s < stationX.length; ++s) {
                    if ((stationFlags & (1 << s)) != 0) {
                        stationX[s] = global.getStationValue85Low(s) + x;
                        stationY1[s] = global.getStationValue86Low(s) + y1;
                        stationY2[s] = global.getStationValue87Low(s) + y2;
                    }
                }
                // Masking with 0xffff keeps a negative offset out of the upper bits: x = -5
                // becomes 0xfffb, so the value written is 0xbfffb.
                global.writeParameter((short) 122, stationFlags, 0xb0000 | (relMoveX & 0xffff), true, false, false, false);
                global.writeParameter((short) 122, stationFlags, 0xc0000 | (relMoveY1 & 0xffff), true, false, false, false);
                global.writeParameter((short) 122, stationFlags, 0xd0000 | (relMoveY2 & 0xffff), true, false, false, false);
                break;
            case ACTION_SET_REF_POS:
                for (int s = 0; s < stationX.length; ++s) {
                    if ((stationFlags & (1 << s)) != 0) {
                        stationX[s] = global.getStationValue88(s);
                        stationY1[s] = global.getStationValue89High(s);
                        stationY2[s] = global.getStationValue89Low(s);
                    }
                }
                break;
            case ACTION_START_REF_DRIVE:
                for (int s = 0; s < stationX.length; ++s) {
                    stationX[s] = 0;
                    stationY1[s] = 0;
                    stationY2[s] = 0;
                }
                break;
        }
    }

    /**
     * Polling step posted on handler. Each run advances the state machine by one tick and reposts
     * itself after 300 ms, unless it has finished, failed or dismissed the dialog.
     */
    public final Runnable moveRunner = new Runnable() {
        @Override
        public void run() {
            boolean repostd = true;

            // Returns without reposting, so setting timedOut ends the polling at the next tick.
            if (timedOut) return;

            switch (action) {
                case ACTION_NONE:
                    if (!global.hasOutputValue35()) {
                        repostd = false;
                        dismiss();
                    }
                    break;
                case ACTION_CONFIGURE:
                case ACTION_SET_REF_POS:
                case ACTION_START_REF_DRIVE:
                    switch (phase) {
                        case 0:
                            // Phase 0 only resets the view and arms the 5000 ms wait; the stations
                            // are first checked on the next tick.
                            findViewById(R.id.automatic_screen_move_dlg_progress_bar).setVisibility(View.VISIBLE);
                            titleView.setText(R.string.unlocking_screens);
                            textView.setVisibility(View.GONE);
                            findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.GONE);
                            findViewById(R.id.button_asmk_move_dlg_try_again).setVisibility(View.GONE);
                            phase = 1;
                            timeoutMsec = 5000;
                            break;
                        case 1:
                            // Every bit of stationFlags must be set in getOutputValue25. With
                            // flags 0b0110, a value of 0b0111 passes, while 0b0100 keeps the
                            // dialog waiting.
                            if ((global.getOutputValue25() & stationFlags) == stationFlags) {
                                // all requested stations now awake
                                titleView.setText(R.string.Screens_moving);
                                switch (action) {
                                    case ACTION_CONFIGURE:
                                        // On the first attempt the offsets already written by
                                        // applyMoveTargets are sent again to the whole mask at
                                        // once, followed by the command value.
                                        if (allowRetry) {
                                            // no need to recalculate, repeat destination
                                            global.writeParameter((short) 122, stationFlags, 0xb0000 | (relMoveX & 0xffff), true, false, false, false);
                                            global.writeParameter((short) 122, stationFlags, 0xc0000 | (relMoveY1 & 0xffff), true, false, false, false);
                                            global.writeParameter((short) 122, stationFlags, 0xd0000 | (relMoveY2 & 0xffff), true, false, false, false);
                                            global.writeParameter((short) 122, stationFlags, 917507L, true, false, false, false);
                                        }
                                        else {
                                            // recalculate the relative move of each station towards its stored target
                                            for (int s = 1; s < 32; ++s) {
                                                if ((stationFlags & (1 << s)) != 0) {
                                                    // Offset from the station's current position to its
                                                    // stored target, cast to short like the first
                                                    // offsets. Each station gets its own writes because
                                                    // the offsets differ.
                                                    relMoveX = (short) (stationX[s] - global.getStationValue85Low(s));
                                                    relMoveY1 = (short) (stationY1[s] - global.getStationValue86Low(s));
                                                    relMoveY2 = (short) (stationY2[s] - global.getStationValue87Low(s));
                                                    global.writeParameter((short) 122, stationFlags & (1 << s), 0xb0000 | (relMoveX & 0xffff), true, false, false, false);
                                                    global.writeParameter((short) 122, stationFlags & (1 << s), 0xc0000 | (relMoveY1 & 0xffff), true, false, false, false);
                                                    global.writeParameter((short) 122, stationFlags & (1 << s), 0xd0000 | (relMoveY2 & 0xffff), true, false, false, false);
                                                    global.writeParameter((short) 122, stationFlags & (1 << s), 917507L, true, false, false, false);
                                                }
                                            }
                                        }
                                        break;
                                    case ACTION_SET_REF_POS:
                                        // After a phase 30 failure the stored target values are
                                        // read again before the command is resent.
                                        if (!allowRetry) {
                                            // read the targets again before retrying
                                            for (int s = 1; s < 32; ++s) {
                                                if ((stationFlags & (1 << s)) != 0) {
                                                    stationX[s] = global.getStationValue88(s);
                                                    stationY1[s] = global.getStationValue89High(s);
                                                    stationY2[s] = global.getStationValue89Low(s);
                                                }
                                            }
                                        }
                                        global.writeParameter((short) 122, stationFlags, 917506L, true, false, false, false);
                                        break;
                                    case ACTION_START_REF_DRIVE:
                                        global.writeParameter((short) 122, stationFlags, 917505L, true, false, false, false);
                                        break;
                                }
                                // Phase 2 waits 2100 ms before its first check and then allows a
                                // further 2000 ms before reporting failure.
                                phase = 2;
                                timeoutMsec = 2100;
                                remainingMsec = 2000;
                                break;
                            }
                            else if (timeoutMsec > 0) {
                                // Counting down from 5000, the value reaches -100 after 17 ticks,
                                // so about 5.1 s of repeated writes pass before the timeout branch
                                // runs.
                                timeoutMsec -= 300;
                                // The same write is repeated on every waiting tick until the
                                // condition above holds.
                                global.writeParameter((short) 122, stationFlags, 65537L, true, false, false, false);
                                break;
                            }
                            else {
                                // timed out
                                titleView.setText(R.string.Failed_to_unlock_screens);
                                // Stations that were requested but are not reported in
                                // getOutputValue25; for example, flags 0b0110 and a reported
                                // 0b0100 give 0b0010.
                                int sleepingMask = stationFlags & ~global.getOutputValue25();
                                showStationNames(sleepingMask, activity.getResources().getString(R.string.Station));
                                findViewById(R.id.button_asmk_move_dlg_try_again).setVisibility(View.VISIBLE);
                                repostd = false;
                                findViewById(R.id.automatic_screen_move_dlg_progress_bar).setVisibility(View.GONE);
                                findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                                // Polling stops here; try again restarts at phase 0 and leaves
                                // allowRetry unchanged.
                                phase = 20;
                                break;
                            }
                        case 2:
                            // Settle time: counting down from 2100 takes 7 ticks to reach 0 before
                            // any station is checked.
                            if (timeoutMsec > 0) {
                                timeoutMsec -= 300;
                                break;
                            }
                            else if (action == ACTION_START_REF_DRIVE) {
                                // this action is not complete until all have completed referencing
                                int stationsMaskRef = getReferencedStations(global, stationFlags & ~global.getOutputValue35());
                                stationFlags &= ~stationsMaskRef;
                            }
                            else {
                                // Stations that reached their targets leave the mask, so the mask
                                // shrinks to the ones still moving.
                                int stationsMaskTargets = findReachedStations(global, stationFlags);
                                stationFlags &= ~stationsMaskTargets;
                            }
                            // Completion and failure are judged only while hasOutputValue35 is
                            // false. While it is true, the runner keeps polling and remainingMsec
                            // is not lowered.
                            if (!global.hasOutputValue35()) {
                                if (stationFlags != 0) {
                                    // Counting down from 2000, the grace runs out after 7 more
                                    // ticks, when the value becomes -100.
                                    if (remainingMsec > 0) {
                                        remainingMsec -= 300;
                                    }
                                    else {
                                        titleView.setText(R.string.Position_not_reached);
                                        showStationNames(stationFlags, activity.getResources().getString(R.string.Station));
                                        findViewById(R.id.button_asmk_move_dlg_try_again).setVisibility(View.VISIBLE);
                                        repostd = false;
                                        findViewById(R.id.automatic_screen_move_dlg_progress_bar).setVisibility(View.GONE);
                                        findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.VISIBLE);
                                        // Position-not-reached state; a retry from here makes
                                        // onClick clear allowRetry.
                                        phase = 30;
                                    }
                                }
                                else {
                                    // All stations are done, so polling stops and the dialog
                                    // closes.
                                    repostd = false;
                                    dismiss();
                                    phase = 3;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (repostd) {
                handler.postDelayed(this, 300);
            }
        }
    };

    /**
     * Returns the part of stationsMask that has finished. A station counts only if its bit is
     * clear in getOutputValue35, bit 3 (value 8) of parameter 90 is set, and all three live
     * positions exactly equal the stored targets. For example, mask 0b0110 with getOutputValue35
     * at 0b0010 checks station 2 alone.
     */
    public final int findReachedStations(DriveController g, int stationsMask) {
        int reachedMask = 0;
        int stationsMaskTimedOut = g.getOutputValue35();
        for (int s = 0; s < 32; ++s) {
            if ((stationsMask & (1 << s)) != 0) {
                if ((stationsMaskTimedOut & (1 << s)) == 0) {
                    long statVal = g.stations[s].parameters[90].getValue();
                    // position reportedly reached, but check which one it is anyway
                    if (((statVal & 8L)) != 0L
                     && stationX[s] == g.getStationValue85Low(s)
                     && stationY1[s] == g.getStationValue86Low(s)
                     && stationY2[s] == g.getStationValue87Low(s)) {
                        reachedMask |= 1 << s;
                    }
                }
            }
        }
        return reachedMask;
    }

    /**
     * Keeps the stations in stationsMask for which hasStationBit90Bit2 is true; a zero mask gives
     * 0. The method is static and reads only g.
     */
    public static int getReferencedStations(DriveController g, int stationsMask) {
        int ref_done = 0;
        for (int s = 0; s < 32; ++s) {
            if ((stationsMask & (1 << s)) != 0) {
                if (g.hasStationBit90Bit2(s)) {
                    ref_done |= 1 << s;
                }
            }
        }
        return ref_done;
    }

    /**
     * Writes prefix followed by the parameter 21 values of the masked stations into textView and
     * makes it visible, with the values joined by commas and no spaces. Stations whose value is 0
     * are skipped and at most five values are listed, so prefix P with values 3 and 7 gives P3,7.
     * An empty mask shows the prefix alone.
     */
    public final void showStationNames(int stationsMask, String prefix) {
        int nr = 0;
        StringBuilder txt = new StringBuilder(100);
        txt.append(prefix);
        final int max = 5;
        for (int s = 0; s < 32 && nr < max; ++s) {
            if ((stationsMask & (1 << s)) != 0) {
                if (global.stations[s].parameters[21].getValue() != 0) {
                    if (nr > 0) {
                        txt.append(",");
                    }
                    ++nr;
                    txt.append(global.stations[s].parameters[21].getValue());
                }
            }
        }
        textView.setText(txt.toString());
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the stations whose projected position after the relative move falls out of range,
     * with bounds included. X from getStationMoveA must lie in 0..getMaxValue(), and Y1 and Y2
     * from getStationMoveB/C must lie in 0..getConstantValue(). For example, with getMaxValue() at
     * 4000, an X of 4100 or -1 sets the station's bit, while 4000 does not.
     */
    public static int findInvalidStations(DriveController g, int stationsMask, short relX, short relY1, short relY2) {
        int noway = 0;
        int rightBound = g.getMaxValue();
        int downBound = g.getConstantValue();
        for (int s = 0; s < 32; ++s) {
            if ((stationsMask & (1 << s)) != 0) {
                int X = g.getStationMoveA(s, relX);
                int Y1 = g.getStationMoveB(s, relY1);
                int Y2 = g.getStationMoveC(s, relY2);
                if (X < 0 || X > rightBound
                 || Y1 < 0 || Y1 > downBound
                 || Y2 < 0 || Y2 > downBound) {
                    noway |= 1 << s;
                }
            }
        }
        return noway;
    }

    /**
     * The start button hides the confirmation and begins polling at phase 0 after
     * initialDelayMsec. Try again restarts at phase 0 after 100 ms; only a retry from phase 30
     * clears allowRetry, so a failed unlock (phase 20) repeats the original commands. The dismiss
     * button just closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.button_asmk_move_dlg_start:
                findViewById(R.id.button_asmk_move_dlg_start).setVisibility(View.GONE);
                findViewById(R.id.button_asmk_move_ok_dismiss).setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                titleView.setText(R.string.unlocking_screens);
                handler.postDelayed(moveRunner, initialDelayMsec);
                phase = 0;
                break;
            case R.id.button_asmk_move_dlg_try_again:
                titleView.setText(R.string.unlocking_screens);
                handler.postDelayed(moveRunner, 100);
                if (phase == 30) {
                    allowRetry = false;
                }
                phase = 0;
                break;
            case R.id.button_asmk_move_ok_dismiss:
                dismiss();
                break;
        }
    }
}
