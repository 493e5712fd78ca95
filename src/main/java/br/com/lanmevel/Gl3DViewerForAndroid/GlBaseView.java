package br.com.lanmevel.Gl3DViewerForAndroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dalvevex.visu.R;
import com.dalvevex.visu.DriveController;

import geometry.Cylinder;
import geometry.TexturedQuad;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs its own EGL context and render loop on a separate thread instead of a GLSurfaceView
 * renderer; subclasses supply drawScene.
 */
public abstract class GlBaseView extends GLSurfaceView implements SurfaceHolder.Callback, Runnable
{
/**
 * These flags are static, so they are shared by every instance and read by the render thread.
 */
public volatile static boolean running = false;
public volatile static int	surfaceWidth;
public volatile static int surfaceHeight;
public volatile static boolean		sizeChanged;
public volatile static int targetFps;
/**
 * While true, frames are drawn continuously; while false, a frame is drawn only when a screenshot
 * is requested.
 */
public volatile static boolean refresh_active = true;
public volatile static boolean refresh_all = true;
public volatile static boolean refresh_pending = true;
/**
 * Starts true, so the first drawn frame is also captured.
 */
public volatile static boolean screenshot_requested = true;

public volatile static Bitmap screenshot = null;
public Context appContext;
public TexturedQuad textures;
public Cylinder cylinder;
public Thread		renderThread;
public SurfaceHolder surfaceHolder;
public long start_time=0;


public GlBaseView(Context context)
{
	this(context,-1,null);
	Log.e("GLBaseView","class constructor");
}

/**
 * An fps of zero or below turns off frame pacing; a null machine leaves screenshots off.
 */
public GlBaseView(Context context,int fps,DriveController machine)
{
	super(context);
	appContext=context;

	if (machine!=null)
		{
			this.machine = machine;
		}

	textures = new TexturedQuad();
	cylinder = new Cylinder(true);

	surfaceHolder = getHolder();
	surfaceHolder.addCallback(this);
	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	targetFps=fps;
	Log.e("GLBaseView","class constructor fps");
}

@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
{
	Log.e("GLBaseView", "surface changed");
	// Both dimensions are written under this lock, and the render loop reads them under the same
	// lock, so it never sees half of an update.
	synchronized (this)
	{
		surfaceHolder = holder;
		surfaceWidth = width;
		surfaceHeight = height;
		sizeChanged = true;
	}
}

@Override
public void surfaceCreated(SurfaceHolder holder)
{
	Log.e("GLBaseView", "surfaceCreated");
	surfaceHolder = holder;
	start_time=System.currentTimeMillis();
	/* start a separate rendering thread */
	if (renderThread == null)
	{
		renderThread = new Thread(this);
	}

	// A Thread can be started only once, so surfaceDestroyed clears it and a new one is made here.
	renderThread.start();

	running = true;
}

@Override
public void surfaceDestroyed(SurfaceHolder holder)
{
	/* Surface will be destroyed when we return */
	Log.e("GLBaseView", "surfacedestroyed");
	running = false;

	try
	{
		// The loop exits at its next check of running; this waits at most 100 ms for that.
		renderThread.join(100); // wait up to 100 ms for thread to exit
	}
	catch (InterruptedException e)
	{
	}

	renderThread = null;
}

@Override
public void run()
{    // this is called in a separate thread
	Log.e("GLBaseView", "thread started");

	EGL10 egl = (EGL10) EGLContext.getEGL();
	EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

	int[] version = new int[2];
	egl.eglInitialize(dpy, version);

	// Asks for 8-bit RGBA with a 16-bit depth buffer; only the first matching config is used.
	int[] configSpec = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
	    EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
	    EGL10.EGL_NONE };

	EGLConfig[] configs = new EGLConfig[1];
	int[] num_config = new int[1];
	egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config);
	EGLConfig config = configs[0];

	EGLContext context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT,
	    null);
	EGLSurface surface = egl.eglCreateWindowSurface(dpy, config, surfaceHolder,
	    null);

	egl.eglMakeCurrent(dpy, surface, surface, context);

	setEGLConfigChooser(false);
	GL10 gl = (GL10) context.getGL();
	onInitGl(gl);
	Log.e("GLBaseView", "init()Time "+(System.currentTimeMillis()-start_time));
	start_time=System.currentTimeMillis();

	// The floor texture is stored in slot 4 of the shared texture table.
	textures.textures[4]=loadTexture(gl,R.raw.machine_floor);
	Log.e("GLBaseView", "init load cube floor time "+(System.currentTimeMillis()-start_time));

	surfaceWidth=this.getWidth();
	surfaceHeight=this.getHeight();
	// Capture buffers are sized at thread start and made again by captureScreenshot after a
	// resize; e.g. 800x480 gives 384000 pixels and a 1536000-byte RGBA buffer.
	allocateScreenshotBuffers(surfaceWidth, surfaceHeight);

	int frameInterval=-1;
	if (targetFps > 0)
		{
			// Frame interval in ms, e.g. 30 fps gives 33; it stays -1 when pacing is off, so the
			// wait below is skipped.
			frameInterval =(1000/targetFps);

		}
	long time=System.currentTimeMillis();
	long open_gl_screenshot_stamp=0;

	Log.e("GLBaseView", "FPS"+targetFps);
	while (running)
	{
		int w, h;
		synchronized (GlBaseView.this)
		{
			w = surfaceWidth;
			h = surfaceHeight;
		}

		// The rest of the frame interval, read once so the wait is never negative.
		long rest = frameInterval-(System.currentTimeMillis()-time);
		if (rest > 0)
		{
			try
			{
				Thread.sleep(rest);
			}
			catch (InterruptedException e){}
		}
		if (machine!=null)
			if (machine.isScreenshotsActive())
				if ((open_gl_screenshot_stamp)<(System.currentTimeMillis()-8000))
					{
						screenshot_requested=true;
						open_gl_screenshot_stamp=System.currentTimeMillis();
					}

		// frames that are skipped neither check for errors nor reset the frame timer
		if ((refresh_active==true) || (screenshot_requested==true))
			{
				// Takes refresh_all before drawing; it is cleared after the swap only if still
				// set, so a full refresh covers one drawn frame.
				refresh_pending=refresh_all;
				drawFrame(gl, w, h);
				if (screenshot_requested)
					{
						exchangeScreenshot(false,captureScreenshot(0, 0, w, h, gl));
						screenshot_requested=false;
					}
				egl.eglSwapBuffers(dpy, surface);
				if ((refresh_all) && (refresh_pending))
					{
						refresh_pending=false;
						refresh_all=false;
					}

				// A lost context is not recreated here; the hosting Activity is finished instead.
				if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
				{
					Context c = getContext();
					if (c instanceof Activity)
					{
						((Activity) c).finish();
					}
				}
				time=System.currentTimeMillis();
			}
	}

	// Unbinds before destroying the surface and context, then releases the display.
	egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
	    EGL10.EGL_NO_CONTEXT);
	egl.eglDestroySurface(dpy, surface);
	egl.eglDestroyContext(dpy, context);
	egl.eglTerminate(dpy);
}

/**
 * Utilitary method: put the float array in a direct float buffer inside a FloatBuffer
 * @param a: float array
 * @return a direct buffer
 */
public static FloatBuffer toFloatBuffer(float a[])
{
	// An empty array gives null, not an empty buffer.
	if (a.length<1)
		return null;
	FloatBuffer fb;
	// 4 bytes per float, in native byte order as GL expects for direct buffers.
	java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocateDirect(a.length * 4);
	bb.order(ByteOrder.nativeOrder());
	fb = bb.asFloatBuffer();
	fb.put(a);
	fb.position(0);
	return fb;
}

public final void drawFrame(GL10 gl, int width, int height)
{
	if (sizeChanged)
	{
		resizeViewport(gl, width, height);
		sizeChanged = false;
	}

	drawScene(gl);
}

public static  ByteBuffer bitmapToBuffer(Bitmap bitmap)
{
	ByteBuffer   data  = ByteBuffer.allocateDirect(bitmap.getHeight() * bitmap.getWidth() * 4);

	// Big-endian int puts lay out bytes R, G, B, A in memory, which matches GL_RGBA with
	// GL_UNSIGNED_BYTE.
	data.order(ByteOrder.BIG_ENDIAN);
	IntBuffer IntDump = data.asIntBuffer();

	//directly get RGBA from Bitmap, bottom row first
	int A, R, G, B;
	for(int i=0; i<bitmap.getHeight(); i++)
		{
			for(int j=0; j<bitmap.getWidth(); j++)
				{
					int pix = bitmap.getPixel(j, bitmap.getHeight()-i-1);
					A = (byte)((pix>>24)&0x000000FF);
					R = (byte)((pix>>16)&0x000000FF);
					G = (byte)((pix>> 8)&0x000000FF);
					B = (byte)((pix>> 0)&0x000000FF);
					//pack each pixel as RGBA
					IntDump.put((R&0xFF)<<24 |(G&0xFF)<<16 |(B&0xFF)<<8 |(A&0xFF)<<0);
				}
		}

	//rewind both views before handing the buffer out
	IntDump.position(0);
	data.position(0);

	return data;
}



public int loadTexture(GL10 gl, int resId)
{
	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
	return createTexture(gl,bitmap);
}

public static int createTexture(GL10 gl, Bitmap bitmap)
{
	int texture;
	int[] tmp_tex = new int[1];
	gl.glGenTextures(1, tmp_tex, 0);
	texture = tmp_tex[0];
	uploadBitmap(texture, GL10.GL_TEXTURE_2D, bitmap, gl);
	return texture;
}

public static void uploadBitmap(int texture, int type, Bitmap bitmap, GL10 gl)
{
	int width, height;

	/* Get width and height of bitmap */
	width = bitmap.getWidth();
	height = bitmap.getHeight();
	ByteBuffer bb = bitmapToBuffer(bitmap);
	uploadPixels(texture, type, width, height, bb, gl);
	// The bitmap is recycled after upload, so callers must not use it afterwards.
	bitmap.recycle();
}

public static void uploadPixels(int texture, int type, int width, int height, ByteBuffer pixels, GL10 gl)
{
	gl.glBindTexture(type, texture);

	//creates the actual texture
	gl.glTexImage2D(type, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

	//Linear Filtering
		 gl.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		 gl.glTexParameterf(type, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);}

public Bitmap screenshotBitmap=null;
public int[] pixelArray=null;
public ByteBuffer pixelBuffer = null;
public short[] pixelShorts=null;
public ShortBuffer shortBuffer=null;


// Sizes the capture buffers and the bitmap for a width x height surface.
void allocateScreenshotBuffers(int width, int height)
{
	int screenshot_size = width * height;
	pixelBuffer = ByteBuffer.allocateDirect(screenshot_size * 4);//RGBA
	pixelBuffer.order(ByteOrder.nativeOrder());
	pixelArray = new int[screenshot_size];
	screenshotBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
	pixelShorts = new short[screenshot_size];
	shortBuffer = ShortBuffer.wrap(pixelShorts);
}

public Bitmap captureScreenshot(
    int x, int y, int width, int height, GL10 gl)
{
	//directly get Rgba
	int screenshotSize = width * height;
	// The surface has a new size: the buffers and the bitmap are made again for it.
	if (screenshotBitmap.getWidth() != width || screenshotBitmap.getHeight() != height)
		allocateScreenshotBuffers(width, height);
	gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
	    GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	pixelBuffer.asIntBuffer().get(pixelArray);
	//reverse row ordering
	screenshotBitmap.setPixels(pixelArray, (screenshotSize - width), -width, 0, 0, width, height);
	//copy out as rgb 565
	screenshotBitmap.copyPixelsToBuffer(shortBuffer);

	//convert RGB to BGR
	for (int i = 0; i < screenshotSize; i++)
		{
			short v = pixelShorts[i];
			// Swaps the 5-bit fields at bits 0-4 and 11-15 and keeps green's 6 bits in place; e.g.
			// 0xF800 becomes 0x001F.
			pixelShorts[i] = (short) (((v&0x1f) << 11) | (v&0x07e0) | ((v&0xf800) >> 11));
		}
	// Both copies advance the buffer position, so it is rewound after each one.
	shortBuffer.rewind();
	screenshotBitmap.copyPixelsFromBuffer(shortBuffer);
	shortBuffer.rewind();

	return screenshotBitmap;
}


public void onInitGl(GL10 gl)
{
}

public abstract void drawScene(GL10 gl);

public void resizeViewport(GL10 gl, int width, int height)
{
	Log.e("RESIZE","RESIZE OPENGL WINDOW");
	// Rebuilds the viewport and projection: 45 degree vertical view, near plane 4, far plane 400.
	gl.glMatrixMode(GL10.GL_PROJECTION);
	gl.glLoadIdentity();
	gl.glViewport(0, 0, width, height);

	/*
	 * initialize the projection matrix
	 * from perspective (fovy, aspect, zNear, zFar)
	 */
	GLU.gluPerspective(gl, 45.0f, (float) width / (float) height,4, 400);

	// Leaves MODELVIEW current and reset, so later transforms apply to the model-view matrix.
	gl.glMatrixMode(GL10.GL_MODELVIEW);
	gl.glLoadIdentity();
}

public DriveController machine = null;

/**
 * With request true this returns the stored capture; with false it stores bitmap and returns null.
 * The stored Bitmap is the reused screenshotBitmap, which the next capture overwrites.
 */
public synchronized Bitmap exchangeScreenshot(boolean request, Bitmap bitmap)
{

	if (request)
		{
			return screenshot;
		}
	screenshot=bitmap;
	return null;
}

public void set_opengl_refresh_active(boolean opengl_refresh_active)
{
	// Writes the shared static flag, so it affects every instance.
	this.refresh_active=opengl_refresh_active;
}

public void set_opengl_refresh_all(boolean opengl_refresh_all)
{
	this.refresh_all=opengl_refresh_all;
}

}
