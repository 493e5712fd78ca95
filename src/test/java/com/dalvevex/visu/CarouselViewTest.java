package com.dalvevex.visu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.screen.BitmapCallback;
import geometry.Cylinder;
import geometry.MachineSceneRenderer;
import standin.StandInMachine;

/** The main screen's 3D carousel, run through the renderer callbacks with a GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarouselViewTest {
    /** The red byte glReadPixels answers the pick pass with. */
    private byte pick;
    /**
     * Starts at 1 so that every generated texture or buffer id is nonzero, the value GL uses for
     * no object.
     */
    private int nextId = 1;
    /** The model-view matrix the stand-in keeps, its stack, and the matrix of each pallet mesh drawn. */
    private float[] matrix = new float[16];
    private final ArrayDeque<float[]> matrices = new ArrayDeque<>();
    private final List<float[]> palletDraws = new ArrayList<>();

    /**
     * GL10/GL11 stand-in: hands out ids, reports the viewport, answers the pick read, keeps the
     * model-view matrix; else defaults.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, (p, m, a) -> {
                // Calls are told apart by name only, so all overloads of a name share one branch.
                // The viewport query writes 480, the height passed to onSurfaceChanged, into
                // element 3. The pixel read writes pick into byte 0 of the buffer, the red byte of
                // the first pixel.
                String n = m.getName();
                if (n.equals("glGenTextures") || n.equals("glGenBuffers")) {
                    // In the array forms, a[0] is the count, a[1] the array and a[2] the offset,
                    // so consecutive ids fill the array from the offset onward.
                    int[] ids = (int[]) a[1];
                    for (int i = 0; i < (Integer) a[0]; i++) ids[(Integer) a[2] + i] = nextId++;
                } else if (n.equals("glGetIntegerv") && a[1] instanceof int[]) {
                    ((int[]) a[1])[3] = 480;
                } else if (n.equals("glReadPixels")) {
                    ((ByteBuffer) a[6]).put(0, pick);
                } else if (n.equals("glLoadIdentity")) {
                    // Each matrix call is applied to the kept matrix with android.opengl.Matrix,
                    // so the recorded matrix follows what the renderer set.
                    Matrix.setIdentityM(matrix, 0);
                } else if (n.equals("glTranslatef")) {
                    Matrix.translateM(matrix, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
                } else if (n.equals("glRotatef")) {
                    Matrix.rotateM(matrix, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3]);
                } else if (n.equals("glScalef")) {
                    Matrix.scaleM(matrix, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
                } else if (n.equals("glPushMatrix")) {
                    // A copy is pushed, so later changes to the current matrix leave the saved one
                    // intact.
                    matrices.push(matrix.clone());
                } else if (n.equals("glPopMatrix")) {
                    // Pop makes the saved copy current again.
                    matrix = matrices.pop();
                } else if (n.equals("glDrawArrays") && (Integer) a[2] == 36) { // a pallet mesh
                    // The clone fixes the matrix as it was at that draw.
                    palletDraws.add(matrix.clone());
                }
                // Every call returns false, 0 or null by its return type, so any query not handled
                // above sees defaults.
                Class<?> r = m.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
            });

    /** A circular machine (drive type 1) of 12 stations, connected; the main screen's tick made its 3D view. */
    private final StandInMachine machine = new StandInMachine(1, 12);

    private MainActivity start() {
        // The scene renderer appears only after the main screen's tick, so the test waits up to 2
        // s for it.
        final MainActivity activity = StandInMachine.startConnected(machine);
        assertTrue(StandInMachine.idleUntil(() -> activity.sceneRenderer != null, 2000));
        return activity;
    }

    /** The renderer's GL callbacks as the GL thread would call them, the intro played out. */
    private MachineSceneRenderer run(MainActivity activity) {
        // A null config is passed, and the 800 by 480 surface matches the height the proxy
        // reports.
        activity.sceneRenderer.onSurfaceCreated(gl, null);
        activity.sceneRenderer.onSurfaceChanged(gl, 800, 480);
        // 200 frames are run so the intro has finished, as the introAnimating checks expect.
        for (int i = 0; i < 200; i++) activity.sceneRenderer.onDrawFrame(gl);
        return activity.sceneRenderer.scene;
    }

    private void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same instant, with no meta state.
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void sceneBuildsForACircularAndThenAnOvalMachine() {
        final MainActivity activity = start();
        ViewGroup container = activity.findViewById(R.id.main_gl_container);
        // The GL view is expected as the container's first child.
        assertEquals(activity.glView, container.getChildAt(0));
        MachineSceneRenderer scene = run(activity);
        // 36 vertices at three floats each make 108.
        assertEquals(36 * 3, scene.paletteVertexCount);
        assertFalse(scene.introAnimating);
        assertEquals(-90f, scene.yaw, 0.01f);
        assertEquals(44f, scene.pitch, 0.01f);
        // For the circular machine, the resting zoom is −(19 + 1.2 + 37) = −57.2.
        assertEquals(-(19 + 1.2f + 2 * 18.5f), scene.zoomRest, 0.01f);

        // Changing the drive type to 3 makes a new scene; the test waits up to 3 s for the object
        // to change, then checks that the container still holds one view.
        machine.setParameter(0, 2, 0, 255, 3, "Drive type"); // oval
        final MachineSceneRenderer circular = scene;
        assertTrue(StandInMachine.idleUntil(() -> activity.sceneRenderer.scene != circular, 3000));
        assertEquals(1, container.getChildCount());
        scene = run(activity);
        assertFalse(scene.introAnimating);
        // The oval uses 13 where the circle used 18.5: −(19 + 1.2 + 26) = −46.2.
        assertEquals(-(19 + 1.2f + 2 * 13f), scene.zoomRest, 0.01f);
        assertEquals(-27f, scene.sliderZ, 0.01f);
    }

    @Test
    public void tapsSelectAPalletAllPalletsAndNone() {
        MainActivity activity = start();
        DriveController dc = activity.driveController;
        // A charging broadcast is delivered and the looper idled, so isPowerConnected is true
        // before any tap.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED) // on the charger
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dc.isPowerConnected());
        MachineSceneRenderer scene = run(activity);

        // Pick byte 4 is expected to select station bit 3, 1 << 3 = 8, in both selection fields.
        pick = 4;
        touch(activity, MotionEvent.ACTION_DOWN, 400, 300);
        touch(activity, MotionEvent.ACTION_UP, 400, 300);
        // The tap is resolved in the next frame, so the selection is checked after it.
        activity.sceneRenderer.onDrawFrame(gl);
        assertEquals(1L << 3, dc.selectedStations);
        assertEquals(1L << 3, dc.selectedStationsBits);

        // Byte 255 selects all: 0xFFE is bits 1 to 11 with bit 0 clear, and the all-halo timer
        // starts at 5.
        pick = (byte) 255;
        touch(activity, MotionEvent.ACTION_DOWN, 400, 300);
        touch(activity, MotionEvent.ACTION_UP, 400, 300);
        activity.sceneRenderer.onDrawFrame(gl);
        assertEquals(0xFFEL, dc.selectedStations);
        assertEquals(5, scene.haloAllTimer);

        // Byte 254 clears the selection.
        pick = (byte) 254;
        touch(activity, MotionEvent.ACTION_DOWN, 400, 300);
        touch(activity, MotionEvent.ACTION_UP, 400, 300);
        activity.sceneRenderer.onDrawFrame(gl);
        assertEquals(0L, dc.selectedStations);
    }

    @Test
    public void theSceneComesToRestAfterASelectNoneHalo() {
        MainActivity activity = start();
        run(activity);
        // firstRun is already false once the intro is over, and it is expected to stay so after
        // the select-none halo.
        assertFalse(activity.driveController.firstRun);

        pick = (byte) 254;
        touch(activity, MotionEvent.ACTION_DOWN, 400, 300);
        touch(activity, MotionEvent.ACTION_UP, 400, 300);
        // Ten frames let the halo finish, after which rendering is expected to be inactive.
        for (int i = 0; i < 10; i++) activity.sceneRenderer.onDrawFrame(gl);
        assertFalse(activity.driveController.firstRun);
        assertFalse(MachineSceneRenderer.renderActive);
    }

    @Test
    public void aTapInTheTurnedOvalLayoutReadsEachPalletWhereItIsDrawn() {
        machine.setParameter(0, 2, 0, 255, 3, "Drive type"); // oval
        MainActivity activity = start();
        // The flag is set on the controller before run() builds the scene.
        activity.driveController.connectedFlag = true; // turns the oval layout by 180°
        run(activity);
        touch(activity, MotionEvent.ACTION_DOWN, 400, 300);
        touch(activity, MotionEvent.ACTION_UP, 400, 300);
        // The draws of the intro frames are dropped, so only the frame after the tap is recorded.
        palletDraws.clear();
        activity.sceneRenderer.onDrawFrame(gl);
        // The pick pass draws pallet i's code, then the frame draws pallet i, at the same place.
        assertEquals(2 * 12, palletDraws.size());
        // Pick draw i is compared with visible draw 12 + i, element by element, within 1e-4.
        for (int i = 0; i < 12; i++) assertArrayEquals(palletDraws.get(12 + i), palletDraws.get(i), 1e-4f);
    }

    @Test
    public void theSelectRingBuildsWithoutNormals() {
        // false builds the ring without normals; the test expects a completed build and a vertex
        // buffer of capacity 396.
        Cylinder ring = new Cylinder(false);
        ring.build(4.5f, 30f, 5f, 4);
        assertTrue(ring.built);
        assertEquals(396, ring.solidVertexBuffer.capacity());
    }

    @Test
    public void aDragTurnsTheCarousel() {
        MainActivity activity = start();
        MachineSceneRenderer scene = run(activity);
        // (500, 100) lies right of the 400 centre and above the 240 centre of the 800 by 480 view.
        touch(activity, MotionEvent.ACTION_DOWN, 500, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 700, 100);
        // Upper right quadrant: moving right by a quarter of the width turns yaw back by 90 / 4.
        assertEquals(-90f - 22.5f, scene.yaw, 0.01f);
    }

    @Test
    public void screenshotsAreDeliveredWhileActive() {
        // This activity is built with Robolectric directly rather than through StandInMachine, and
        // only screenshot delivery is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Bitmap[] got = new Bitmap[1];
        activity.screenshotCapture.setListener(new BitmapCallback() {
            public void onBitmap(Bitmap bitmap) {
                got[0] = bitmap;
            }
        });
        // Five seconds of main-looper time pass with screenshots off, and no bitmap arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(got[0]);

        // Once screenshots are enabled, five more seconds yield a bitmap as wide as the display
        // and of positive height.
        activity.driveController.setClientScreenshotsEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(got[0]);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, got[0].getWidth());
        assertTrue(got[0].getHeight() > 0);
    }
}
