/*
 * Acts as a GLSurfaceView renderer that hands setup, resizing, drawing and touch input to the
 * MachineSceneRenderer it builds in its constructor. It also sets fixed GL state: a 45 degree
 * perspective with near plane 4 and far plane 400, and depth testing. GLSurfaceView calls
 * onSurfaceCreated, then onSurfaceChanged, then onDrawFrame once per frame on its render thread.
 */
package render;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.dalvevex.visu.DriveController;

import geometry.MachineSceneRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {

    public DriveController appState;
    public MachineSceneRenderer scene = null;

    public final Context context;
    /**
     * spinAngle and wobbleAngle grow by a fixed amount each frame, so their speed follows the
     * frame rate; after 1000 frames they are about 75 and 400.
     */
    public float spinAngle;
    public float wobbleAngle;

    public boolean active;

    public long frameStamp = 0;

    public SceneRenderer(Context applicationContext, DriveController appState)
    {
        this.appState = appState;
        this.scene = new MachineSceneRenderer(applicationContext, appState);
        this.context = applicationContext;
        this.active = true;
        this.frameStamp = 0;
    }

    // Передает событие касания сцене; без сцены событие считается обработанным.
    public boolean handleTouch(MotionEvent event)
    {
        // Without a scene the event counts as handled.
        boolean handled = true;
        if ( this.scene != null )
        {
            handled = this.scene.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // The scene draws first and the angles advance afterwards, so the new values take effect
        // on the next frame.
        this.scene.drawScene(gl);

        this.spinAngle = this.spinAngle + 0.075F;
        this.wobbleAngle = (float)(this.wobbleAngle + 0.4);
    }

    // Вызывается при изменении размеров области просмотра
    // (при изменении ориентации экрана).
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if ( this.scene != null ) this.scene.setViewSize(width, height);

        gl.glViewport(0, 0, width, height);
        // GL_NORMALIZE rescales normals after modelview transforms so lighting stays correct when
        // models are scaled.
        gl.glEnable(GLES10.GL_NORMALIZE);

        gl.glMatrixMode(GLES10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glViewport(0, 0, width, height);

        // Aspect is width divided by height as a float, so 1080 by 1920 gives 0.5625; anything
        // closer than 4 units is clipped.
        GLU.gluPerspective(gl, 45.0F, (float)width / (float)height, 4.0F, 400.0F);
        gl.glMatrixMode(GLES10.GL_MODELVIEW);
        // Leaves an identity modelview matrix active for drawScene.
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // The scene initializes first, so these three settings win over anything it sets for the
        // same states.
        if ( this.scene != null ) this.scene.initialize(gl);
        gl.glDisable(GLES10.GL_DITHER);
        gl.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
        gl.glEnable(GLES10.GL_DEPTH_TEST);
    }
}
