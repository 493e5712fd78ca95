/*
 * Flips a RelativeLayout in two rotation halves around its centre and swaps which of two views is
 * visible in between. startFlip runs the first half. When it ends, FlipAnimationListener posts a
 * ShowViewRunnable to the layout, which sets visibility and focus according to position and runs
 * the second half from 90 to 0 degrees.
 */
package app.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import app.screen.Rotate3dAnimation;

public class FlipAnimator {

    public FlipAnimator() {

    }

    /**
     * Rotates s for 500 ms with acceleration from startYDegrees to endYDegrees at depth depthZ;
     * the pivot is taken from the layout's size at the time of the call.
     */
    public void startFlip(int pos, float startYDegrees, float endYDegrees, float depthZ, RelativeLayout s, View mv, View cv) {
        float centerX = s.getWidth() / 2.0f;
        float centerY = s.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(startYDegrees, endYDegrees,
                centerX, centerY, depthZ, false);
        rotation.setDuration(500);
        // Keeps the end state, so the layout stays turned until the second half replaces the
        // animation.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipAnimationListener(pos, s, mv, cv));
        s.startAnimation(rotation);
    }

    public final class FlipAnimationListener implements Animation.AnimationListener {
        public final View mainView;
        public final View subView;
        public final RelativeLayout layout;
        public final int position;

        public FlipAnimationListener(int pos, RelativeLayout s, View mv, View cv) {
            mainView = mv;
            subView = cv;
            layout = s;
            position = pos;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Animation started
        }

        /**
         * Posting puts the swap on the layout's message queue instead of running it inside the
         * animation callback.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // flip the second half once the first half has finished
            layout.post(new ShowViewRunnable(position, layout, mainView, subView));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Animation is re-starting
        }
    }

    public final class ShowViewRunnable implements Runnable {
        public final View mainView;
        public final View subView;
        public final RelativeLayout layout;
        public final int position;

        public ShowViewRunnable(int pos, RelativeLayout s, View mv, View cv) {
            position = pos;
            layout = s;
            mainView = mv;
            subView = cv;
        }

        @Override
        public void run() {
            float centerX = layout.getWidth() / 2.0f;
            float centerY = layout.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // A position of 0 or more hides mainView and shows and focuses subView, while -1 or
            // lower brings mainView back. Both branches use the same second-half rotation,
            // whatever angle the first half ended on.
            if (position > -1) {
                mainView.setVisibility(View.GONE);
                subView.setVisibility(View.VISIBLE);
                subView.requestFocus();
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }
            else {
                subView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                mainView.requestFocus();
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            // The decelerating second half mirrors the accelerating first half, and both last 500
            // ms.
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            layout.startAnimation(rotation);
        }
    }
}
