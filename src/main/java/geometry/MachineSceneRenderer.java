package geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.dalvevex.visu.DriveController;
import com.dalvevex.visu.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Renders the virtual machine scene: the surrounding skybox, the palette
 * carousel, the station labels and the touch-controlled camera.
 *
 * <p>A host calls {@link #drawScene(GL10)} on each frame. The class itself is
 * not a {@code GLSurfaceView.Renderer}.</p>
 */
public class MachineSceneRenderer {

    // ---- shared state
    public static volatile int viewWidth;
    public static volatile int viewHeight;
    /**
     * Written through setRenderActive: true on touch-down and on a tap release, and a copy of
     * machine.firstRun at the end of each drawScene, which drops to false once the scene has come
     * to rest.
     */
    public static volatile boolean renderActive = true;
    public static volatile boolean autoRotateEnabled = true;
    /** When set, station labels are redrawn every frame instead of only when their values changed. */
    public static volatile boolean labelsAlwaysOn = true;
    public static volatile boolean touchEnabled = true;
    public static volatile Bitmap sharedBitmap = null;

    // ---- camera and touch state
    public long touchDownTime;
    public float pitch;
    public float yaw;
    public float roll;
    /**
     * Clamp range in degrees for two-finger tilt on circular layouts; pitchMin also equals the
     * starting pitch buildPalette gives circular layouts, and pitchTarget is where the intro
     * animation stops raising pitch.
     */
    public float pitchMax = 90.0f;
    public float pitchMin = 8.0f;
    public float pitchTarget = 44.0f;
    /**
     * Yaw speed in degrees per second, positive when yaw was falling; drawScene subtracts a
     * thirtieth of it from yaw on each idle frame and shrinks it by a tenth while its magnitude is
     * above 40.
     */
    public float flingVelocity = 0.0f;
    public float averageVelocity = 0.0f;
    public int velocitySamples = 0;
    /**
     * Ring of per-millisecond yaw rates indexed by velocitySamples % 3, so only the first three
     * slots ever receive samples.
     */
    public float[] velocityHistory = new float[16];
    public long lastMoveTime = 0L;
    public float lastYaw;
    /**
     * Grey level given to glColor4f as the default colour; while GL_COLOR_MATERIAL is enabled this
     * colour drives the lit material of the geometry drawn next.
     */
    public float shadeBrightness = 0.8f;
    public boolean highlightCurrent = false;
    /**
     * Cleared by drawScene once yaw, pitch, zoom and slider have all reached their rest values;
     * while it is set drawScene keeps machine.firstRun, and so rendering, from being switched off.
     */
    public boolean introAnimating = true;
    public float dragSensitivity = 55.0f;
    public float pitchSensitivity;
    /**
     * Extra z translation used only by the oval layouts; one-finger drags move it between
     * sliderMinLimit and sliderMaxLimit, and the intro lowers it toward sliderMax in steps of 3.
     */
    public float sliderZ = 0.0f;
    public float sliderMaxLimit = 10.0f;
    public float sliderMinLimit = -10.0f;
    public float sliderMax;
    /**
     * Negative z translation of the whole scene, where less negative values bring the camera
     * closer; buildPalette replaces zoomMax and zoomRest with values derived from the layout
     * radius, while zoomMin stays -100.
     */
    public float zoomDistance;
    public float zoomMax = -64.0f;
    public float zoomMin = -100.0f;
    public float zoomRest = -60.0f;
    /**
     * Reset to 0 whenever drawScene narrows the selection of an unpowered machine.
     */
    public int autoDeselectCount = 0;
    public float lastTouchX;
    public float lastTouchY;
    public float moveX;
    public float moveY;
    public float dxNorm;
    public float dyNorm;
    public int dxPx;
    public int dyPx;
    public float touchStartX;
    public float touchStartY;
    public float secondTouchY;
    public float pinchStartSpan;
    /**
     * Set by onTouchEvent on a tap release and cleared by readPickedIndex after its pixel read;
     * while set, the next drawScene runs the pick pass unless a charge is pending.
     */
    public boolean pickRequested = false;
    public boolean initialized;

    // ---- scene objects
    public TexturedQuad skyBox = null;
    /**
     * Used on oval layouts in place of the flat select-all and select-none meshes; its upright and
     * flipped halves are drawn both in the visible scene and in the pick pass.
     */
    public Cylinder selectRing = new Cylinder(true);
    public FloatBuffer paletteVerts;
    public FloatBuffer selectAllVerts;
    public FloatBuffer selectNoneVerts;
    /**
     * Thirty halo shells in ten groups of three, each group built with third arguments 1.5, 2 and
     * 2.5; drawPaletteHalo draws one group at a time, chosen by stepOffset.
     */
    public FloatBuffer[] stepVerts = new FloatBuffer[30];
    public FloatBuffer[] haloAllVerts = new FloatBuffer[3];
    public FloatBuffer[] haloNoneVerts = new FloatBuffer[3];
    /**
     * Counts frames between halo steps; stepOffset moves by 3 on every third frame.
     */
    public int frameTick = 0;
    /**
     * Index of the first halo shell drawn, always a multiple of 3 from 0 to 27, so stepOffset + 2
     * stays inside the 30 step buffers.
     */
    public int stepOffset = 0;
    public int stepDirection = 0;
    /**
     * Result of the current frame's pick: palette index + 1 for a palette, -1 for select all, -2
     * for select none and 0 for nothing.
     */
    public long pendingAction = 0L;
    public int haloAllTimer = 0;
    public int haloNoneTimer = 0;
    /**
     * Number of floats, not vertices, in the uploaded palette mesh; every draw divides it by 3 to
     * get the vertex count.
     */
    public int paletteVertexCount = 0;

    public FloatBuffer defaultMaterial = toFloatBuffer(new float[]{0f, 0f, 0f, 1f});
    /**
     * Ambient materials for the three halo passes, applied in the order A, B, C; A and B hold the
     * same values and C has a lower alpha.
     */
    public FloatBuffer haloColorA = toFloatBuffer(new float[]{0.85164F, 0f, 0f, 0.63f});
    public FloatBuffer haloColorB = toFloatBuffer(new float[]{0.85164F, 0f, 0f, 0.63f});
    public FloatBuffer haloColorC = toFloatBuffer(new float[]{0.85164F, 0f, 0f, 0.17f});
    public FloatBuffer selectedMaterial = toFloatBuffer(new float[]{0.78F, 0.57F, 0.07F, 1f});
    public FloatBuffer warningMaterial = toFloatBuffer(new float[]{1f, 0.6f, 0f, 1f});
    public FloatBuffer blueMaterial = toFloatBuffer(new float[]{0f, 0.17F, 0.68F, 1f});
    public FloatBuffer brownMaterial = toFloatBuffer(new float[]{0.2F, 0.1F, 0f, 1f});

    /**
     * VBO names for palette positions and normals; drawScene and readPickedIndex skip all palettes
     * while the first is still 0, that is before uploadPaletteBuffers has run.
     */
    public int[] paletteBuffers = new int[2];
    public int[] stepBuffers = new int[30];
    /**
     * The four corners (0,0), (0,1), (1,0), (1,1); through quadPosBuf they also serve as the plain
     * texture coordinates for label quads on circular layouts.
     */
    public float[] quadPositions = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    /**
     * Used only as texture coordinates: the quadPositions set turned by a half turn, (1,1), (1,0),
     * (0,1), (0,0), which drawPalette uses for station numbers on connected ovals.
     */
    public float[] quadNormals = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    /**
     * The quadPositions coordinates turned a quarter turn, mapping (u, v) to (v, 1 - u); set B is
     * set A turned a further half turn, and drawPalette gives A and B to opposite halves of an
     * oval, swapping them when connectedFlag is set.
     */
    public float[] quadTexCoordsA = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public float[] quadTexCoordsB = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    /**
     * Only the first six indices, the two triangles over vertices 0 to 3, are ever drawn, because
     * every glDrawElements call passes quadIndicesA.length / 6 = 6; set B lists the same two
     * triangles in the other order.
     */
    public byte[] quadIndicesA = {
            0, 1, 3, 0, 3, 2,
            4, 5, 7, 4, 7, 6,
            8, 9, 11, 8, 11, 10,
            12, 13, 15, 12, 15, 14,
            16, 17, 19, 16, 19, 18,
            20, 21, 23, 20, 23, 22};
    public byte[] quadIndicesB = {
            0, 3, 2, 0, 1, 3,
            4, 5, 7, 4, 7, 6,
            8, 9, 11, 8, 11, 10,
            12, 13, 15, 12, 15, 14,
            16, 17, 19, 16, 19, 18,
            20, 21, 23, 20, 23, 22};

    /**
     * Quads built by buildPalette and drawn by drawPalette in each palette's own transform: the
     * config icon, the text strip, the station number on the far or near side, and the lock icon
     * at two radii.
     */
    public FloatBuffer paletteCfgVerts;
    public FloatBuffer stationStrokeVerts;
    public FloatBuffer karuselAllVerts;
    public FloatBuffer karuselNoneVerts;
    public FloatBuffer palleteNrFarVerts;
    public FloatBuffer palleteNrNearVerts;
    public FloatBuffer lockVertsLow;
    public FloatBuffer lockVertsHigh;
    public FloatBuffer selectIconVerts;

    /**
     * Texture names filled by loadTexture during initialize; the switch in drawPalette maps each
     * labelType to one of them, using the Off variants for stations that are switched off.
     */
    public int dryerTex;
    public int dryerDetectedTex;
    public int squeezeTex;
    public int dryerOffTex;
    public int dryerDetectedOffTex;
    public int squeezeOffTex;
    public int stationLiftedTex;
    public int foilTex;
    public int foilOffTex;
    public int flockTex;
    public int flockOffTex;
    public int digitalTex;
    public int digitalOffTex;
    public int lockedTex;
    public int unlockedTex;
    public int selectAllTex;
    public int selectNoneTex;
    public int selectAllKarTex;
    public int selectNoneKarTex;

    public FloatBuffer paletteNormals;
    public FloatBuffer selectAllNormals;
    public FloatBuffer selectNoneNormals;
    /**
     * Used for the marker meshes in loadDxfModels and then replaced by a fresh loader for the
     * palette model in buildPalette.
     */
    public DxfLoader dxfLoader;
    public int cubeMapTex;
    /**
     * Source of station count, drive type, station parameters and flags, and owner of the
     * selection masks that drawScene rewrites each frame.
     */
    public DriveController machine;

    public PointF touchPoint = new PointF();
    public PointF scratchPoint = new PointF();
    public float lastPinchSpan;
    public int touchState = STATE_IDLE; // 0=idle, 1=touch-down, 2=zoom, 3=tilt, 4=drag, 5=two-finger

    public FloatBuffer quadPosBuf;
    public FloatBuffer quadTexBufA;
    public FloatBuffer quadNormalBuf;
    public FloatBuffer quadTexBufB;
    public FloatBuffer quadPosBufAlt;
    public int[] scratchTexId = new int[1];
    public final int stepCountA;
    public final int stepCountB;
    /**
     * Sixty-four texture names, one per station number, so the station count must not exceed 64;
     * paletteTextures has 65 slots but only the first 64 receive names.
     */
    public int[] labelTextures;
    public int[] unusedIds;
    public int[] scratchIds;
    public int[] paletteTextures;

    public ByteBuffer quadPosBytes;
    public ByteBuffer quadPosBytesAlt;
    public ByteBuffer quadTexBytesA;
    public ByteBuffer quadNormalBytes;
    public ByteBuffer quadTexBytesB;
    public ByteBuffer quadIndexBufA;
    public ByteBuffer quadIndexBufB;

    /**
     * One 256x64 bitmap, canvas and paint shared by every drawLabel call; each result is copied
     * into a texture at once, so the next call may overwrite the bitmap.
     */
    public Bitmap labelBitmap;
    public Canvas labelCanvas;
    public Paint labelPaint;
    /**
     * Used as the loop counter by drawScene's select-all loop, its palette loop and
     * readPickedIndex's palette loop, so outside a loop it holds only that loop's end value.
     */
    public int paletteIndex;
    /**
     * Set by drawPalette for the palette being drawn: 0 draws no icon or text strip, 7 marks a
     * lifted station, and the other values choose the icon texture.
     */
    public int labelType;
    /**
     * 0 draws no lock icon, 1 the locked icon and 2 the unlocked icon; only oval layouts draw it.
     */
    public int lockState;
    public float currentAngle;
    public int[] viewport;
    /**
     * Red byte read in the pick pass; red values 255 and 254 come out as -1 and -2 in a Java byte.
     */
    public byte pickedIndex;
    /**
     * Room for exactly one RGBA pixel for glReadPixels.
     */
    public ByteBuffer pickBuffer;
    public ByteBuffer pixelBuffer;
    public int[] pixelInts;
    public Bitmap pickBitmap;
    public short[] shortData;
    public ShortBuffer tmpShortBuf;
    public Context appContext;

    // ---- construction
    public MachineSceneRenderer(Context context, DriveController machine) {
        this.stepCountA = 12;
        this.stepCountB = 12;
        this.labelTextures = new int[64];
        this.unusedIds = new int[1];
        this.scratchIds = new int[1];
        this.paletteTextures = new int[65];
        this.paletteIndex = 0;
        this.labelType = 0;
        this.lockState = 0;
        this.currentAngle = 0f;
        this.viewport = new int[4];
        this.pickedIndex = 0;
        this.pixelBuffer = null;
        this.pixelInts = null;
        this.pickBitmap = null;
        this.shortData = null;
        this.tmpShortBuf = null;
        this.appContext = context;
        this.dxfLoader = new DxfLoader();
        this.machine = machine;
        this.skyBox = new TexturedQuad();
        this.initialized = false;
        // This pitch is overwritten by buildPalette during initialize, with 8 for circular and 45
        // for oval layouts, so the intro starts from those values.
        this.pitch = 44f;
        this.dragSensitivity = 90f;
        // On circular layouts the intro raises yaw by one degree per frame up to -90, turning the
        // carousel a quarter circle before pitch and zoom start to move.
        this.yaw = -180f;
        this.pitchSensitivity = 90f;
        this.roll = 0f;
        // Starts at the closest allowed distance; buildPalette resets it to its own zoomMax, and
        // the intro then backs out by one unit per frame to zoomRest.
        this.zoomDistance = this.zoomMax;
        this.introAnimating = true;

        loadDxfModels();
    }

    /**
     * Stores the view size in pixels; onTouchEvent divides by these to turn finger motion into
     * fractions of the screen and to find the screen quadrant of a drag.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    // ---- DXF model loading
    public final void loadDxfModels() {
        InputStreamReader dxf;

        dxf = new InputStreamReader(appContext.getResources().openRawResource(R.raw.select_all));
        if (!dxfLoader.load(dxf)) {
            Log.d("GLDxfView", "LoadRenderer FAILED");
        }
        dxfLoader.finishLoad();
        selectAllVerts = toFloatBuffer(dxfLoader.buildMarker(1.3f, -3.8f, 0f));
        haloAllVerts[0] = toFloatBuffer(dxfLoader.buildMarker(1.336f, -3.8f, 1.5f));
        haloAllVerts[1] = toFloatBuffer(dxfLoader.buildMarker(1.338f, -3.8f, 2.0f));
        haloAllVerts[2] = toFloatBuffer(dxfLoader.buildMarker(1.34f, -3.8f, 2.5f));
        // Built from the same loaded model as selectAllVerts, so this call has to stay before the
        // select_none load below.
        selectAllNormals = toFloatBuffer(dxfLoader.buildNormals());
        // Strip for the carousel select-all icon, drawn by drawScene only on unconnected circular
        // layouts; the select-none strip differs only in its fifth argument.
        karuselAllVerts = toFloatBuffer(dxfLoader.buildStrip(-3.8f, 3.8f, 4f, 0.174498F, -1.5f, -0f));

        dxf = new InputStreamReader(appContext.getResources().openRawResource(R.raw.select_none));
        if (!dxfLoader.load(dxf)) {
            Log.d("GLDxfView", "LoadRenderer FAILED");
        }
        dxfLoader.finishLoad();
        selectNoneVerts = toFloatBuffer(dxfLoader.buildMarker(1.3f, 3.8f, 0f));
        haloNoneVerts[0] = toFloatBuffer(dxfLoader.buildMarker(1.336f, 3.8f, 1.5f));
        haloNoneVerts[1] = toFloatBuffer(dxfLoader.buildMarker(1.338f, 3.8f, 2.0f));
        haloNoneVerts[2] = toFloatBuffer(dxfLoader.buildMarker(1.34f, 3.8f, 2.5f));
        selectNoneNormals = toFloatBuffer(dxfLoader.buildNormals());
        karuselNoneVerts = toFloatBuffer(dxfLoader.buildStrip(-3.8f, 3.8f, 4f, 0.174498F, 5.5f, 0f));
    }

    // ---- palette model building
    public void buildPalette(InputStreamReader in, GL10 gl) {
        float palette_scale_x = 1.0f;
        float palette_scale_y = 1.0f;
        float palette_scale_z = 1.0f;
        float pallette_nr_far_offset = 0.0f;
        float palette_nr_extra_distance_from_center = 0.0f;
        float lock_unlock_extra_distance_from_center = 0.0f;
        float palette_cfg_extra_distance_from_center = 0.0f;
        float station_stroke_count_drytime_extra_distance_from_center = 0.0f;
        float station_stroke_count_drytime_quetschung = 3.7f;
        float station_stroke_count_drytime_x_scale = 1.0f;
        float station_stroke_count_drytime_y_scale = 1.0f;
        final int OVAL_DRIVE_TYPE = 3;
        // The second argument grows with the station count: 20 stations give (20 - 6) * 5 = 70.
        selectRing.build(4.5f, (machine.getStationCount() - 6) * 5f, 5f, 8);
        dxfLoader = new DxfLoader();
        if (!dxfLoader.load(in)) {
            Log.d("GLDxfView", "LoadRenderer FAILED");
        }
        dxfLoader.finishLoad();

        // radius at which neighbouring stations are 9 units apart, then reduced to the distance of the chord's midpoint
        float distance_from_center = (float) (9.0 / Math.sqrt(2.0 - Math.cos((360.0f / machine.getStationCount()) * 0.017453292f) * 2.0));
        distance_from_center = (float) Math.sqrt(distance_from_center * distance_from_center - 20.25f);
        //special case --> fixed value
        if (machine.getDriveType() == OVAL_DRIVE_TYPE || machine.getDriveType() == 6) {
            distance_from_center = 13.0f;
        } else {
            if (machine.getStationCount() <= 8) {
                if (distance_from_center < 16.0f) {
                    distance_from_center = 16.0f;
                }
            } else {
                if (distance_from_center < 18.5f) {
                    distance_from_center = 18.5f;
                }
            }
        }

        // zoomMax and zoomRest sit one and two radii beyond a base of 19 plus a tenth of the
        // station count: 12 circular stations with radius 18.5 give zoomMax -38.7 and zoomRest
        // -57.2. Oval drives also get a symmetric slider range; for 20 stations the limits are
        // ±(10 * 13.5) / 3 = ±45, and sliderMax, the intro's target, becomes -45.
        if (machine.getDriveType() == OVAL_DRIVE_TYPE || machine.getDriveType() == 6) {
            zoomMax = -1.0f * (19 + machine.getStationCount() / 10f + distance_from_center);
            sliderMaxLimit = sliderMinLimit = (machine.getStationCount() / 2.0f * 13.5f) / 3.0f;
            sliderMinLimit = -sliderMaxLimit;
            sliderMax = sliderMinLimit;
            zoomDistance = zoomMax;
            zoomRest = -1.0f * (19 + machine.getStationCount() / 10f + 2.0f * distance_from_center);
        } else {
            zoomMax = -1.0f * (19 + machine.getStationCount() / 10f + distance_from_center);
            zoomDistance = zoomMax;
            zoomRest = -1.0f * (19 + machine.getStationCount() / 10f + 2.0f * distance_from_center);
        }

        // set palette specific values
        if (machine.getDriveType() == OVAL_DRIVE_TYPE || machine.getDriveType() == 6) {
            palette_scale_x = 1.25f;
            pallette_nr_far_offset = 1.9f;
            palette_nr_extra_distance_from_center = 0.5f;
            palette_cfg_extra_distance_from_center = -2.0f;
            lock_unlock_extra_distance_from_center = 1.7f;
            station_stroke_count_drytime_extra_distance_from_center = 6.0f; // from distance_from_center
            station_stroke_count_drytime_quetschung = -0.7f;
            station_stroke_count_drytime_x_scale = 1.0f;
            station_stroke_count_drytime_y_scale = 0.35f;
            pitch = 45.0f;
        } else {
            pitch = 8.0f;
        }
        // Every mesh below is built from the same loaded palette model and the same radius, each
        // with its own offset from the centre.
        paletteVerts = toFloatBuffer(dxfLoader.buildPaletteMain(distance_from_center, palette_scale_x, palette_scale_y, palette_scale_z));
        paletteCfgVerts = toFloatBuffer(dxfLoader.buildPaletteCfg(distance_from_center + palette_cfg_extra_distance_from_center));
        stationStrokeVerts = toFloatBuffer(dxfLoader.buildStationStrokes(distance_from_center + station_stroke_count_drytime_extra_distance_from_center, station_stroke_count_drytime_quetschung, station_stroke_count_drytime_x_scale, station_stroke_count_drytime_y_scale));
        palleteNrFarVerts = toFloatBuffer(dxfLoader.buildPaletteNr(distance_from_center + palette_nr_extra_distance_from_center, pallette_nr_far_offset));
        palleteNrNearVerts = toFloatBuffer(dxfLoader.buildPaletteNr(distance_from_center + palette_nr_extra_distance_from_center, -1.0f * pallette_nr_far_offset));
        lockVertsLow = toFloatBuffer(dxfLoader.buildPaletteNr(distance_from_center + lock_unlock_extra_distance_from_center, -1.0f * pallette_nr_far_offset));
        lockVertsHigh = toFloatBuffer(dxfLoader.buildPaletteNr(distance_from_center + lock_unlock_extra_distance_from_center + 0.5f, pallette_nr_far_offset));
        selectIconVerts = toFloatBuffer(dxfLoader.buildStrip(-3.3f, 3.3f, 4f, 0.174498F, 4.4f, 0f));
        // The halo shells are built with a y scale 0.5 larger than the palette itself.
        palette_scale_y += 0.5f;
        // Each shell has its own first argument, between 0.022 and 0.16, and the third argument
        // cycles 1.5, 2, 2.5 within each group of three, so stepOffset selects one whole group per
        // halo frame.
        stepVerts[0] = toFloatBuffer(dxfLoader.buildPaletteStep(0.022f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[1] = toFloatBuffer(dxfLoader.buildPaletteStep(0.034f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[2] = toFloatBuffer(dxfLoader.buildPaletteStep(0.046f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[3] = toFloatBuffer(dxfLoader.buildPaletteStep(0.03f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[4] = toFloatBuffer(dxfLoader.buildPaletteStep(0.037f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[5] = toFloatBuffer(dxfLoader.buildPaletteStep(0.049f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[6] = toFloatBuffer(dxfLoader.buildPaletteStep(0.038f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[7] = toFloatBuffer(dxfLoader.buildPaletteStep(0.04f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[8] = toFloatBuffer(dxfLoader.buildPaletteStep(0.052f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[9] = toFloatBuffer(dxfLoader.buildPaletteStep(0.041f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[10] = toFloatBuffer(dxfLoader.buildPaletteStep(0.053f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[11] = toFloatBuffer(dxfLoader.buildPaletteStep(0.07f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[12] = toFloatBuffer(dxfLoader.buildPaletteStep(0.044f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[13] = toFloatBuffer(dxfLoader.buildPaletteStep(0.066f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[14] = toFloatBuffer(dxfLoader.buildPaletteStep(0.088f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[15] = toFloatBuffer(dxfLoader.buildPaletteStep(0.06f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[16] = toFloatBuffer(dxfLoader.buildPaletteStep(0.084f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[17] = toFloatBuffer(dxfLoader.buildPaletteStep(0.101f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[18] = toFloatBuffer(dxfLoader.buildPaletteStep(0.08f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[19] = toFloatBuffer(dxfLoader.buildPaletteStep(0.108f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[20] = toFloatBuffer(dxfLoader.buildPaletteStep(0.114f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[21] = toFloatBuffer(dxfLoader.buildPaletteStep(0.103f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[22] = toFloatBuffer(dxfLoader.buildPaletteStep(0.116f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[23] = toFloatBuffer(dxfLoader.buildPaletteStep(0.136f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[24] = toFloatBuffer(dxfLoader.buildPaletteStep(0.126f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[25] = toFloatBuffer(dxfLoader.buildPaletteStep(0.132f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[26] = toFloatBuffer(dxfLoader.buildPaletteStep(0.158f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[27] = toFloatBuffer(dxfLoader.buildPaletteStep(0.13f, distance_from_center, 1.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[28] = toFloatBuffer(dxfLoader.buildPaletteStep(0.138f, distance_from_center, 2f, palette_scale_x, palette_scale_y, palette_scale_z));
        stepVerts[29] = toFloatBuffer(dxfLoader.buildPaletteStep(0.16f, distance_from_center, 2.5f, palette_scale_x, palette_scale_y, palette_scale_z));
        // Normals for the palette model are built last and are uploaded alongside its positions.
        paletteNormals = toFloatBuffer(dxfLoader.buildNormals());

        uploadPaletteBuffers(gl);
    }

    /**
     * Byte sizes are 4 times the float capacity. Afterwards only the VBO names and
     * paletteVertexCount remain, because paletteVerts, paletteNormals and every stepVerts entry
     * are set to null, so each call needs a fresh buildPalette before it.
     */
    public final void uploadPaletteBuffers(GL10 gl) {
        GL11 gl11 = (GL11) gl;
        gl11.glGenBuffers(2, paletteBuffers, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, paletteBuffers[0]);
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * paletteVerts.capacity(), paletteVerts, GL11.GL_STATIC_DRAW);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, paletteBuffers[1]);
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * paletteNormals.capacity(), paletteNormals, GL11.GL_STATIC_DRAW);
        // Binding buffer 0 again makes later vertex pointers read from Java buffers instead of
        // from a VBO.
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl11.glGenBuffers(30, stepBuffers, 0);
        for (int i = 0; i < 30; ++i) {
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, stepBuffers[i]);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * stepVerts[i].capacity(), stepVerts[i], GL11.GL_STATIC_DRAW);
            stepVerts[i].limit();
            stepVerts[i] = null;
        }
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        // Kept as a float count; draws use paletteVertexCount / 3 vertices, also for the halo
        // shells, so each shell must hold at least as many vertices as the palette.
        paletteVertexCount = paletteVerts.capacity();
        paletteVerts.limit();
        paletteVerts = null;
        paletteNormals.limit();
        paletteNormals = null;
    }

    // ---- OpenGL state init
    public void initialize(GL10 gl) {
        System.currentTimeMillis();
        if (initialized) {
            Log.e("machineScene", "init already done..");
            return;
        }
        // Direct, native-ordered buffers are needed because GL reads them from native memory.
        pickBuffer = ByteBuffer.allocateDirect(4);
        pickBuffer.order(ByteOrder.nativeOrder());
        pickBuffer.position(0);
        quadPosBytes = ByteBuffer.allocateDirect(quadPositions.length * 4);
        quadPosBytes.order(ByteOrder.nativeOrder());
        quadPosBuf = quadPosBytes.asFloatBuffer();
        quadPosBuf.put(quadPositions);
        quadPosBuf.position(0);
        quadTexBytesA = ByteBuffer.allocateDirect(quadTexCoordsA.length * 4);
        quadTexBytesA.order(ByteOrder.nativeOrder());
        quadTexBufA = quadTexBytesA.asFloatBuffer();
        quadTexBufA.put(quadTexCoordsA);
        quadTexBufA.position(0);
        quadNormalBytes = ByteBuffer.allocateDirect(quadNormals.length * 4);
        quadNormalBytes.order(ByteOrder.nativeOrder());
        quadNormalBuf = quadNormalBytes.asFloatBuffer();
        quadNormalBuf.put(quadNormals);
        quadNormalBuf.position(0);
        quadTexBytesB = ByteBuffer.allocateDirect(quadTexCoordsB.length * 4);
        quadTexBytesB.order(ByteOrder.nativeOrder());
        quadTexBufB = quadTexBytesB.asFloatBuffer();
        quadTexBufB.put(quadTexCoordsB);
        quadTexBufB.position(0);
        quadPosBytesAlt = ByteBuffer.allocateDirect(quadPositions.length * 4);
        quadPosBytes.order(ByteOrder.nativeOrder());
        quadPosBufAlt = quadPosBytesAlt.asFloatBuffer();
        quadPosBufAlt.put(quadPositions);
        quadPosBufAlt.position(0);
        // The index buffers hold single bytes, so no byte order is set for them.
        quadIndexBufA = ByteBuffer.allocateDirect(quadIndicesA.length);
        quadIndexBufA.put(quadIndicesA);
        quadIndexBufA.position(0);
        quadIndexBufB = ByteBuffer.allocateDirect(quadIndicesB.length);
        quadIndexBufB.put(quadIndicesB);
        quadIndexBufB.position(0);
        labelBitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
        labelCanvas = new Canvas(labelBitmap);
        labelPaint = new Paint();
        // Names for the per-palette text textures that drawLabel fills.
        gl.glGenTextures(64, paletteTextures, 0);
        // Culling is off, so both faces of every quad are drawn whatever winding glFrontFace sets.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        // Face order must be +X, -X, +Y, -Y, +Z, -Z, because loadCubeMap adds the array index to
        // GL_TEXTURE_CUBE_MAP_POSITIVE_X.
        final int[] textureIds = new int[]{
                R.raw.steel_positive_x, R.raw.steel_negative_x,
                R.raw.steel_positive_y, R.raw.steel_negative_y,
                R.raw.steel_positive_z, R.raw.steel_negative_z};
        this.cubeMapTex = loadCubeMap(gl, textureIds);
        this.selectAllTex = loadTexture(gl, R.raw.texture_select_all);
        this.selectNoneTex = loadTexture(gl, R.raw.texture_select_none);
        this.selectAllKarTex = loadTexture(gl, R.raw.texture_select_all_karusell);
        this.selectNoneKarTex = loadTexture(gl, R.raw.texture_select_none_karusell);
        this.lockedTex = loadTexture(gl, R.raw.locked);
        this.unlockedTex = loadTexture(gl, R.raw.unlocked);
        this.dryerTex = loadTexture(gl, R.raw.dryer_texture);
        this.squeezeTex = loadTexture(gl, R.raw.squeeze_texture);
        this.squeezeOffTex = loadTexture(gl, R.raw.squeeze_texture_off);
        this.dryerOffTex = loadTexture(gl, R.raw.dryer_texture_off);
        this.dryerDetectedTex = loadTexture(gl, R.raw.dryer_texture_detected);
        this.dryerDetectedOffTex = loadTexture(gl, R.raw.dryer_texture_detected_off);
        this.foilTex = loadTexture(gl, R.raw.foil_texture);
        this.foilOffTex = loadTexture(gl, R.raw.foil_texture_off);
        this.flockTex = loadTexture(gl, R.raw.flock_texture);
        this.flockOffTex = loadTexture(gl, R.raw.flock_texture_off);
        this.digitalTex = loadTexture(gl, R.raw.digital_texture);
        this.digitalOffTex = loadTexture(gl, R.raw.digital_texture_off);
        this.stationLiftedTex = loadTexture(gl, R.raw.station_lifted);
        // Station number textures are drawn once here and never redrawn.
        createLabelTextures(gl);
        // Only slot 4 of the skybox's texture array is filled here, with the floor image.
        this.skyBox.textures[4] = loadTexture(gl, R.raw.machine_floor);
        // Drive types 3 and 6 read the oval palette model, all other types the round one.
        if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
            buildPalette(new InputStreamReader(appContext.getResources().openRawResource(R.raw.palette_oval)), gl);
        } else {
            buildPalette(new InputStreamReader(appContext.getResources().openRawResource(R.raw.palette)), gl);
        }
        // Set only after buildPalette has uploaded the VBOs.
        initialized = true;
    }

    /**
     * Creates one cube map texture and fills its six faces from raw image resources in the order
     * of ids. Linear filtering needs no mipmaps, and edge clamping stops lookups near a face edge
     * from wrapping to the opposite side of the same face.
     */
    public final int loadCubeMap(GL10 gl, int[] ids) {
        int[] textureId = new int[1];
        gl.glGenTextures(1, textureId, 0);
        int currentTextureId = textureId[0];
        gl.glBindTexture(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, currentTextureId);
        gl.glTexParameterf(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        for (int face = 0; face < 6; face++) {
            InputStream ins = appContext.getResources().openRawResource(ids[face]);
            Bitmap bitmap;
            try {
                // The stream is closed in finally whether decoding succeeds or not.
                bitmap = BitmapFactory.decodeStream(ins);
            } finally {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e("CubeMap", "Could not decode texture for face " + Integer.toString(face));
                }
            }
            // GL numbers the six face targets consecutively from POSITIVE_X, so face k uploads to
            // POSITIVE_X + k.
            GLUtils.texImage2D(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, bitmap, 0);
        }
        return currentTextureId;
    }

    /**
     * Draws each station's index as white text on a transparent 128x128 bitmap and uploads it to
     * labelTextures[station]. One-digit numbers start 37 pixels in, two-digit numbers at 0. On
     * oval layouts the canvas is turned first, 90 degrees for the first half of the stations and
     * 270 for the rest, so with 20 stations numbers 0 to 9 and 10 to 19 face opposite ways.
     */
    public final void createLabelTextures(GL10 gl) {
        gl.glGenTextures(64, labelTextures, 0);
        for (int station = 0; station < machine.getStationCount(); station++) {
            Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // eraseColor(0) and a fill with paint colour 0 both leave fully transparent pixels
            // behind the text.
            bmp.eraseColor(0);
            Paint paint = new Paint();
            paint.setColor(0);
            paint.setStyle(Paint.Style.FILL);
            if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
                if (station < machine.getStationCount() / 2) {
                    canvas.rotate(90, 128 / 2, 128 / 2);
                } else {
                    canvas.rotate(270, 128 / 2, 128 / 2);
                }
            }
            canvas.drawPaint(paint);
            paint.setColor(0xffffffff);
            paint.setTextSize(120.0f);
            if (station > 9) {
                canvas.drawText(station + "", 0, 120, paint);
            } else {
                canvas.drawText(station + "", 37, 120, paint);
            }
            // No mipmaps are made, and the NEAREST and LINEAR filters set here need none.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, labelTextures[station]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        }
    }

    /**
     * Renders text in white at size 64 into the shared label bitmap and uploads it to
     * paletteTextures[texture], which keeps that image until the next call for the same palette.
     * The start x is 128 - 22 * (length - 1), clamped at 0: "3/12 P" (six characters) starts at
     * 18, "OFF" at 84, and seven or more characters at 0. An empty string leaves a fully
     * transparent texture.
     */
    public final void drawLabel(GL10 gl, int texture, String text) {
        labelBitmap.eraseColor(0);
        labelPaint.setColor(0);
        labelPaint.setStyle(Paint.Style.FILL);
        labelCanvas.drawPaint(labelPaint);
        labelPaint.setColor(0xffffffff);
        labelPaint.setTextSize(64.0f);
        float x = 128.0f - (text.length() * 22.0f - 22.0f);
        if (x < 0.0f) {
            x = 0.0f;
        }
        labelCanvas.drawText(text, x, 55.0f, labelPaint);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, paletteTextures[texture]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, labelBitmap, 0);
    }

    /**
     * Called inside the palette's transform. It classifies the palette's slot and station into
     * labelType and lockState, redraws the palette's text texture when labelsAlwaysOn is set or a
     * watched parameter reports a change, and then draws at most five quads: the config icon, the
     * text strip, the station number, the lock icon on ovals and a select icon on unconnected
     * ovals. Each quad is two triangles over four vertices.
     */
    public final void drawPalette(GL10 gl, int pallette_nr) {

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Both are reset per palette, so an inactive slot draws no icon, text strip or lock, only
        // its number and, on ovals, a select icon.
        labelType = 0;
        lockState = 0;

        // Visible slots are classed by parameter 16 of their station after the lifted check on
        // parameter 46; hidden slots are classed by parameter 17 instead and never get a lock
        // icon.
        if (machine.stationSlots[pallette_nr].isActive == true) {
            if (!machine.stationSlots[pallette_nr].isHidden) {
                // A lifted station (parameter 46 equal to 1) gets labelType 7 and no lock, and
                // parameter 16 is not read.
                if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].getValue() == 1) {
                    // station lifted
                    labelType = 7;
                } else {
                    // lockState 2, the unlocked icon, when the station is in the machine's flags
                    // and 1, the locked icon, otherwise; the digital types further down set it
                    // back to 0.
                    if (machine.isStationInFlags(machine.stationSlots[pallette_nr].stationNr)) {
                        lockState = 2;
                    } else {
                        lockState = 1;
                    }
                    if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 1) {
                        // squeeze
                        labelType = 1;

                        // labelsAlwaysOn short-circuits the ||, so no consumeChanged call is evaluated
                        // while it is set.
                        if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[15].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                            // Parameter 15 picks the suffix, P for 0 and W for anything else, and
                            // parameters 11 and 38 supply the two numbers, so values 3 and 12 give
                            // "3/12 P".
                            if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[15].getValue() == 0) {
                                drawLabel(gl, pallette_nr, String.format("%d/%d P", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[11].getValue(), machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[38].getValue()}));
                            } else {
                                drawLabel(gl, pallette_nr, String.format("%d/%d W", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[11].getValue(), machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[38].getValue()}));
                            }
                        }
                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 5) {
                        // squeeze off
                        labelType = 5;

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 2 || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 3) {
                        // dryer
                        if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 2) {
                            labelType = 2;
                        } else {
                            labelType = 3;
                        }
                        // Because || stops at its first true operand, a true result for parameter
                        // 6 means consumeChanged is not called for parameters 16 and 46 on this
                        // frame; the redraw happens either way.
                        if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[6].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                            if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[6].getValue() == 0) {
                                drawLabel(gl, pallette_nr, "");
                            } else {
                                // Parameter 6 holds tenths, so 125 shows as 12.5 and 0 leaves an
                                // empty label; String.format without a Locale uses the default
                                // locale, so the decimal mark follows the device setting.
                                drawLabel(gl, pallette_nr, String.format("%.1f", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[6].getValue() / 10.0f}));
                            }
                        }
                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 6) {
                        // dryer off
                        labelType = 6;

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 7) {
                        // detected dryer off
                        labelType = 4;

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 8) {
                        // foil
                        labelType = 8;
                        if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[15].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                            drawLabel(gl, pallette_nr, String.format("%d/%d", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[11].getValue(), machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[38].getValue()}));
                        }

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 9) {
                        // foil off
                        labelType = 9;

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 10) {
                        // flock
                        labelType = 10;
                        if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[15].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                            drawLabel(gl, pallette_nr, String.format("%d/%d", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[11].getValue(), machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[38].getValue()}));
                        }
                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 11) {
                        // flock off
                        labelType = 11;

                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 12 || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 14) {
                        // digital on
                        if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[15].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                            // The digital types write an empty, transparent label and draw no lock
                            // icon.
                            drawLabel(gl, pallette_nr, "");
                        }
                        labelType = 12;
                        lockState = 0;
                    } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 13 || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[16].getValue() == 15) {
                        // digital off
                        labelType = 13;
                        lockState = 0;
                    }
                }
            } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].getValue() == 1 || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].getValue() == 2) {
                if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].getValue() == 1) {
                    labelType = 2;
                } else {
                    labelType = 3;
                }
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[14].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].consumeChanged(true) || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[14].getValue() == 0) {
                        drawLabel(gl, pallette_nr, "");
                    } else {
                        drawLabel(gl, pallette_nr, String.format("%.1f", new Object[]{machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[14].getValue() / 10.0f}));
                    }
                }
            } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].getValue() == 4) {
                labelType = 6;

            } else if (machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[17].getValue() == 5) {
                labelType = 4;

            }
        }

        // The off types 4, 5, 6, 9, 11 and 13 write OFF into the palette's text texture here,
        // because the classification above does not draw a label for them.
        switch (labelType) {
            case 1:
                gl.glBindTexture(GL10.GL_TEXTURE_2D, squeezeTex);
                break;
            case 2:
            case 3:
                if (labelType == 2) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, dryerTex);
                } else {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, dryerDetectedTex);
                }
                break;
            case 4:
            case 6:
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    drawLabel(gl, pallette_nr, String.format("OFF", new Object[0]));
                }
                if (labelType == 6) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, dryerOffTex);
                } else {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, dryerDetectedOffTex);
                }
                break;
            case 5:
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    drawLabel(gl, pallette_nr, String.format("OFF", new Object[0]));
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, squeezeOffTex);
                break;
            case 7:
                gl.glBindTexture(GL10.GL_TEXTURE_2D, stationLiftedTex);
                break;
            case 8:
                gl.glBindTexture(GL10.GL_TEXTURE_2D, foilTex);
                break;
            case 9:
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    drawLabel(gl, pallette_nr, String.format("OFF", new Object[0]));
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, foilOffTex);
                break;
            case 10:
                gl.glBindTexture(GL10.GL_TEXTURE_2D, flockTex);
                break;
            case 11:
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    drawLabel(gl, pallette_nr, String.format("OFF", new Object[0]));
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, flockOffTex);
                break;
            case 12:
                gl.glBindTexture(GL10.GL_TEXTURE_2D, digitalTex);
                break;
            case 13:
                if (labelsAlwaysOn || machine.stations[machine.stationSlots[pallette_nr].stationNr].parameters[46].consumeChanged(true)) {
                    drawLabel(gl, pallette_nr, String.format("OFF", new Object[0]));
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, digitalOffTex);
                break;
        }
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // The config icon uses the type texture bound by the switch. On ovals connectedFlag swaps
        // which half gets the A and B coordinates, matching the half turn drawScene gives the
        // whole oval in that case; circular layouts use the plain quadPosBuf coordinates.
        if (labelType != 0) {
            gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glFrontFace(GL10.GL_CW);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, paletteCfgVerts);
            if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
                if (machine.connectedFlag) {
                    if (pallette_nr < machine.getStationCount() / 2) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                    } else {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                    }
                } else {
                    if (pallette_nr < machine.getStationCount() / 2) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                    } else {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                    }
                }
            } else {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadPosBuf);
            }
            // quadIndicesA.length / 6 is 6, the two triangles over vertices 0 to 3.
            gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufA);
            // A lifted station gets no text strip; its station number is still drawn below.
            if (labelType != 7) {
                // The strip shows whatever drawLabel last wrote for this palette, possibly on an
                // earlier frame when labelsAlwaysOn is off.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, paletteTextures[pallette_nr]);
                gl.glFrontFace(GL10.GL_CW);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, stationStrokeVerts);
                // In every oval case the strip takes the opposite coordinate set to the config
                // icon, so the two are turned a half turn against each other.
                if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
                    if (machine.connectedFlag) {
                        if (pallette_nr < machine.getStationCount() / 2) {
                            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                        } else {
                            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                        }
                    } else if (pallette_nr < machine.getStationCount() / 2) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                    } else {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                    }
                } else {
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadPosBuf);
                }
                gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufA);
            }
        }
        // The station number is drawn for every palette passed in, whatever its labelType. The
        // long condition reduces to: circular layouts and the first half of an oval use the far
        // quad, the second half of an oval the near quad.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, labelTextures[pallette_nr]);
        gl.glFrontFace(GL10.GL_CW);
        if (((machine.getDriveType() == 3 || machine.getDriveType() == 6) && pallette_nr < machine.getStationCount() / 2) || (!(machine.getDriveType() == 3 || machine.getDriveType() == 6))) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, palleteNrFarVerts);
        } else {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, palleteNrNearVerts);
        }

        // Connected ovals turn the number a half turn through the quadNormalBuf coordinates.
        if ((machine.getDriveType() == 3 || machine.getDriveType() == 6) && machine.connectedFlag) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadNormalBuf);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadPosBuf);
        }

        gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufB);
        if (lockState != 0) {
            // Lock icons are drawn only on oval layouts; the low quad serves the first half and
            // the high quad, half a unit further out, the second half.
            if ((machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
                if (lockState == 1) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, lockedTex);
                }
                if (lockState == 2) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, unlockedTex);
                }
                if (((machine.getDriveType() == 3 || machine.getDriveType() == 6) && pallette_nr < machine.getStationCount() / 2) || (!(machine.getDriveType() == 3 || machine.getDriveType() == 6))) {
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lockVertsLow);
                } else {
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lockVertsHigh);
                }
                if (machine.connectedFlag) {
                    if (pallette_nr < machine.getStationCount() / 2) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                    } else {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                    }
                } else if (pallette_nr < machine.getStationCount() / 2) {
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                } else {
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                }
                gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufB);
            }
        }

        // On unconnected ovals, palettes below stationCount / 2 - 1 get a select-all icon while
        // the machine is powered and palettes above stationCount / 2 a select-none icon; with 20
        // stations that is palettes up to 8 and from 11 up.
        if ((machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
            if (!machine.connectedFlag) {
                if (pallette_nr < (machine.getStationCount() / 2) - 1 && machine.isPowerConnected()) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, selectAllTex);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, selectIconVerts);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufB);
                    gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufB);
                }
                if (pallette_nr > machine.getStationCount() / 2) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, selectNoneTex);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, selectIconVerts);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexBufA);
                    gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufB);
                }
            }
        }

        // Leaves texturing and both client arrays off for the next draw.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    // ---- frame rendering
    public void drawScene(GL10 gl) {
        float angleDeg;
        GL11ExtensionPack gl11ep;
        if (initialized == false) return;

        // The pick pass draws into the same colour buffer and is cleared by the glClear further
        // down before the visible scene is drawn, so it never reaches the screen.
        if (pickRequested == false && machine.chargingPending == false) {
            pendingAction = 0;
        } else {
            // A pending charge takes the place of a tap and acts as select all (-1), and its flag
            // is cleared so it acts once; a waiting pickRequested is then left for a later frame.
            if (!machine.chargingPending) {
                pendingAction = readPickedIndex(gl);
                // A picked palette whose slot is inactive counts as no pick.
                if (pendingAction > 0 && machine.stationSlots[(int) (pendingAction - 1)].isActive == false) {
                    pendingAction = 0;
                }
            } else {
                pendingAction = -1;
                machine.chargingPending = false;
            }
            if (pendingAction > 0) {  //if a station is picked
                // Bit i of selectedStations stands for palette i. In Java, 1l << n uses only the
                // low six bits of n, so indices of 64 or more alias lower bits.
                if (pendingAction > 0 && (machine.selectedStations & (1l << ((int) (pendingAction - 1)))) == 0) { //if station was not selected before
                    // When powered or flagE is set the station is added unless lifted. Otherwise
                    // only a station in getCmpAddStations and not in getCmpHasFunction can be
                    // picked: one in the function group masks replaces the whole selection, a
                    // dryer is added to it.
                    if (machine.isPowerConnected() || machine.flagE)
                        machine.selectedStations |= (1l << ((int) (pendingAction - 1))) & ~machine.getCmpStationLifted(); //select chosen station, but only if station is not lifted
                    else {
                        if ((machine.getCmpAddStations() & ~machine.getCmpHasFunction() & (1l << ((int) (pendingAction - 1)))) > 0) {
                            if (((machine.getSelectedAddFunction() | machine.getStationFlagsMask90() | machine.getSelectedAddFunctionWithFunction() | machine.getCmpDigital()) & (1l << ((int) (pendingAction - 1)))) != 0)
                                machine.selectedStations = (1l << ((int) (pendingAction - 1))) & ~machine.getCmpStationLifted(); //only this station stays selected
                            else if (machine.flagE || (machine.getCmpDryer() & ~machine.getCmpHasFunction() & (1l << ((int) (pendingAction - 1)))) > 0)
                                machine.selectedStations |= (1l << ((int) (pendingAction - 1))) & ~machine.getCmpStationLifted();
                        }
                    }
                } else //deselect
                    machine.selectedStations = (~(1l << ((int) (pendingAction - 1)))) & (machine.selectedStations);  //deselect station
                // The picked bit is added to selectedStationsBits whether the station was just
                // selected or deselected.
                machine.selectedStationsBits |= 1l << ((int) (pendingAction - 1));  //hold station
            } else if (pendingAction == -1 && machine.isPowerConnected() == true) { 	  //select all stations pressed and powered
                haloAllTimer = 6;                                    //halo fading

                // Worked case: 20 stations, delay 1, an oval with composite allowed covers 1 to 19
                // except 10 and 9. Only active slots are selected, only those not selected before
                // are added to selectedStationsBits, and that mask is then limited to
                // getCmpAddStations.
                for (paletteIndex = 1; paletteIndex <= (machine.getStationCount() - machine.getDelayValue()); paletteIndex++) //set all bits in mask
                {
                    if (paletteIndex > 0 && paletteIndex <= (machine.getStationCount() - machine.getDelayValue()) && !((machine.getDriveType() == 3 || machine.getDriveType() == 6) && (paletteIndex == (machine.getStationCount() / 2) || (paletteIndex == (machine.getStationCount() / 2) - 1 && machine.isCompositeAllowed())))) {
                        if (machine.stationSlots[paletteIndex].isActive == true) {
                            if ((machine.selectedStations & (1l << paletteIndex)) == 0) {
                                machine.selectedStationsBits |= 1l << paletteIndex;  //hold station
                            }
                            machine.selectedStations = machine.selectedStations | (1l << paletteIndex);
                        }
                    }
                }
                machine.selectedStationsBits &= machine.getCmpAddStations();
            } else if (pendingAction == -2) { 	  //deselect all stations pressed
                haloNoneTimer = 6;                                   //halo fading
                machine.selectedStationsBits |= machine.selectedStations;
                machine.selectedStations = 0;
            }
        }

        // Without power or flagE the selection is narrowed to one kind: if a dryer is selected
        // only dryers stay, else if a station of the function group masks is selected only those
        // stay, otherwise all stay; each case also drops stations in getCmpHasFunction and lifted
        // stations. The > 0 test on a signed long skips this step when bit 63 is set.
        if (machine.isPowerConnected() == false && machine.flagE == false && machine.selectedStations > 0) {
            if ((machine.selectedStations & machine.getCmpDryer()) != 0) {
                machine.selectedStations &= (machine.getCmpDryer() & ~machine.getCmpHasFunction());
                machine.selectedStations &= (0xffffffffffffffffl ^ machine.getCmpStationLifted()); //do not select lifted stations
            } else if ((machine.selectedStations & (machine.getSelectedAddFunction() | machine.getStationFlagsMask90() | machine.getSelectedAddFunctionWithFunction() | machine.getCmpDigital())) != 0) {
                machine.selectedStations &= (machine.getSelectedAddFunction() | machine.getStationFlagsMask90() | machine.getSelectedAddFunctionWithFunction() | machine.getCmpDigital()) & (~machine.getCmpHasFunction());
                machine.selectedStations &= (0xffffffffffffffffl ^ machine.getCmpStationLifted()); //do not select lifted stations
            } else {
                machine.selectedStations &= (~machine.getCmpHasFunction());
                machine.selectedStations &= (0xffffffffffffffffl ^ machine.getCmpStationLifted()); //do not select lifted stations
            }
            autoDeselectCount = 0;
        }

        // resetOnFinish limits both masks to getCmpAddStations on every frame it stays set, and
        // connectedFlag empties the selection on every frame.
        if (machine.resetOnFinish) {
            machine.selectedStationsBits &= machine.getCmpAddStations();
            machine.selectedStations &= machine.getCmpAddStations();
        }
        if (machine.connectedFlag)
            machine.selectedStations = 0;

        // Every third frame stepOffset moves three shells, bouncing 0, 3, ..., 27, 24, ..., 0, so
        // one full sweep takes 18 moves or 54 frames.
        this.frameTick++;
        if (this.frameTick > 2) {
            if (this.stepOffset >= 27) {
                this.stepDirection = 0;   // down
            } else if (this.stepOffset == 0) {
                this.stepDirection = 1;   // up
            }

            if (this.stepDirection == 1) {
                this.stepOffset += 3;
            } else {
                this.stepOffset -= 3;
            }

            // Holds the top group at 27 so stepOffset + 2 is at most 29.
            if (this.stepOffset >= 27) {
                this.stepOffset = 27;
            }
            this.frameTick = 0;
        }

        gl.glClear(
                GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // The camera is built as zoom, then pitch about x, then roll about z; yaw is applied per
        // palette rather than here, and the skybox receives the angles as arguments.
        gl.glLoadIdentity();
        gl.glTranslatef(0.0f, 0.0f, this.zoomDistance);
        gl.glRotatef(this.pitch, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(this.roll, 0.0f, 0.0f, 1.0f);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        skyBox.draw(
                gl, this.pitch, this.yaw, this.roll, this.zoomDistance,
                machine.getCmpLocalSafety() != 0);

        // The oval slider is applied after the skybox has been drawn, so sliding moves the machine
        // but not the surroundings.
        if ((machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
            gl.glTranslatef(0.0f, 0.0f, sliderZ);
        }

        gl11ep = (GL11ExtensionPack) gl;
        // Reflection-map texture generation samples the cube map along the reflected view
        // direction, and GL_ADD adds that sample to the lit colour.
        gl.glEnable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
        gl.glBindTexture(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, this.cubeMapTex);
        gl11ep.glTexGeni(GL11ExtensionPack.GL_TEXTURE_GEN_STR, GL11ExtensionPack.GL_TEXTURE_GEN_MODE, GL11ExtensionPack.GL_REFLECTION_MAP);
        gl.glEnable(GL11ExtensionPack.GL_TEXTURE_GEN_STR);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.defaultMaterial);
        gl.glColor4f(this.shadeBrightness, this.shadeBrightness, this.shadeBrightness, 1.0f);

        // Circular layouts draw the lit select-all and select-none meshes, each only when loading
        // gave a mesh; ovals draw the ring's two halves instead.
        if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
            if (this.selectAllNormals != null) {
                gl.glNormalPointer(GL10.GL_FLOAT, 0, this.selectAllNormals);
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            }
            if (this.selectAllVerts != null) {
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.selectAllVerts);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.selectAllVerts.capacity() / 3);
            }
            if (this.selectNoneNormals != null) {
                gl.glNormalPointer(GL10.GL_FLOAT, 0, this.selectNoneNormals);
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            }
            if (this.selectNoneVerts != null) {
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.selectNoneVerts);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.selectNoneVerts.capacity() / 3);
            }
        } else {
            selectRing.drawFlipped(gl);
            selectRing.drawUpright(gl);
        }

        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        // Palettes are drawn from 0 to stationCount - 1, each in its own pushed matrix; the blend
        // is reset to plain replace at the start of each, so the additive halo blend of the
        // previous palette does not carry over.
        for (paletteIndex = 0; paletteIndex < machine.getStationCount(); ++paletteIndex) {
            if (this.paletteBuffers[0] != 0) {
                gl.glPushMatrix();
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
                this.highlightCurrent = false;
                // With the head flag set, at most one palette is highlighted from
                // getDirectionIndex d and station count n, where d - d / n * n is d mod n. With
                // the direction flag it is d mod n: n = 12, d = 14 gives 2. Otherwise, with delay
                // 1, it is 0 for d = 0 and n - (d mod n) else, so d = 3 or 15 gives 9; with any
                // other delay it is n - 1 - (d mod n), so d = 3 gives 8.
                if (machine.isHeadFlag()) {
                    if (machine.isDirectionFlag()) {
                        if (machine.getDirectionIndex() == paletteIndex) {
                            this.highlightCurrent = true;
                        } else if (machine.getDirectionIndex() >= machine.getStationCount()
                                && (machine.getDirectionIndex() - machine.getDirectionIndex() / machine.getStationCount() * machine.getStationCount()) == paletteIndex) {
                            this.highlightCurrent = true;
                        }
                    } else {
                        if (machine.getDelayValue() == 1) {
                            if (machine.getStationCount() > 0) {
                                if (machine.getDirectionIndex() == 0 && paletteIndex == 0) {
                                    this.highlightCurrent = true;
                                } else if (machine.getStationCount() - machine.getDirectionIndex() == paletteIndex) {
                                    this.highlightCurrent = true;
                                } else if (machine.getDirectionIndex() >= machine.getStationCount()
                                        && (machine.getStationCount() - (machine.getDirectionIndex() - machine.getDirectionIndex() / machine.getStationCount() * machine.getStationCount())) == paletteIndex) {
                                    this.highlightCurrent = true;
                                }
                            }
                        } else {
                            if ((machine.getStationCount() - 1 - machine.getDirectionIndex()) == paletteIndex) {
                                this.highlightCurrent = true;
                            } else if (machine.getDirectionIndex() >= machine.getStationCount()
                                    && (machine.getStationCount() - 1 - (machine.getDirectionIndex() - machine.getDirectionIndex() / machine.getStationCount() * machine.getStationCount())) == paletteIndex) {
                                this.highlightCurrent = true;
                            }
                        }
                    }
                }
                // A highlighted palette gets selectedMaterial and the GL_BLEND texture mode;
                // others keep the default material with GL_REPLACE when selected, so the
                // reflection replaces the lit colour, and GL_ADD when not.
                if (highlightCurrent == true) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.selectedMaterial);
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.defaultMaterial);
                    if ((machine.selectedStations & (1l << paletteIndex)) == 0)
                        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
                    else
                        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                }
                gl.glEnable(GL11ExtensionPack.GL_TEXTURE_GEN_STR);
                gl.glEnable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
                gl.glEnable(GL10.GL_COLOR_MATERIAL);
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                // Ovals are turned 180 degrees about y when connectedFlag is set and then placed
                // by positionPalette; circular palettes are turned by yaw plus 360 / n per index,
                // so with 12 stations and yaw -90 palette 3 sits at 0 degrees.
                if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
                    if (machine.connectedFlag) {
                        gl.glRotatef(180, 0.0f, 1.0f, 0.0f);
                    }
                    positionPalette(gl, paletteIndex);
                } else {
                    angleDeg = 360.0f / machine.getStationCount() * (float) paletteIndex;
                    this.currentAngle = angleDeg;
                    gl.glRotatef(this.yaw + angleDeg, 0.0f, 1.0f, 0.0f);
                }
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl11ep.glTexGeni(GL11ExtensionPack.GL_TEXTURE_GEN_STR, GL11ExtensionPack.GL_TEXTURE_GEN_MODE, GL11ExtensionPack.GL_REFLECTION_MAP);
                // Palettes other than 0 and n - 1 are coloured through COLOR_MATERIAL, green 0.9
                // when isStationMarked(index - 1) and black otherwise; the two end palettes keep
                // the shadeBrightness grey.
                if (paletteIndex > 0 && paletteIndex < (machine.getStationCount() - 1)) {
                    float float_red_channel = 0.0f;
                    float float_green_channel = 0.0f;
                    float float_blue_channel = 0.0f;
                    if (machine.isStationMarked(paletteIndex - 1)) {
                        float_green_channel = 0.9f;
                    }
                    gl.glColor4f(float_red_channel, float_green_channel, float_blue_channel, 0.5f);
                }
                // Positions and normals come from the two VBOs with a stride of 12 bytes, three
                // floats, and offset 0 into the bound buffer.
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.paletteBuffers[0]);
                GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 12, 0);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.paletteBuffers[1]);
                GLES11.glNormalPointer(GL10.GL_FLOAT, 12, 0);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.paletteVertexCount / 3);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                gl.glDisable(GL10.GL_COLOR_MATERIAL);
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                gl.glDisable(GL11ExtensionPack.GL_TEXTURE_GEN_STR);
                gl.glDisable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
                gl.glColor4f(this.shadeBrightness, this.shadeBrightness, this.shadeBrightness, 1.0f);
                // Overlays and halo go only to palettes 1 to n - delay, skipping n / 2 and n / 2 -
                // 1 when composite is allowed: with 12 stations and delay 1 that is 1 to 11 except
                // 5 and 6.
                if (paletteIndex > 0 && (paletteIndex <= (machine.getStationCount() - machine.getDelayValue()) && (machine.isCompositeAllowed() == false || (machine.isCompositeAllowed() == true && paletteIndex != machine.getStationCount() / 2 && paletteIndex != ((machine.getStationCount() / 2) - 1))))) {
                    drawPalette(gl, paletteIndex);
                    drawPaletteHalo(gl, paletteIndex);
                }
                gl.glPopMatrix();
            }
        }
        // After the loop cube mapping is off and 2D texturing on, with standard alpha blending for
        // the carousel icons.
        gl.glDisable(GL11ExtensionPack.GL_TEXTURE_GEN_STR);
        gl.glDisable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        gl.glDisable(GL10.GL_COLOR_MATERIAL);

        // Carousel select icons are drawn only on unconnected circular layouts, turned -90 degrees
        // about y; the select-all icon needs power, the select-none icon is always drawn.
        if (machine.getDriveType() != 3 && machine.getDriveType() != 6 && machine.connectedFlag == false) {
            gl.glPushMatrix();
            gl.glRotatef(-90.0f, 0.0f, 1.0f, 0.0f);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, selectAllKarTex);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glFrontFace(GL10.GL_CW);
            if (machine.isPowerConnected() == true) {
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, karuselAllVerts);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadPosBuf);
                gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufA);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, selectNoneKarTex);
            gl.glFrontFace(GL10.GL_CW);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, karuselNoneVerts);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadPosBuf);
            gl.glDrawElements(GL10.GL_TRIANGLES, quadIndicesA.length / 6, GL10.GL_UNSIGNED_BYTE, quadIndexBufA);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glPopMatrix();
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        // With (ONE_MINUS_SRC_ALPHA, ONE) each halo pass at alpha 0.9 adds a tenth of its colour
        // onto what is already in the frame.
        gl.glBlendFunc(GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE);

        // Halo timers start at 6 and count down only while above 1, so a select-all or select-none
        // halo shows for 5 frames; at 1 (or 0 before any press) no halo is pending.
        if (this.haloAllTimer > 1) {
            this.haloAllTimer = this.haloAllTimer - 1;
            // Pass k uses material A, B or C and draws haloAllVerts[k] on circular layouts, or the
            // ring's scaled upright half on ovals.
            for (int halo_blend = 0; halo_blend < 3; ++halo_blend) {
                if (halo_blend == 0) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorA);
                } else if (halo_blend == 1) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorB);
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorC);
                }
                gl.glColor4f(this.shadeBrightness, this.shadeBrightness, this.shadeBrightness, 0.9f);
                if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
                    if (this.haloAllVerts[halo_blend] != null) {
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.haloAllVerts[halo_blend]);
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.haloAllVerts[halo_blend].capacity() / 3);
                        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    }
                } else {
                    selectRing.drawUprightScaled(gl);
                }
            }
        }
        if (this.haloNoneTimer > 1) {
            this.haloNoneTimer = this.haloNoneTimer - 1;
            for (int halo_blend = 0; halo_blend < 3; ++halo_blend) {
                if (halo_blend == 0) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorA);
                } else if (halo_blend == 1) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorB);
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorC);
                }
                gl.glColor4f(this.shadeBrightness, this.shadeBrightness, this.shadeBrightness, 0.9f);
                if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
                    if (this.haloNoneVerts[halo_blend] != null) {
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.haloNoneVerts[halo_blend]);
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.haloNoneVerts[halo_blend].capacity() / 3);
                        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    }
                } else {
                    selectRing.drawFlippedScaled(gl);
                }
            }
        }

        // Lighting, blending and texturing are left off, the state readPickedIndex draws its flat
        // id colours in at the start of the next frame.
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // keep spinning after a fling while no finger is down
        if (touchState == STATE_IDLE) {
            float velocity = flingVelocity;
            // Below a speed of 40 the spin counts as stopped: if no pick, intro, selection,
            // selectedStationsBits or halo is pending, firstRun is cleared, and the
            // setRenderActive call at the end passes that on.
            if (!(velocity > 40.0f) && !(velocity < -40.0f)) {
                if (!pickRequested && !introAnimating) {
                    if (machine.selectedStations == 0 && machine.selectedStationsBits == 0 && this.haloAllTimer <= 1 && this.haloNoneTimer <= 1) {
                        machine.firstRun = false;
                    }
                }
            } else {
                // Example: a fling of 400 turns yaw by 13.3 degrees and becomes 360; both branches
                // below scale the speed by 0.9, so it falls under 40 after 22 frames and about 120
                // degrees in all. The leftover speed stays until the next touch-down clears it.
                yaw -= velocity / 30.0f;
            }
            if (velocity > 40.0f) {
                flingVelocity = velocity - velocity / 10.0f;
            } else if (velocity < -40.0f) {
                flingVelocity = velocity + -1.0f * velocity / 10.0f;
            }
        }
        // The intro first turns circular layouts from yaw -180 to -90 at one degree per frame,
        // then raises pitch, backs the zoom out by one unit per frame to zoomRest and lowers the
        // oval slider by 3 per frame, and ends once all four are at rest; from zoomMax -38.7 to
        // zoomRest -57.2 the zoom takes 19 frames.
        if (introAnimating) {
            if (yaw < -90.0f && machine.getDriveType() != 3 && machine.getDriveType() != 6) {
                yaw += 1;
            } else {
                if (pitch < pitchTarget) {
                    pitch += 1;
                }
                if (zoomDistance > zoomRest) {
                    zoomDistance -= 1;
                }
                if (sliderZ > this.sliderMax) {
                    sliderZ -= 3;
                }
            }
            if (zoomDistance <= zoomRest && sliderZ <= sliderMax && pitch >= pitchTarget && (yaw >= -90.0f || machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
                introAnimating = false;
            }
        }
        // glFinish blocks until GL has executed every command of the frame.
        gl.glFinish();
        setRenderActive(machine.firstRun);
    }

    /**
     * Draws three red additive shells around a selected palette in its current transform, from the
     * step VBOs at stepOffset, stepOffset + 1 and stepOffset + 2; unselected palettes get nothing.
     * It restores the default colour and turns COLOR_MATERIAL off but leaves the additive blend,
     * which drawScene resets before the next palette.
     */
    public final void drawPaletteHalo(GL10 gl, int pallette_nr) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBlendFunc(GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        if ((machine.selectedStations & (1l << pallette_nr)) != 0) {
            for (int halo_blend = 0; halo_blend < 3; ++halo_blend) {
                if (halo_blend == 0) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorA);
                } else if (halo_blend == 1) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorB);
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.haloColorC);
                }
                gl.glColor4f(0.9f, 0.0f, 0.0f, 0.9f);
                // A zero name means that step buffer was never created; each shell is drawn with
                // the palette's vertex count.
                if (this.stepBuffers[this.stepOffset + halo_blend] != 0) {
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.stepBuffers[this.stepOffset + halo_blend]);
                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 12, 0);
                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.paletteVertexCount / 3);
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                }
            }
        }
        gl.glColor4f(this.shadeBrightness, this.shadeBrightness, this.shadeBrightness, 0.9f);
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
    }

    /**
     * Places oval palette i along z in steps of 10, in two straight runs with turned end pieces,
     * measured from n / 4 * 10. For n = 20: palettes 0 to 9 run from z 35 to -35, with 0 and 1
     * both at 35, 8 and 9 both at -35, 0 turned -60 and 9 turned 60 degrees; palettes 10 to 19 run
     * back from -35 to 35 turned 180 degrees, with 10 at 120 and 19 at 240.
     */
    public final void positionPalette(GL10 gl, int i) {
        if (i < machine.getStationCount() / 2) {
            if (i == 0) {
                gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - 15.0f);
                gl.glRotatef(-60.0f, 0.0f, 1.0f, 0.0f);
            } else if (i == (machine.getStationCount() / 2) - 1) {
                gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - ((i - .5f) * 10.0f));
                gl.glRotatef(60.0f, 0.0f, 1.0f, 0.0f);
            } else {
                gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - ((i * 10.0f) + 5.0f));
            }
        } else {
            if (i == machine.getStationCount() / 2) {
                gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - ((i - 1.5f) * 10.0f));
                gl.glRotatef(120.0f, 0.0f, 1.0f, 0.0f);
            } else {
                if (i == machine.getStationCount() - 1) {
                    gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - ((machine.getStationCount() - (i - .5f)) * 10.0f));
                    gl.glRotatef(240.0f, 0.0f, 1.0f, 0.0f);
                } else {
                    gl.glTranslatef(0, 0f, machine.getStationCount() / 4.0f * 10.0f - ((machine.getStationCount() - (i + .5f)) * 10.0f));
                    gl.glRotatef(180.0f, 0.0f, 1.0f, 0.0f);
                }
            }
        }
    }

    // Draws a simplified scene with color coded ids at the positions of all tappable items,
    // then reads the pixel value at the tapped coordinate to see what has been tapped.
    public byte readPickedIndex(GL10 gl) {
        // Repeats drawScene's camera without the skybox and draws flat colours with lighting,
        // blending and texturing off as the previous frame left them. Only the red channel carries
        // the id, so an exact readback needs a colour buffer with 8 bits of red.
        float angleDeg;
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glTranslatef(0.0f, 0.0f, zoomDistance);
        gl.glRotatef(pitch, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(roll, 0.0f, 0.0f, 1.0f);
        if ((machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
            gl.glTranslatef(0.0f, 0.0f, sliderZ);
        }
        // red 255 reads back as -1: select all
        float float_red_channel = 1.0f;
        float float_green_channel = 0.0f;
        float float_blue_channel = 0.0f;
        gl.glColor4f(float_red_channel, float_green_channel, float_blue_channel, 0.0f);
        if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
            if (this.selectAllVerts != null) {
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.selectAllVerts);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.selectAllVerts.capacity() / 3);
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            }
        } else {
            selectRing.drawUpright(gl);
        }
        // red 254 reads back as -2: select none
        float_red_channel = 0.99607843f;
        float_green_channel = 0.0f;
        float_blue_channel = 0.0f;
        gl.glColor4f(float_red_channel, float_green_channel, float_blue_channel, 0.0f);
        if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
            if (this.selectNoneVerts != null) {
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.selectNoneVerts);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.selectNoneVerts.capacity() / 3);
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            }
        } else {
            selectRing.drawFlipped(gl);
        }
        // Every palette is coded, including those with inactive slots or no overlays; drawScene
        // discards inactive slots after the read.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (this.paletteBuffers[0] != 0) {
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.paletteBuffers[0]);
            for (paletteIndex = 0; paletteIndex < machine.getStationCount(); ++paletteIndex) {
                gl.glPushMatrix();
                // palettes are coded as red = index + 1
                gl.glColor4f(((float) (1 + paletteIndex)) / 255.0f, 0.0f, 0.0f, 0.0f);
                angleDeg = 360.0f / machine.getStationCount() * (float) paletteIndex;
                this.currentAngle = angleDeg;
                if (machine.getDriveType() == 3 || machine.getDriveType() == 6) {
                    // Turned 180° with connectedFlag, as drawScene draws them.
                    if (machine.connectedFlag) {
                        gl.glRotatef(180, 0.0f, 1.0f, 0.0f);
                    }
                    positionPalette(gl, paletteIndex);
                } else {
                    gl.glRotatef(this.yaw + angleDeg, 0.0f, 1.0f, 0.0f);
                }
                GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 12, 0);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.paletteVertexCount / 3);
                gl.glPopMatrix();
            }
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // The pixel under the touch-down point is read; GL rows count from the bottom, so with a
        // 1080-pixel-high viewport a touch at y 200 reads row 880. Clearing pickRequested makes
        // each tap be read once.
        if (pickRequested == true) {  //only, when actual touch up event
            gl.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport, 0);
            gl.glReadPixels((int) this.touchStartX, (int) (this.viewport[3] - this.touchStartY), 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.pickBuffer);
            pickedIndex = pickBuffer.get(0);
            pickRequested = false;
        } else
            pickedIndex = 0;
        gl.glFinish();
        return pickedIndex;
    }

    // ---- touch handling
    private static final int STATE_IDLE = 0;
    private static final int STATE_TOUCH_DOWN = 1;
    private static final int STATE_DRAG = 4;
    private static final int STATE_PINCH = 5;
    private static final int STATE_TILT = 3;

    /**
     * Turns raw touch events into taps, drags, tilts and pinch zooms by moving touchState between
     * idle, touch-down, drag, pinch, tilt and zoom. A tap only sets pickRequested; the pick itself
     * happens in the next drawScene. Before initialize has finished every event is accepted and
     * ignored, and true is always returned, so the view keeps receiving the rest of each gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return true;
        }

        // Masking the low byte drops the pointer index bits, as MotionEvent.ACTION_MASK does, so
        // POINTER_DOWN and POINTER_UP are recognised for any finger.
        final int action = event.getAction() & 0x000000ff;

        switch (action) {
            // Touch-down restarts rendering and stops any fling; the start point is kept for the
            // drag threshold and for the pick.
            case MotionEvent.ACTION_DOWN: {
                touchDownTime = System.currentTimeMillis();
                machine.firstRun = true;
                setRenderActive(true);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                touchStartX = lastTouchX;
                touchStartY = lastTouchY;
                touchPoint.set(event.getX(), event.getY());
                flingVelocity = 0f;
                touchState = STATE_TOUCH_DOWN; // push event state for later dragging
                lastMoveTime = System.currentTimeMillis();
                flingVelocity = 0f;
                velocitySamples = 0;
                lastYaw = yaw;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release still in the touch-down state is a tap. Every path through the nested
                // test sets pickRequested, so each such release requests a pick; drags and pinches
                // have left this state and never do.
                if (touchState == STATE_TOUCH_DOWN) {
                    if (!(touchStartX + 1.0f > lastTouchX)) {
                        if (touchStartY + 1.0f > lastTouchY || touchStartX - 1.0f < lastTouchX || touchStartY - 1.0f < lastTouchY)
                            pickRequested = true;
                    } else
                        pickRequested = true;
                    machine.firstRun = true;
                    setRenderActive(true);
                }
                // The velocity samples are discarded, but the flingVelocity left by a drag stays
                // for drawScene to spin down.
                touchState = STATE_IDLE;  // touch dropped --> go idle
                velocitySamples = 0;
                break;
            }
            // Fingers 10 pixels apart or closer leave the state unchanged instead of starting a
            // pinch.
            case MotionEvent.ACTION_POINTER_DOWN: {  // Second finger pressed
                secondTouchY = event.getY(1);
                float span = pinchSpan(event);
                pinchStartSpan = span;
                lastPinchSpan = span;
                if (span > 10)
                    touchState = STATE_PINCH;
                break;
            }
            // Lifting a second finger ends the gesture; the finger still down does not resume
            // dragging, since only the touch-down state moves into a drag.
            case MotionEvent.ACTION_POINTER_UP: {  // Second finger left
                velocitySamples = 0;
                touchState = STATE_IDLE;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                moveX = event.getX();
                moveY = event.getY();
                // Deltas since the previous move, as fractions of the view size, drive yaw, tilt
                // and slider; the pixel offsets from the start decide when a press becomes a drag.
                dxNorm = (moveX - lastTouchX) / viewWidth;
                dyNorm = (moveY - lastTouchY) / viewHeight;
                dxPx = (int) (moveX - touchStartX);
                dyPx = (int) (moveY - touchStartY);

                // find what to do based on touch event
                if (touchState == STATE_TOUCH_DOWN &&
                        (dxPx > 150 ||
                                dyPx > 150 ||
                                dxPx < -150 ||
                                dyPx < -150 ||
                                touchDownTime + 130 < System.currentTimeMillis())) {
                    // A press becomes a drag once it is more than 150 pixels from its start on
                    // either axis, or on any move event more than 130 ms after touch-down.
                    touchState = STATE_DRAG;
                }
                // In the pinch state the gesture is classed once: both fingers moving more than 50
                // pixels the same way vertically, with finger 0 within 50 pixels of its start x,
                // is tilt; a span change of more than 50 pixels from the start is zoom; anything
                // else waits for the next move.
                if (touchState == STATE_PINCH) {
                    if (touchStartX - 50 < event.getX(0)
                            && touchStartX + 50 > event.getX(0)
                            && ((secondTouchY - 50 > event.getY(1) && touchStartY - 50 > event.getY(0))
                            || (secondTouchY + 50 < event.getY(1) && touchStartY + 50 < event.getY(0)))) {
                        // both fingers move in the same vertical direction
                        touchState = STATE_TILT;
                    } else if ((pinchStartSpan + 50 < pinchSpan(event)) || ((pinchStartSpan - 50) > pinchSpan(event))) {
                        touchState = 2;
                    }
                } else if (touchState == 2) { // two finger zooming activated
                    // Each move that changes the span by more than a pixel steps the zoom by 2
                    // units, whatever the size of the change, and spreading the fingers raises
                    // zoomDistance toward zoomMax; the new span becomes the reference only after a
                    // step, and the result is kept between zoomMin and zoomMax.
                    float span_at_action = pinchSpan(event);
                    if (span_at_action > lastPinchSpan + 1) {
                        zoomDistance = zoomDistance + 2.0f;
                        lastPinchSpan = pinchSpan(event);
                    }
                    if (span_at_action < lastPinchSpan - 1) {
                        zoomDistance = zoomDistance - 2.0f;
                        lastPinchSpan = pinchSpan(event);
                    }
                    if (zoomDistance > zoomMax) {
                        zoomDistance = zoomMax;
                    }
                    if (zoomDistance < zoomMin) {
                        zoomDistance = zoomMin;
                    }
                } else if (touchState == STATE_TILT) { // tilt the camera
                    // Tilt works only on circular layouts: dragging down by a quarter of the view
                    // height adds 0.25 * 90 = 22.5 degrees of pitch, kept between pitchMin and
                    // pitchMax.
                    if (machine.getDriveType() != 3 && machine.getDriveType() != 6) {
                        pitch += dyNorm * pitchSensitivity;
                        if (pitch > pitchMax) {
                            pitch = pitchMax;
                        }
                        if (pitch < pitchMin) {
                            pitch = pitchMin;
                        }
                    }
                } else if (touchState == STATE_DRAG) { // one finger touch control
                    // Ovals slide along z: a drag of a tenth of the view height moves sliderZ by 5
                    // units within the slider limits, after an exact 0 has first been moved to 1.
                    if ((machine.getDriveType() == 3 || machine.getDriveType() == 6)) {
                        if (this.sliderZ == 0) {
                            this.sliderZ = 1;
                        }
                        this.sliderZ = this.sliderZ + dyNorm * 50;
                        if (this.sliderZ > this.sliderMaxLimit) {
                            this.sliderZ = this.sliderMaxLimit;
                        }
                        if (this.sliderZ < this.sliderMinLimit) {
                            this.sliderZ = this.sliderMinLimit;
                        }
                    } else {
                        // The four quadrant cases work out as yaw changes of (dy - dx), (dx + dy),
                        // (dx - dy) and -(dx + dy) times dragSensitivity for upper left, lower
                        // left, lower right and upper right, so circling the view centre turns the
                        // carousel; moving right by a tenth of the width in the lower left adds 9
                        // degrees. A point exactly on a centre line matches no quadrant and turns
                        // nothing.
                        if (moveY < (viewHeight / 2) && moveX < (viewWidth / 2)) {      // upper left screen quadrant
                            if (dxNorm < 0.0f) {
                                dxNorm *= -1.0f;
                                yaw += dxNorm * dragSensitivity;
                            } else if (dxNorm > 0.0f) {
                                yaw -= dxNorm * dragSensitivity;
                            }
                            if (dyNorm > 0) {
                                yaw += dyNorm * dragSensitivity;
                            } else if (dyNorm < 0.0f) {
                                dyNorm *= -1.0f;
                                yaw -= dyNorm * dragSensitivity;
                            }
                        } else if (moveY > (viewHeight / 2) && moveX < (viewWidth / 2)) { // lower left screen quadrant
                            if (dxNorm > 0.0f) {
                                yaw += dxNorm * dragSensitivity;
                            } else if (dxNorm < 0.0f) {
                                dxNorm *= -1.0f;
                                yaw -= dxNorm * dragSensitivity;
                            }
                            if (dyNorm > 0.0f) {
                                yaw += dyNorm * dragSensitivity;
                            } else if (dyNorm < 0.0f) {
                                dyNorm *= -1.0f;
                                yaw -= dyNorm * dragSensitivity;
                            }
                        } else if (moveY > (viewHeight / 2) && moveX > (viewWidth / 2)) { // lower right screen quadrant
                            if (dxNorm > 0.0f) {
                                yaw += dxNorm * dragSensitivity;
                            } else if (dxNorm < 0.0f) {
                                dxNorm *= -1.0f;
                                yaw -= dxNorm * dragSensitivity;
                            }
                            if (dyNorm < 0.0f) {
                                dyNorm *= -1.0f;
                                yaw += dyNorm * dragSensitivity;
                            } else if (dyNorm > 0.0f) {
                                yaw -= dyNorm * dragSensitivity;
                            }
                        } else if (moveY < (viewHeight / 2) && moveX > (viewWidth / 2)) { //upper right screen quadrant
                            if (dxNorm < 0.0f) {
                                dxNorm *= -1.0f;
                                yaw += dxNorm * dragSensitivity;
                            } else if (dxNorm > 0.0f) {
                                yaw -= dxNorm * dragSensitivity;
                            }
                            if (dyNorm > 0.0f) {
                                yaw -= dyNorm * dragSensitivity;
                            } else if (dyNorm < 0.0f) {
                                dyNorm *= -1.0f;
                                yaw += dyNorm * dragSensitivity;
                            }
                        }

                        //  speed detection
                        if (lastYaw != yaw) { //motion has happened
                            // Each sample is degrees per millisecond, positive when yaw fell;
                            // moves within the same millisecond add no sample.
                            if (System.currentTimeMillis() - lastMoveTime > 0) {
                                velocityHistory[velocitySamples % 3] = (lastYaw - yaw) / (System.currentTimeMillis() - lastMoveTime);
                                velocitySamples++;
                            }
                            // From the second sample on, the mean of the latest two or three
                            // samples is turned into degrees per second and capped at ±800: yaw
                            // falling 2 degrees in 16 ms gives 125, which drawScene turns into
                            // about 4.2 degrees per idle frame.
                            if (velocitySamples > 1) {
                                averageVelocity = 0f;
                                if (velocitySamples > 2) {
                                    for (int velocityAverageStage = 0; velocityAverageStage < 3; velocityAverageStage++)
                                        averageVelocity += velocityHistory[velocityAverageStage];
                                    averageVelocity = averageVelocity / 3;
                                } else {
                                    for (int velocityAverageStage = 0; velocityAverageStage < 2; velocityAverageStage++)
                                        averageVelocity += velocityHistory[velocityAverageStage];
                                    averageVelocity = averageVelocity / 2;
                                }
                                averageVelocity = averageVelocity * 1000;
                                if (averageVelocity > 800) averageVelocity = 800;
                                if (averageVelocity < -800) averageVelocity = -800;
                                flingVelocity = averageVelocity;
                            }
                            lastMoveTime = System.currentTimeMillis();
                            lastYaw = yaw;
                        }
                    }
                }

                // Remember this touch position for the next move event
                lastTouchX = moveX;
                lastTouchY = moveY;

                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Straight-line distance in pixels between pointers 0 and 1; it reads pointer index 1, so it
     * needs two fingers down.
     */
    public final float pinchSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setRenderActive(boolean active) {
        renderActive = active;
    }

    // ---- buffer and texture helpers
    public static FloatBuffer toFloatBuffer(float[] arr) {
        if (arr.length < 1) return null;
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    /**
     * Packs ARGB pixels into RGBA bytes for glTexImage2D by writing big-endian ints, starting from
     * the bottom bitmap row: pixel 0x80FF0000 becomes int 0xFF000080, bytes FF 00 00 80. Textures
     * made this way are stored bottom row first, unlike those uploaded with GLUtils.texImage2D,
     * which take the bitmap in its own row order.
     */
    public static ByteBuffer bitmapToBuffer(Bitmap bmp) {
        ByteBuffer buffer_ptr = ByteBuffer.allocateDirect(bmp.getHeight() * bmp.getWidth() * 4);
        buffer_ptr.order(ByteOrder.BIG_ENDIAN);
        IntBuffer int_buff = buffer_ptr.asIntBuffer();
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int pix = bmp.getPixel(x, bmp.getHeight() - y - 1);
                byte alpha = (byte) ((pix >> 24) & 0xff);
                byte red = (byte) ((pix >> 16) & 0xff);
                byte green = (byte) ((pix >> 8) & 0xff);
                byte blue = (byte) (pix & 0xff);
                int_buff.put(((red & 0xff) << 24) | ((green & 0xff) << 16) | ((blue & 0xff) << 8) | (alpha & 0xff));
            }
        }
        int_buff.position(0);
        buffer_ptr.position(0);
        return buffer_ptr;
    }

    /**
     * Decodes an image resource and uploads it as a new 2D texture, returning the texture name.
     */
    public int loadTexture(GL10 gl, int resource) {
        return createTexture(gl, BitmapFactory.decodeResource(this.appContext.getResources(), resource));
    }

    public static int createTexture(GL10 gl, Bitmap bmp) {
        int[] tmp_tex = new int[1];
        gl.glGenTextures(1, tmp_tex, 0);
        int tex = tmp_tex[0];
        uploadBitmap(tex, GL10.GL_TEXTURE_2D, bmp, gl);
        return tex;
    }

    public static void uploadBitmap(int texture, int type, Bitmap bitmap, GL10 gl) {
        uploadTexImage(texture, type, bitmap.getWidth(), bitmap.getHeight(), bitmapToBuffer(bitmap), gl);
    }

    /**
     * Binds the texture, uploads level 0 as RGBA bytes and sets linear filters, which need no
     * mipmaps; the texture is left bound afterwards.
     */
    public static void uploadTexImage(int texture, int type, int width, int height, ByteBuffer bb, GL10 gl) {
        gl.glBindTexture(type, texture);
        gl.glTexImage2D(type, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
        gl.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(type, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }
}
