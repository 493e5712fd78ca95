/*
 * Moves yaw, zoom, distance and pitch toward their target fields in fixed steps, one step per run
 * of settleRunnable, which posts itself again on handler every 20 ms until all four have settled.
 * handler is built with the no-argument constructor, so the controller must be created on a thread
 * with a Looper, and settleRunnable runs on that thread. When everything has settled, renderer is
 * set to null and no more posts follow.
 */
package render;

import android.graphics.PointF;
import android.os.Handler;

public class RotationController {

    /**
     * Bound to the Looper of the thread that creates the controller.
     */
    public final Handler handler = new Handler();
    public SceneRenderer renderer = null;
    public int lastTouchX = 0, lastTouchY = 0;
    public float maxPitch = 90.f, minPitch = 90.f, maxYaw = 180.0f, minYaw = -180.f;
    public float pitch, yaw;
    public float lastX = 0.f, lastY = 0.f;

    public int touchMode = 0;

    public float[] matrix = new float[16];
    public long lastFrameTime = 0;

    public float zoom = 1.0f;
    public float zoomTarget;
    public float maxTranslateX = 10.f, minTranslateX = -10.f;
    public float distance = 3.5f;
    public float distanceTarget;
    public float maxDistance = 35.f;
    public float pitchTarget;
    public float yawTarget;
    public float yawLimit;
    public float damping = 0.5f;
    public PointF touchPoint = new PointF();

    // Каждые 20 мс сдвигает текущие значения к целевым, пока все они не будут достигнуты.
    public final Runnable settleRunnable = new Runnable()
    {
        // Fields of the runnable, but reset at the start of every run, so each run judges only its
        // own step.
        public boolean yawSettled = false, zoomSettled = false, pitchSettled = false, distanceSettled = false;

        @Override
        public void run()
        {
            yawSettled = false;
            zoomSettled = false;
            pitchSettled = false;
            distanceSettled = false;

            // Yaw moves 2 per run and stops within one step of its target. Example: yaw 0 and
            // target 5 give 2, then 4; at 4 neither 6 < 5 nor 2 > 5 holds, so yaw settles at 4.
            if (yaw + 2.f < yawTarget)
            {
                yaw += 2.f;
            }
            else if (yaw - 2.f > yawTarget)
            {
                yaw -= 2.f;
            }
            else
            {
                yawSettled = true;
            }
            // Zoom, distance and pitch change while yaw lies strictly between yawTarget and
            // yawLimit, in either direction, and once yaw has settled.
            if (yawSettled || (yaw < yawTarget && yaw > yawLimit) || (yaw > yawTarget && yaw < yawLimit))
            {
                if (zoom + 1.0f < zoomTarget)
                {
                    zoom += 1.0f;
                }
                else if (zoom - 1.0f > zoomTarget)
                {
                    zoom -= 1.0f;
                }
                else
                {
                    zoomSettled = true;
                }

                // Example: distance 3.5 toward 4.0 moves to about 3.7, then 3.9; there 4.1 is not
                // below 4.0, so it settles short of the target.
                if (distance + 0.2f < distanceTarget)
                {
                    distance += 0.2f;
                }
                else if (distance - 0.2f > distanceTarget)
                {
                    distance -= 0.2f;
                }
                else
                {
                    distanceSettled = true;
                }

                if (pitch + 0.7f < pitchTarget)
                {
                    pitch += 0.7f;
                }
                else if (pitch - 0.7f > pitchTarget)
                {
                    pitch -= 0.7f;
                }
                else
                {
                    pitchSettled = true;
                }
            }

            if (renderer != null)
            {

            }

            // While yaw is moving outside the gated range, the other three flags stay false, so
            // posting goes on until yaw settles.
            if (yawSettled && zoomSettled && pitchSettled && distanceSettled)
            {
                renderer = null;
            }
            else
            {
                // A 20 ms delay gives about 50 steps a second, so yaw turns at most about 100 per
                // second.
                handler.postDelayed(this, 20);
            }
        }
    };
}
