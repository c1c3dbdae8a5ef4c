/*
 * Drives all OpenGL ES 2.0 drawing for a layered image editor: a foreground is masked and cut out,
 * placed over a background image or color, refined with an eraser mask, adjusted and blended, and
 * read back for saving. Each frame, onDrawFrame uploads any pending bitmap, reads the redraw mode
 * from GraphicalHandler and calls render, which picks a pipeline from StepControl's current step.
 * The pipelines chain off-screen FBORenderer targets: the cut-out step writes maskFBO and fgFBO,
 * and the later steps cut cropFBO, keep a mask in cropMaskFBO blurred into tempFBO1, and composite
 * into mainFBO, which is then drawn to the screen through blSettings' pan and zoom. Effect objects
 * from GraphicalHandler are shared and reconfigured field by field before each draw, so their
 * projM, modelM and texture fields hold whatever the last caller set. GL blend state is global
 * too, and passes that change it set the default mode back afterwards.
 */
package com.norvero.deleo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.AppSettings;
import com.norvero.deleo.data.ColorM;
import com.norvero.deleo.data.GLMatrix;
import com.norvero.deleo.data.GObject;
import com.norvero.deleo.data.LayerSettings;
import com.norvero.deleo.data.Position;
import com.norvero.deleo.effects.AdjustEffect;
import com.norvero.deleo.effects.BlendingEffect;
import com.norvero.deleo.effects.EraserContour;
import com.norvero.deleo.effects.EraserEffect;
import com.norvero.deleo.effects.MagicWandEffect;
import com.norvero.deleo.effects.MaskCutOutEffect;
import com.norvero.deleo.effects.NoEffect;
import com.norvero.deleo.effects.SelectStepEffect;
import com.norvero.deleo.effects.TextureEffect;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Its GLSurfaceView callbacks run on the GL thread, while loadTexture and the pan and zoom methods
 * write fields that the next frame reads; it becomes a settings listener in restoreLayers.
 */
public class Renderer implements GLSurfaceView.Renderer, AppSettings.OnSettingChangeListener {
    /**
     * Bitmap waiting for upload; restoreLayers also uses it as scratch for its blocking loads, and
     * onDrawFrame nulls it after each upload attempt.
     */
    private Bitmap loadedImage;
    /**
     * Set last in loadTexture so that, being volatile, a frame that reads true also sees
     * loadedImage and layerToLoad; onDrawFrame clears it whether or not the upload succeeds.
     */
    private volatile boolean needLoadImage = false;
    public enum ImageLayerName {NONE, FOREGROUND, BACKGROUND}
    /**
     * Which texture the pending bitmap replaces; any value other than BACKGROUND, NONE included,
     * goes to the foreground.
     */
    private ImageLayerName layerToLoad;
    /**
     * Orthographic projections spanning the foreground in pixels; the R variant swaps the vertical
     * bounds, flipping y, and is the one passed to effects drawing into foreground-sized targets.
     */
    public GLMatrix fgImgProjM = GLMatrix.identity();
    public GLMatrix fgImgProjMR = GLMatrix.identity();
    /**
     * Background counterparts of the foreground projections; bgImgProjMR is used for every draw
     * into mainFBO and bgFBO.
     */
    public GLMatrix bgImgProjM = GLMatrix.identity();
    public GLMatrix bgImgProjMR = GLMatrix.identity();
    /**
     * Spans the display in pixels; built in the constructor and again in onSurfaceChanged with a 0
     * to 1 depth range.
     */
    public GLMatrix screenProjM = GLMatrix.identity();
    /**
     * Shared scratch model matrix: passes reset and rebuild it before use, and several effects are
     * handed this same instance.
     */
    public GLMatrix modelM = GLMatrix.identity();
    /**
     * Projection over the crop mask in pixels, rebuilt whenever the crop size changes.
     */
    public GLMatrix maskImgProjM = GLMatrix.identity();

    /**
     * GL texture names, -1 meaning none; code that deletes a texture either sets the field back to
     * -1 or stores a new name.
     */
    public int backgroundTex = -1;
    public int foregroundTex = -1;
    /**
     * Layer sizes in pixels; they size the layer shapes and FBOs and are switched between preview
     * and full size while saving.
     */
    public int bImgW;
    public int bImgH;
    public int fImgW;
    public int fImgH;

    /**
     * Colors used where a layer is a plain color; white (lightness 1) until restoreLayers sets
     * them, and reset returns them to white.
     */
    public ColorM.HSL bgColor = new ColorM.HSL(0, 0, 1.0f);
    public ColorM.HSL fgColor = new ColorM.HSL(0, 0, 1.0f);

    /**
     * flSettings places the cut-out on the background in background pixels; blSettings.pos doubles
     * as the on-screen pan and zoom in fillModelMatrix, and all of blSettings is copied into the
     * adjust effect.
     */
    public LayerSettings flSettings = new LayerSettings();
    public LayerSettings blSettings = new LayerSettings();

    /**
     * Off-screen targets, sized in the init methods by the foreground, background or crop
     * dimensions; reset shrinks most of them to 1×1.
     */
    public FBORenderer maskFBO = new FBORenderer();
    public FBORenderer mainFBO = new FBORenderer();
    public FBORenderer fgFBO = new FBORenderer();
    public FBORenderer bgFBO = new FBORenderer();
    public FBORenderer mrCropFBO = new FBORenderer();
    public FBORenderer arCropFBO = new FBORenderer();
    public FBORenderer cropFBO = new FBORenderer();
    public FBORenderer cropMaskFBO = new FBORenderer();
    public FBORenderer interCropMaskFBO = new FBORenderer();
    public FBORenderer interCropMaskFBO1 = new FBORenderer();
    /**
     * tempFBO receives the vertical blur pass and tempFBO1 the horizontal one; tempFBO1 is the
     * final soft mask that the refine and adjust steps draw the crop through.
     */
    public FBORenderer tempFBO = new FBORenderer();
    private FBORenderer tempFBO1 = new FBORenderer();

    /**
     * Effect instances fetched from GraphicalHandler in onSurfaceCreated; they are null until
     * then, so no drawing path may run before the surface exists.
     */
    public NoEffect ne;
    public EraserEffect ee;
    public AdjustEffect ae;
    public SelectStepEffect sse;
    public BlendingEffect be;
    public MagicWandEffect mwe;
    public MaskCutOutEffect mce;
    public TextureEffect te;
    public EraserContour ec;

    /**
     * Rectangle spanning the crop in pixels; null after reset until the refine step or
     * reinitForeground rebuilds it.
     */
    public GObject cropShape;
    /**
     * Built from Utils' default geometry in onSurfaceCreated; the place step gives it its size
     * through the model matrix.
     */
    public GObject generalShape;

    /**
     * Rectangles covering each layer in pixels, rebuilt whenever a layer's size changes.
     */
    public GObject imgShapeFG;
    public GObject imgShapeBG;

    /**
     * Crop mask size in pixels, given to the blur as its resolution; set when the refine step
     * sizes the mask.
     */
    private PointF maskRes = new PointF();
    /**
     * Directions for the two blur passes: vertical first, then horizontal.
     */
    public final static PointF DIR_V = new PointF(0, 1);
    public final static PointF DIR_H = new PointF(1, 0);
    /**
     * Copy of the handler's redraw mode taken once in onDrawFrame, so every pass in a frame sees
     * the same value.
     */
    private GraphicalHandler.RedrawMode redrawMode = GraphicalHandler.RedrawMode.NONE;

    /**
     * Makes the refine step render the magic wand into the crop mask instead of eraser strokes.
     */
    public boolean magicWand = false;
    /**
     * Set when either layer image changes; the next entry into the cut-out step rebuilds all layer
     * resources and then clears it.
     */
    public boolean reinitAll;
    /**
     * Captured from Utils at construction and used for the viewport and screen projection.
     */
    private int displayWidth;
    private int displayHeight;

    public ColorM.RGB clearColor = new ColorM.RGB();

    /**
     * Brush cursor shown in the refine and adjust steps; its position is in screen pixels,
     * starting at the screen centre.
     */
    public boolean drawPointer = false;
    public Position pointerPos = new Position();

    /**
     * Last constructed renderer, published for other classes; volatile so a reader on another
     * thread sees the assignment.
     */
    public static volatile Renderer instance;
    private GraphicalHandler handler;
    /**
     * True while the crop mask must be reallocated; the place step then also re-centres the
     * cut-out, and the refine step clears it after sizing the mask targets.
     */
    public boolean reinitCropMask = true;

    /**
     * Pan and zoom that fit the foreground or the background to the screen; computed in
     * initFgResources and initBgResources and null before them.
     */
    private PointF overviewTransFG;
    private PointF overviewTransMain;
    private float overviewScaleFG;
    private float overviewScaleMain;

    /**
     * Needs Utils' screen size, GraphicalHandler.instance and MainActivity.instance to exist
     * already; the background color resource is converted from 0–255 channels to the 0–1 floats
     * glClearColor takes, e.g. a channel of 51 becomes 0.2.
     */
    public Renderer() {
        displayWidth = Utils.screenWidth;
        displayHeight = Utils.screenHeight;
        pointerPos.t.set(displayWidth / 2.0f, displayHeight / 2.0f, 0);

        screenProjM = GLMatrix.orthoM(0, displayWidth, displayHeight, 0, -10000, 10000);
        handler = GraphicalHandler.instance;
        instance = this;
        int color = ContextCompat.getColor(MainActivity.instance, R.color.background);
        clearColor.r = Color.red(color) / 255.0f;
        clearColor.g = Color.green(color) / 255.0f;
        clearColor.b = Color.blue(color) / 255.0f;
    }

    /**
     * Only an image change on either layer matters here, and it just sets reinitAll; no GL work
     * happens in this callback, the rebuild waits for the cut-out step.
     */
    @Override
    public void onSettingChange(AppSettings appSettings, AppSettings.SettingName settingName) {
        switch (settingName) {
            case BG_IMG:
            case FG_IMG:
                reinitAll = true;
                break;
        }
    }

    /**
     * Runs whenever a GL context is created: enables premultiplied-alpha blending (result = src +
     * dst × (1 − src alpha)), the default that other passes restore after changing it, then loads
     * shaders before building effects and finally reloads the saved layers.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        ShaderManager.getInstance().loadShaders(MainActivity.instance);

        // Effects are initialised before being fetched and configured only after all of them are
        // assigned; the casts rely on each name mapping to the matching effect class.
        handler.initEffects();
        ne = (NoEffect) handler.effect(EName.NO_EFFECT);
        ee = (EraserEffect) handler.effect(EName.ERASER);
        ae = (AdjustEffect) handler.effect(EName.ADJUST);
        sse = (SelectStepEffect) handler.effect(EName.SELECT_STEP);
        be = (BlendingEffect) handler.effect(EName.BLEND);
        mwe = (MagicWandEffect) handler.effect(EName.MAGIC_WAND);
        mce = (MaskCutOutEffect) handler.effect(EName.CUT_OUT_MASK);
        te = (TextureEffect) handler.effect(EName.TEXTURE);
        ec = (EraserContour) handler.effect(EName.ERASER_CONTOUR);
        handler.configureEffects();

        // Needed by the place step, which scales it to the crop size.
        generalShape = new GObject(Utils.vertices, Utils.inds, Utils.texCoords);
        restoreLayers();
    }

    /**
     * Rebuilds layer textures from the persisted settings at start-up or after a context loss.
     * Image layers are decoded through Glide to fit PREVIEW_SIZE, and get() blocks the GL thread
     * until the bitmap is ready; a failed load sets that layer back to NONE in the settings. Color
     * layers parse the stored string as a color.
     */
    private void restoreLayers() {
        AppSettings settings = MainActivity.instance.appSettings;
        // Registered here, so setting changes are only observed once a surface has been created.
        settings.addOnSettingsChangeListener(this);
        // Makes the next cut-out entry rebuild FBOs and shapes for the restored sizes.
        reinitAll = true;

        if (settings.fgType != AppSettings.ImgType.NONE) {
            switch (settings.fgType) {
                case GALLERY:
                case UNSPLASH:
                    Uri uri;
                    // GALLERY stores a URI string, UNSPLASH a file path.
                    if (settings.fgType == AppSettings.ImgType.GALLERY)
                        uri = Uri.parse(settings.fgImg);
                    else
                        uri = Uri.fromFile(new File(settings.fgImg));

                    Size processedImgSize = Utils.getResizedImageSize(MainActivity.instance, uri, Utils.PREVIEW_SIZE);
                    // Cleared first so a failed load shows up as null below instead of reusing an
                    // older bitmap.
                    loadedImage = null;
                    try {
                        loadedImage = Glide.with(MainActivity.instance)
                                .asBitmap()
                                .load(uri)
                                .submit(processedImgSize.getWidth(), processedImgSize.getHeight())
                                .get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // On failure the layer becomes NONE with an empty path, and the break skips
                    // the texture upload.
                    if (loadedImage == null) {
                        settings.setLayerImg(ImageLayerName.FOREGROUND, AppSettings.ImgType.NONE, "");
                        break;
                    }
                    loadFgTex();
                    break;
                case COLOR:
                    // A COLOR layer has no texture; only the stored color string is parsed.
                    fgColor.set(Color.parseColor(settings.fgImg));
            }
        }

        // Same procedure for the background layer.
        if (settings.bgType != AppSettings.ImgType.NONE) {
            switch (settings.bgType) {
                case GALLERY:
                case UNSPLASH:
                    Uri uri;
                    if (settings.bgType == AppSettings.ImgType.GALLERY)
                        uri = Uri.parse(settings.bgImg);
                    else
                        uri = Uri.fromFile(new File(settings.bgImg));

                    Size processedImgSize = Utils.getResizedImageSize(MainActivity.instance, uri, Utils.PREVIEW_SIZE);
                    loadedImage = null;
                    try {
                        loadedImage = Glide.with(MainActivity.instance)
                                .asBitmap()
                                .load(uri)
                                .submit(processedImgSize.getWidth(), processedImgSize.getHeight())
                                .get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (loadedImage == null) {
                        settings.setLayerImg(ImageLayerName.BACKGROUND, AppSettings.ImgType.NONE, "");
                        break;
                    }
                    loadBgTex();
                    break;
                case COLOR:
                    bgColor.set(Color.parseColor(settings.bgImg));
            }
        }
    }

    /**
     * The viewport and screen projection use the display size read in the constructor; the model
     * matrix starts again from identity.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, displayWidth, displayHeight);
        screenProjM = GLMatrix.orthoM(0, displayWidth, displayHeight, 0, 0, 1);
        modelM = GLMatrix.identity();
    }

    /**
     * Queues a bitmap for upload on the next frame, since GL calls belong on the thread holding
     * the context, and resets the target layer's placement so the new image starts untransformed;
     * NONE counts as foreground.
     */
    public void loadTexture(Bitmap image, ImageLayerName layer) {
        loadedImage = image;
        layerToLoad = layer;
        needLoadImage = true;

        if (layer == ImageLayerName.FOREGROUND)
            flSettings.reset();
        else
            blSettings.reset();
    }

    /**
     * Pans the view: the offset is added to blSettings.pos, which fillModelMatrix turns into the
     * translation of the final screen draw.
     */
    public void translateImg(float x, float y) {
        blSettings.pos.t.x += x;
        blSettings.pos.t.y += y;
    }

    /**
     * Scales the current pan offset, e.g. (100, 50) times 2 gives (200, 100); paired with scaleImg
     * by the same factor, the on-screen image zooms about the screen origin.
     */
    public void scaleImgTranslation(float x) {
        blSettings.pos.t.x *= x;
        blSettings.pos.t.y *= x;
    }

    /**
     * Multiplies the view zoom that fillModelMatrix applies.
     */
    public void scaleImg(float x) {
        blSettings.pos.s *= x;
    }

    /**
     * Empties the renderer on a RESET frame: textures deleted and set to -1, off-screen targets
     * shrunk to 1×1, effects reset, shapes dropped, placement and colors back to defaults, and the
     * crop mask flagged for reallocation.
     */
    private void reset() {
        if (backgroundTex != -1)
            GLES20.glDeleteTextures(1, new int[] { backgroundTex }, 0);
        if (foregroundTex != -1)
            GLES20.glDeleteTextures(1, new int[] { foregroundTex }, 0);
        backgroundTex = -1;
        foregroundTex = -1;
        maskFBO.initFBO(1, 1);
        fgFBO.initFBO(1, 1);
        bgFBO.initFBO(1, 1);
        mrCropFBO.initFBO(1, 1);
        arCropFBO.initFBO(1, 1);
        cropFBO.initFBO(1, 1);
        cropMaskFBO.initFBO(1, 1);
        interCropMaskFBO.initFBO(1, 1);
        interCropMaskFBO1.initFBO(1, 1);
        tempFBO.initFBO(1, 1);
        tempFBO1.initFBO(1, 1);
        handler.resetEffects();
        // Shapes are nulled here and recreated by initLayers, loadFgTex, loadBgTex,
        // reinitForeground or the refine step.
        imgShapeBG = imgShapeFG = cropShape = null;
        flSettings.reset();
        blSettings.reset();
        bgColor.set(0, 0, 1);
        fgColor.set(0, 0, 1);
        reinitCropMask = true;
    }

    /**
     * With no textures, both layers default to PREVIEW_SIZE square. A missing layer copies the
     * other layer's size, so background and foreground match.
     */
    private void initLayers() {
        if (backgroundTex == -1 && foregroundTex == -1) {
            bImgW = fImgW = bImgH = fImgH = Utils.PREVIEW_SIZE;
            initFgResources();
            initBgResources();
            return;
        }
        if (backgroundTex == -1) {
            bImgW = fImgW;
            bImgH = fImgH;
        }
        if (foregroundTex == -1) {
            fImgW = bImgW;
            fImgH = bImgH;
        }
        // Rebuilding the foreground resets the eraser history and clears the crop and blur masks,
        // so mask edits made before a layer change are discarded.
        initBgResources();
        initFgResources();
    }

    /**
     * Builds everything sized by the background: shape, fit-to-screen view, projections, the blend
     * resolution, and mainFBO and bgFBO. It uses be, so it can only run after onSurfaceCreated.
     */
    private void initBgResources() {
        float[] verB = Utils.arrayFromRect(new RectF(0, 0, bImgW, bImgH));
        imgShapeBG = new GObject(verB, Utils.inds, Utils.texCoords);
        // calculate overview scale and translation that fit the image to the screen
        overviewScaleMain = Math.min( displayWidth / (float)bImgW, displayHeight / (float)bImgH);
        // The fit uses the tighter axis and then centres the image: a 2000×1000 image on a
        // 1080×1920 display gives min(0.54, 1.92) = 0.54, x = 540 − 1000 × 0.54 = 0 and y = 960 −
        // 500 × 0.54 = 690.
        overviewTransMain = new PointF(displayWidth/2.0f - (bImgW / 2.0f) * overviewScaleMain,
                displayHeight/2.0f - (bImgH / 2.0f) * overviewScaleMain);
        // The flipped variant is the one used for drawing into mainFBO and bgFBO.
        bgImgProjM = GLMatrix.orthoM(0, bImgW, bImgH, 0,  0, 1);
        bgImgProjMR = GLMatrix.orthoM(0, bImgW, 0, bImgH,  0, 1);
        be.bgRes.set(bImgW, bImgH);
        mainFBO.initFBO(bImgW, bImgH);
        bgFBO.initFBO(bImgW, bImgH);
    }

    /**
     * Builds the foreground-sized shape, view and targets, then wipes state tied to the old
     * foreground: eraser undo history, and the crop mask and both blur targets filled with opaque
     * black.
     */
    private void initFgResources() {
        float[] verF = Utils.arrayFromRect(new RectF(0, 0, fImgW, fImgH));
        imgShapeFG = new GObject(verF, Utils.inds, Utils.texCoords);
        // calculate overview scale and translation that fit the image to the screen
        overviewScaleFG = Math.min(displayWidth / (float) fImgW, displayHeight / (float) fImgH);
        // Same fit-and-centre arithmetic as the background view, on the foreground size.
        overviewTransFG = new PointF(displayWidth / 2.0f - (fImgW / 2.0f) * overviewScaleFG,
                displayHeight / 2.0f - (fImgH / 2.0f) * overviewScaleFG);
        fgImgProjM = GLMatrix.orthoM(0, fImgW, fImgH, 0,  0, 1);
        fgImgProjMR = GLMatrix.orthoM(0, fImgW, 0, fImgH,  0, 1);

        fgFBO.initFBO(fImgW, fImgH);
        maskFBO.initFBO(fImgW, fImgH);
        ee.clearUndoRedo();
        cropMaskFBO.drawColor(0, 0, 0, 1);
        tempFBO.drawColor(0, 0, 0, 1);
        tempFBO1.drawColor(0, 0, 0, 1);
    }

    /**
     * Uploads loadedImage, replacing any earlier foreground texture, and takes its size and shape;
     * FBOs and the view are rebuilt elsewhere, by initLayers. loadedImage must be non-null, as its
     * size is read here.
     */
    private void loadFgTex() {
        if (foregroundTex != -1)
            GLES20.glDeleteTextures(1, new int[] {foregroundTex}, 0);
        foregroundTex = Utils.loadTexture(loadedImage, false);
        fImgW = loadedImage.getWidth();
        fImgH = loadedImage.getHeight();
        float[] verF = Utils.arrayFromRect(new RectF(0, 0, fImgW, fImgH));
        imgShapeFG = new GObject(verF, Utils.inds, Utils.texCoords);
    }

    /**
     * Background counterpart of loadFgTex.
     */
    private void loadBgTex() {
        if (backgroundTex != -1)
            GLES20.glDeleteTextures(1, new int[] {backgroundTex}, 0);
        backgroundTex = Utils.loadTexture(loadedImage, false);
        bImgW = loadedImage.getWidth();
        bImgH = loadedImage.getHeight();
        float[] verB = Utils.arrayFromRect(new RectF(0, 0, bImgW, bImgH));
        imgShapeBG = new GObject(verB, Utils.inds, Utils.texCoords);
    }

    /**
     * Reloads the background under a new size limit (MAX_SIZE when saving, PREVIEW_SIZE when
     * restoring) and resizes mainFBO and bgFBO to match. A COLOR background takes the foreground's
     * size, or imgSize square without a foreground texture; any other type becomes 1×1.
     */
    private void reinitBackground(int imgSize) {
        AppSettings appSettings = AppSettings.instance;
        int bgW, bgH;
        switch (appSettings.bgType) {
            case GALLERY:
            case UNSPLASH:
                Uri uri;
                if (appSettings.bgType == AppSettings.ImgType.GALLERY)
                    uri = Uri.parse(appSettings.bgImg);
                else
                    uri = Uri.fromFile(new File(appSettings.bgImg));
                // A local bitmap, so the field of the same name is left untouched.
                Bitmap loadedImage = null;
                try {
                    Size processedImgSize = Utils.getResizedImageSize(MainActivity.instance, uri, imgSize);
                    loadedImage = Glide.with(MainActivity.instance)
                            .asBitmap()
                            .load(uri)
                            .submit(processedImgSize.getWidth(), processedImgSize.getHeight())
                            .get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed load keeps the texture and size already loaded.
                if (loadedImage == null) {
                    bgW = bImgW;
                    bgH = bImgH;
                    break;
                }
                // The old texture is deleted only once a new bitmap exists; a failed load keeps
                // it.
                GLES20.glDeleteTextures(1, new int[] { backgroundTex }, 0);
                backgroundTex = Utils.loadTexture(loadedImage, false);
                bgW = loadedImage.getWidth();
                bgH = loadedImage.getHeight();
                break;
            case COLOR:
                // This reads fImgW and fImgH, which is why saveToBitmap resizes the foreground
                // first when it is the only texture.
                if (foregroundTex == -1)
                    bgW = bgH = imgSize;
                else {
                    bgW = fImgW;
                    bgH = fImgH;
                }
                break;
            default:
                bgW = bgH = 1;
        }
        bImgW = bgW;
        bImgH = bgH;
        mainFBO.initFBO(bImgW, bImgH);
        bgFBO.initFBO(bImgW, bImgH);
    }

    /**
     * Reloads the foreground under a new size limit, re-cuts the crop from it and rebuilds every
     * crop-sized resource: blend and mask shapes, cropShape, maskImgProjM, arCropFBO and
     * mrCropFBO. When saving, the eraser crops with scaleCoef as its scale factor; otherwise with
     * 1.
     */
    private void reinitForeground(int imgSize, boolean saving) {
        AppSettings appSettings = AppSettings.instance;
        int fgW, fgH;
        switch (appSettings.fgType) {
            case GALLERY:
            case UNSPLASH:
                Uri uri;
                if (appSettings.fgType == AppSettings.ImgType.GALLERY)
                    uri = Uri.parse(appSettings.fgImg);
                else
                    uri = Uri.fromFile(new File(appSettings.fgImg));

                Bitmap loadedImage = null;
                try {
                    Size processedImgSize = Utils.getResizedImageSize(MainActivity.instance, uri, imgSize);
                    loadedImage = Glide.with(MainActivity.instance)
                            .asBitmap()
                            .load(uri)
                            .submit(processedImgSize.getWidth(), processedImgSize.getHeight())
                            .get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed load keeps the texture and size already loaded.
                if (loadedImage == null) {
                    fgW = fImgW;
                    fgH = fImgH;
                    break;
                }
                GLES20.glDeleteTextures(1, new int[] { foregroundTex }, 0);
                foregroundTex = Utils.loadTexture(loadedImage, false);
                fgW = loadedImage.getWidth();
                fgH = loadedImage.getHeight();
                break;
            case COLOR:
                if (backgroundTex == -1)
                    fgW = fgH = imgSize;
                else {
                    fgW = bImgW;
                    fgH = bImgH;
                }
                break;
            default:
                fgW = fgH = 1;
        }
        // Ratio of new to old width, taken before fImgW is overwritten: 1000 to 2000 gives 2. The
        // placed scale is divided by it at the end, so a crop that grows by the same ratio keeps
        // width × scale unchanged; going back 2000 to 1000 gives 0.5 and undoes it.
        float scaleCoef = (float) fgW / fImgW;
        fImgW = fgW;
        fImgH = fgH;
        // The custom factor is on only for this one cropArea call and switched off right after.
        ee.customScaleFactor = saving;
        ee.scaleFactor = saving ? scaleCoef : 1;
        ee.cropArea(cropFBO);
        ee.customScaleFactor = false;

        // Reinit crop shapes, mask shape and crop FBOs
        be.updateShape(cropFBO.fboW, cropFBO.fboH);
        ee.updateMaskShape(cropFBO.fboW, cropFBO.fboH);
        cropShape = new GObject(Utils.arrayFromRect(new RectF(0, 0, cropFBO.fboW,
                cropFBO.fboH)), Utils.inds, Utils.texCoords);
        maskImgProjM = GLMatrix.orthoM(0, cropFBO.fboW, 0, cropFBO.fboH, 0, 1);
        arCropFBO.initFBO(cropFBO.fboW, cropFBO.fboH);
        mrCropFBO.initFBO(cropFBO.fboW, cropFBO.fboH);
        // Keeps the cut-out's placed size on the background, as described for scaleCoef.
        flSettings.pos.s /= scaleCoef;
    }

    /**
     * Renders the final composite at full size, hands mainFBO's pixels to the handler as
     * imgToSave, then returns to preview size. The order matters: with no background texture the
     * foreground is resized first, as a color background copies the foreground's size; otherwise
     * the background goes first, as a color foreground copies the background's size.
     */
    private void saveToBitmap() {
        // The main thread is told before the full-size work starts, with the saving text as
        // payload.
        handler.sendMsgToMain(2, MainActivity.instance.getResources().getString(R.string.saving));
        if (backgroundTex == -1) {
            reinitForeground(Utils.MAX_SIZE, true);
            reinitBackground(Utils.MAX_SIZE);
        } else {
            reinitBackground(Utils.MAX_SIZE);
            reinitForeground(Utils.MAX_SIZE, true);
        }

        // One adjust-step pass at full size fills mainFBO, which is read back next.
        renderCropImageAdjustStep();

        handler.imgToSave = mainFBO.saveTextureToBitmap();
        handler.sendMsgToMain(1);
        if (backgroundTex == -1) {
            reinitForeground(Utils.PREVIEW_SIZE, false);
            reinitBackground(Utils.PREVIEW_SIZE);
        } else {
            reinitBackground(Utils.PREVIEW_SIZE);
            reinitForeground(Utils.PREVIEW_SIZE, false);
        }
    }

    /**
     * Applies a queued bitmap before drawing; any exception from the upload is caught, and the
     * pending image and flag are cleared either way, so the same bitmap is not retried every
     * frame.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        if (needLoadImage) {
            try {
                if (layerToLoad == ImageLayerName.BACKGROUND)
                    loadBgTex();
                else
                    loadFgTex();
            } catch (Exception ignore) {}
            loadedImage = null;
            needLoadImage = false;
        }
        // Fixed for the rest of the frame; every pass reads redrawMode rather than asking the
        // handler again.
        redrawMode = handler.redrawMode();
        render();
    }

    /**
     * Screen transform for the final draw: translate by the pan, then scale by the zoom, so an
     * image pixel p lands at t + s × p; with t = (0, 690) and s = 0.54, (100, 100) maps to (54,
     * 744).
     */
    private void fillModelMatrix() {
        modelM.setIdentity();
        modelM.translate(blSettings.pos.t.x, blSettings.pos.t.y, 0);
        modelM.scale(blSettings.pos.s, blSettings.pos.s, 1);
    }

    /**
     * Cut-out step: rebuilds the selection mask only on frames whose mode needs it, then on every
     * frame redraws fgFBO as the foreground texture, with fgColor also passed, drawn through that
     * mask.
     */
    private void updateSelectMask() {
        if (redrawMode == GraphicalHandler.RedrawMode.ALL || redrawMode == GraphicalHandler.RedrawMode.UPDATE_MASK
                || redrawMode == GraphicalHandler.RedrawMode.MOVE_FROM_SELECT) {
            if (mce.getMaskType() == MaskCutOutEffect.MaskType.NONE) {
                ee.maskUpdating = true;
                ee.projM = fgImgProjMR;
                // Any eraser edit of the selection invalidates the refine mask built from the
                // previous crop.
                reinitCropMask = true;
                maskFBO.render(ee);
            } else {
                maskFBO.render(mce);
            }
        }
        // Cleared before the composite so ee draws the image rather than mask strokes; this also
        // runs on frames where the mask was left as it was.
        ee.maskUpdating = false;
        ee.projM = fgImgProjMR;
        ee.strokeTex = foregroundTex;
        ee.color.set(fgColor.toRGB());
        ee.maskTex = maskFBO.fboTex;
        ee.modelM.setIdentity();
        fgFBO.render(ee);
    }

    /**
     * Place step: background into mainFBO, then the cropped cut-out on top, positioned by
     * flSettings with no mask applied.
     */
    private void renderCropImagePlaceStep() {
        modelM.setIdentity();
        // mainFBO gets the background texture, or is filled with the opaque background color when
        // there is none.
        if (backgroundTex != -1) {
            ne.oglShape = imgShapeBG;
            ne.modelM = modelM;
            ne.projM = bgImgProjMR;
            ne.texture = backgroundTex;
            mainFBO.render(ne);
        } else
            mainFBO.drawColor(bgColor.toRGB().r, bgColor.toRGB().g, bgColor.toRGB().b, 1.0f);

        modelM.setIdentity();
        modelM.translate(flSettings.pos.t.x, flSettings.pos.t.y, 0);
        modelM.rotate(flSettings.rz, 0, 0, 1);
        // generalShape gets its size only from this matrix: x scales by crop width × layer scale ×
        // flipH and y by the negated crop height, which also flips it vertically; a 400×300 crop
        // at scale 0.5 spans 200 by −150.
        modelM.scale(cropFBO.fboW * flSettings.pos.s * flSettings.flipH, - cropFBO.fboH * flSettings.pos.s * flSettings.flipV, 1);
        ne.oglShape = generalShape;
        ne.modelM = modelM;
        ne.projM = bgImgProjMR;
        ne.texture = cropFBO.fboTex;
        mainFBO.render(ne);
    }

    /**
     * Refine step: draws the background into mainFBO, updates the crop mask when the frame needs
     * it, blurs the mask in two passes into tempFBO1 and draws the crop through it on top. Soft
     * strokes blend straight into cropMaskFBO, partly opaque hard strokes build up in
     * interCropMaskFBO until a MERGE_INTER_MASK frame folds them in, and fully opaque strokes,
     * undo and redo draw into cropMaskFBO directly.
     */
    private void renderCropImageRefineStep() {
        modelM.setIdentity();
        if (backgroundTex != -1) {
            ne.oglShape = imgShapeBG;
            ne.modelM = modelM;
            ne.projM = bgImgProjMR;
            ne.texture = backgroundTex;
            mainFBO.render(ne);
        } else {
            mainFBO.drawColor(bgColor.toRGB().r, bgColor.toRGB().g, bgColor.toRGB().b, 1.0f);
        }

        if (redrawMode == GraphicalHandler.RedrawMode.ALL || redrawMode == GraphicalHandler.RedrawMode.UPDATE_MASK
                || redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK || ee.clear) {
            // Captured before drawing, since the blur source chosen below depends on it.
            EraserEffect.UpdateMode updateMode = ee.updateMode;
            if (magicWand) {
                // Magic wand
                cropMaskFBO.render(mwe);
            } else {
                // Eraser
                ee.layerScale = flSettings.pos.s;
                // Update mask with erase line
                ee.backupMask();
                // Soft strokes blend into the mask: in DRAW mode dst × (1 − src), so a 0.5 stroke
                // over 0.8 gives 0.4; otherwise src + dst × (1 − src), giving 0.9. The default
                // blend mode is restored right after.
                if (ee.curBrush.type == EraserEffect.BrushType.SOFT) {
                    if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                    else
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
                    ee.maskUpdating = true;
                    ee.projM = maskImgProjM;
                    cropMaskFBO.render(ee);
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else if (ee.brushSettings.opacity < 1.0f && updateMode != EraserEffect.UpdateMode.UNDO
                        && updateMode != EraserEffect.UpdateMode.REDO) {
                    // A partly opaque stroke is drawn on its own into interCropMaskFBO, apart from
                    // the committed mask.
                    ee.maskUpdating = true;
                    ee.projM = maskImgProjM;

                    interCropMaskFBO.render(new FBORenderer.RenderRoutine() {
                        @Override
                        public void render() {
                            ee.render();
                        }
                    });
                    // Additive blending for the copies below; in DRAW mode the stroke layer alone
                    // uses the darkening formula instead.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                    modelM.setIdentity();
                    // On merge, the pending stroke is applied to cropMaskFBO and interCropMaskFBO
                    // is cleared to opaque black for the next stroke.
                    if (redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK) {
                        if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                        ne.oglShape = cropShape;
                        ne.modelM = modelM;
                        ne.projM = maskImgProjM;
                        ne.texture = interCropMaskFBO.fboTex;
                        cropMaskFBO.render(ne);

                        interCropMaskFBO.render(new FBORenderer.RenderRoutine() {
                            @Override
                            public void render() {
                                GLES20.glClearColor(0, 0, 0, 1);
                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            }
                        });
                    } else {
                        // Without a merge, interCropMaskFBO1 is rebuilt each frame as the
                        // committed mask plus the pending stroke, so the stroke shows while
                        // cropMaskFBO stays unchanged.
                        ne.oglShape = cropShape;
                        ne.modelM = modelM;
                        ne.projM = maskImgProjM;
                        ne.texture = cropMaskFBO.fboTex;
                        interCropMaskFBO1.render(new FBORenderer.RenderRoutine() {
                            @Override
                            public void render() {
                                GLES20.glClearColor(0, 0, 0, 1);
                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                                ne.render();
                            }
                        });
                        if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                        ne.texture = interCropMaskFBO.fboTex;
                        interCropMaskFBO1.render(ne);
                    }
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else {
                    // Opaque hard strokes, undo and redo write straight into cropMaskFBO.
                    ee.maskUpdating = true;
                    ee.projM = maskImgProjM;
                    cropMaskFBO.render(ee);
                }
                ee.addToEraseLines();
            }

            // Blur main mask
            ne.oglShape = cropShape;
            ne.modelM.setIdentity();
            ne.projM = maskImgProjM;
            // The blur reads interCropMaskFBO1 only while a partly opaque stroke is pending, that
            // is when none of these conditions hold; otherwise it reads the committed cropMaskFBO.
            ne.texture = ((updateMode == EraserEffect.UpdateMode.REDO || updateMode == EraserEffect.UpdateMode.UNDO ||
                    ee.curBrush.type == EraserEffect.BrushType.SOFT ||
                    ee.brushSettings.opacity == 1.0f || redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK)
                    ? cropMaskFBO : interCropMaskFBO1).fboTex;
            // Two-pass blur: vertical into tempFBO, then horizontal from tempFBO into tempFBO1,
            // each target cleared to opaque black first; maskRes gives the blur the mask size.
            ne.blur = true;
            ne.res = maskRes;

            ne.dir = DIR_V;
            tempFBO.render(new FBORenderer.RenderRoutine() {
                @Override
                public void render() {
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    ne.render();
                }
            });

            ne.dir = DIR_H;
            ne.texture = tempFBO.fboTex;
            tempFBO1.render(new FBORenderer.RenderRoutine() {
                @Override
                public void render() {
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    ne.render();
                }
            });
            // Blur is switched off again because ne also serves the plain copies in later passes.
            ne.blur = false;
        }

        // Centres the crop on flSettings.pos.t and rotates it about that point: scale to crop × s,
        // shift back by half, rotate, move to t. A 400×200 crop at s = 0.5 spans 200×100 and
        // shifts by (−100, −50), so its middle sits at t; a flip of −1 mirrors it about that same
        // centre.
        modelM.setIdentity();
        modelM.translate(flSettings.pos.t.x, flSettings.pos.t.y, 0);
        modelM.rotate(flSettings.rz, 0, 0, 1);
        modelM.translate(- cropFBO.fboW * flSettings.pos.s / 2.0f * flSettings.flipH,
                - cropFBO.fboH *flSettings.pos.s / 2.0f * flSettings.flipV, 0);
        modelM.scale(flSettings.pos.s * flSettings.flipH,
                flSettings.pos.s * flSettings.flipV, 1);

        ee.maskUpdating = false;
        ee.projM = bgImgProjMR;
        ee.strokeTex = cropFBO.fboTex;
        // tempFBO1 holds the blurred mask; on frames that skip the mask update it is reused as is.
        ee.maskTex = tempFBO1.fboTex;
        ee.modelM = modelM;
        mainFBO.render(ee);
    }

    /**
     * Adjust and save step: optionally erases and merges a texture overlay, renders the adjusted
     * background into bgFBO and onto mainFBO, adjusts the crop into arCropFBO, blends both into
     * mrCropFBO, draws that through the refine mask into mainFBO and last applies the overlay.
     * saveToBitmap runs it at full size as well.
     */
    private void renderCropImageAdjustStep() {
        // A pending removal is applied once and its flag cleared.
        if (te.removeTexture) {
            te.removeTexture();
            te.removeTexture = false;
        }
        if (te.textureType != null) {
            te.initTexture();
            textureErasing();
            // ee's mask shape is swapped for the overlay's only for this draw and restored
            // afterwards, since the crop composite below needs the original.
            GObject maskShape = ee.maskShape;
            ee.maskShape = te.maskShape;
            modelM.setIdentity();
            ee.maskUpdating = false;
            ee.projM = te.projMR;
            ee.strokeTex = te.texture;
            // The overlay is drawn through its own blurred mask into maskMerge, which is cleared
            // to transparent first.
            ee.maskTex = te.tempFBO1.fboTex;
            ee.modelM = modelM;
            te.maskMerge.render(new FBORenderer.RenderRoutine() {
                @Override
                public void render() {
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    ee.render();
                }
            });
            ee.maskShape = maskShape;
        }
        // Render adjusted background to texture
        modelM.setIdentity();
        // ae gets the background texture, the background color and the background layer settings
        // as its adjustments.
        ae.oglShape = imgShapeBG;
        blSettings.copyTo(ae.settings);
        ae.projM = bgImgProjMR;
        ae.color.set(bgColor.toRGB());
        ae.texture = backgroundTex;
        bgFBO.render(new FBORenderer.RenderRoutine() {
            @Override
            public void render() {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                ae.render();
            }
        });
        // Straight-alpha blending for copying bgFBO into mainFBO: result = src × a + dst × (1 −
        // a); the default premultiplied mode comes back after.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        ne.oglShape = imgShapeBG;
        ne.modelM = modelM;
        ne.projM = bgImgProjMR;
        ne.texture = bgFBO.fboTex;
        // mainFBO is cleared to transparent before the copy, so nothing from the previous frame
        // remains.
        mainFBO.render(new FBORenderer.RenderRoutine() {
            @Override
            public void render() {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                ne.render();
            }
        });

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        ae.oglShape = cropShape;
        flSettings.copyTo(ae.settings);
        ae.projM = maskImgProjM;
        ae.texture = cropFBO.fboTex;
        arCropFBO.render(new FBORenderer.RenderRoutine() {
            @Override
            public void render() {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                ae.render();
            }
        });
        // Blending is off while be renders, so mrCropFBO takes its output unmixed; be gets the
        // adjusted background and the adjusted crop as textures.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Same centring transform as in the refine step.
        modelM.setIdentity();
        modelM.translate(flSettings.pos.t.x, flSettings.pos.t.y, 0);
        modelM.rotate(flSettings.rz, 0, 0, 1);
        modelM.translate(- cropFBO.fboW * flSettings.pos.s / 2.0f * flSettings.flipH,
                - cropFBO.fboH *flSettings.pos.s / 2.0f * flSettings.flipV, 0);
        modelM.scale(flSettings.pos.s * flSettings.flipH,
                flSettings.pos.s * flSettings.flipV, 1);
        be.bgTex = bgFBO.fboTex;
        be.fgTex = arCropFBO.fboTex;
        be.projM = maskImgProjM;
        be.modelM = modelM;
        mrCropFBO.render(new FBORenderer.RenderRoutine() {
            @Override
            public void render() {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                be.render();
            }
        });
        GLES20.glEnable(GLES20.GL_BLEND);

        // Rebuilt with the same values for the final ee pass.
        modelM.setIdentity();
        modelM.translate(flSettings.pos.t.x, flSettings.pos.t.y, 0);
        modelM.rotate(flSettings.rz, 0, 0, 1);
        modelM.translate(- cropFBO.fboW * flSettings.pos.s / 2.0f * flSettings.flipH,
                - cropFBO.fboH *flSettings.pos.s / 2.0f * flSettings.flipV, 0);
        modelM.scale(flSettings.pos.s * flSettings.flipH,
                flSettings.pos.s * flSettings.flipV, 1);
        ee.maskUpdating = false;
        ee.projM = bgImgProjMR;
        ee.strokeTex = mrCropFBO.fboTex;
        // The same blurred mask the refine step left in tempFBO1.
        ee.maskTex = tempFBO1.fboTex;
        ee.modelM = modelM;
        mainFBO.render(ee);
        // The overlay is applied to the finished composite and written back into mainFBO.
        if (te.textureType != null) {
            te.bgRes = be.bgRes;
            te.bgTex = mainFBO.fboTex;
            te.render();
            te.renderResToFBO(mainFBO);
        }
    }

    /**
     * Overlay counterpart of the refine mask update: the same three brush paths, but on te.mask
     * with the overlay projection, ending with a blur into te.tempFBO1. It shares
     * interCropMaskFBO, interCropMaskFBO1 and tempFBO with the refine step.
     */
    private void textureErasing() {
        if (redrawMode == GraphicalHandler.RedrawMode.ALL || redrawMode == GraphicalHandler.RedrawMode.UPDATE_MASK
                || redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK || ee.clear) {
            EraserEffect.UpdateMode updateMode = ee.updateMode;
            // Brush scale is the overlay scale per pixel of the longer mask side: s = 400 on an
            // 800×600 mask gives 0.5.
            if (te.mask.fboW > te.mask.fboH)
                ee.layerScale = te.pos.s / te.mask.fboW;
            else
                ee.layerScale = te.pos.s / te.mask.fboH;

            if (ee.curBrush.type == EraserEffect.BrushType.SOFT) {
                if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                else
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
                ee.maskUpdating = true;
                ee.projM = te.projMR;
                te.mask.render(ee);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else if (ee.brushSettings.opacity < 1.0f && updateMode != EraserEffect.UpdateMode.UNDO
                    && updateMode != EraserEffect.UpdateMode.REDO) {
                ee.maskUpdating = true;
                ee.projM = te.projMR;

                interCropMaskFBO.render(new FBORenderer.RenderRoutine() {
                    @Override
                    public void render() {
                        ee.render();
                    }
                });
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                modelM.setIdentity();
                if (redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK) {
                    if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                    ne.oglShape = te.maskShape;
                    ne.modelM = modelM;
                    ne.projM = te.projMR;
                    ne.texture = interCropMaskFBO.fboTex;
                    te.mask.render(ne);

                    interCropMaskFBO.render(new FBORenderer.RenderRoutine() {
                        @Override
                        public void render() {
                            GLES20.glClearColor(0, 0, 0, 1);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        }
                    });
                } else {
                    ne.oglShape = te.maskShape;
                    ne.modelM = modelM;
                    ne.projM = te.projMR;
                    ne.texture = te.mask.fboTex;
                    interCropMaskFBO1.render(new FBORenderer.RenderRoutine() {
                        @Override
                        public void render() {
                            GLES20.glClearColor(0, 0, 0, 1);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            ne.render();
                        }
                    });
                    if (ee.brushMode == EraserEffect.BrushMode.DRAW)
                        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                    ne.texture = interCropMaskFBO.fboTex;
                    interCropMaskFBO1.render(ne);
                }
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                ee.maskUpdating = true;
                ee.projM = te.projMR;
                te.mask.render(ee);
            }
            ee.addToEraseLines();

            // Blur main mask
            ne.oglShape = te.maskShape;
            ne.modelM.setIdentity();
            ne.projM = te.projMR;
            ne.texture = ((updateMode == EraserEffect.UpdateMode.REDO || updateMode == EraserEffect.UpdateMode.UNDO ||
                    ee.curBrush.type == EraserEffect.BrushType.SOFT ||
                    ee.brushSettings.opacity == 1.0f || redrawMode == GraphicalHandler.RedrawMode.MERGE_INTER_MASK)
                    ? te.mask : interCropMaskFBO1).fboTex;
            ne.blur = true;
            // The blur resolution here is a new PointF holding the overlay mask size.
            ne.res = new PointF(te.mask.fboW, te.mask.fboH);

            ne.dir = DIR_V;
            tempFBO.render(new FBORenderer.RenderRoutine() {
                @Override
                public void render() {
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    ne.render();
                }
            });

            ne.dir = DIR_H;
            ne.texture = tempFBO.fboTex;
            te.tempFBO1.render(new FBORenderer.RenderRoutine() {
                @Override
                public void render() {
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    ne.render();
                }
            });
            ne.blur = false;
        }
    }

    /**
     * Draws the brush cursor in screen pixels at pointerPos with the eraser itself; pointerMode is
     * set only around the draw so the next mask or composite pass through ee is unaffected.
     */
    private void drawPointer() {
        pointerPos.s = ee.brushSettings.size;
        ee.pointerMode = true;
        ee.projM = screenProjM;
        ee.scaledSize = ee.brushSettings.size;
        ee.drawPoint(new PointF(pointerPos.t.x, pointerPos.t.y));
        ee.pointerMode = false;
    }

    /**
     * Picks the pipeline for the current step; with no step yet it plays the start-up animation.
     * Each step handles its transition and edit modes first, updates its off-screen targets, then
     * clears the screen to the background color and draws the result through fillModelMatrix's pan
     * and zoom.
     */
    private void render() {
        if (StepControl.instance.curStep == null) {
            GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (!sse.startUp) sse.startUpAnim();
            sse.foregroundTex = foregroundTex;
            sse.backgroundTex = backgroundTex;
            sse.render();
        } else {
            switch (StepControl.instance.curStep) {
                case SELECT:
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // RESET empties everything; REMOVE_TEXTURE deletes only the layer sse
                    // currently targets.
                    switch (redrawMode) {
                        case RESET:
                            reset();
                            break;
                        case REMOVE_TEXTURE:
                            if (sse.layer == ImageLayerName.BACKGROUND) {
                                if (backgroundTex != -1) {
                                    GLES20.glDeleteTextures(1, new int[] { backgroundTex }, 0);
                                    backgroundTex = -1;
                                }
                            } else if (foregroundTex != -1) {
                                GLES20.glDeleteTextures(1, new int[] { foregroundTex }, 0);
                                foregroundTex = -1;
                            }
                            break;
                    }
                    // A layer switched to a plain color loses its texture here, so later steps
                    // take the color path.
                    if (backgroundTex != -1 && AppSettings.instance.bgType == AppSettings.ImgType.COLOR) {
                        GLES20.glDeleteTextures(1, new int[] { backgroundTex }, 0);
                        backgroundTex = -1;
                    }
                    if (foregroundTex != -1 && AppSettings.instance.fgType == AppSettings.ImgType.COLOR) {
                        GLES20.glDeleteTextures(1, new int[] { foregroundTex }, 0);
                        foregroundTex = -1;
                    }

                    sse.foregroundTex = foregroundTex;
                    sse.backgroundTex = backgroundTex;
                    sse.render();
                    break;
                case CUT_OUT:
                    switch (redrawMode) {
                        // Entering from select: rebuild the layers if an image changed, fit the
                        // foreground to the screen and choose the circle brush with the SELECT
                        // mask shader; the eraser's mask shape and state are reset only along with
                        // a rebuild.
                        case MOVE_FROM_SELECT:
                            if (reinitAll) {
                                // Reinit layer resources
                                reinitCropMask = true;
                                initLayers();
                            }
                            blSettings.pos.t.set(overviewTransFG.x, overviewTransFG.y, 0);
                            blSettings.pos.s = overviewScaleFG;
                            // Set circle erase brush
                            ee.setBrush(EraserEffect.BrushType.CIRCLE);
                            ee.maskShader = ShaderManager.getInstance().shader(ShaderManager.SELECT);

                            if (reinitAll) {
                                ee.updateMaskShape(fImgW, fImgH);
                                ee.reset();
                            }
                            reinitAll = false;
                            break;
                        case UPDATE_MASK:
                            // Strokes come from the handler; updateMode becomes NEW only when
                            // there are any, otherwise the previous mode stays.
                            ee.eraseLine = handler.getCurEraseLines();
                            if (!ee.eraseLine.isEmpty())
                                ee.updateMode = EraserEffect.UpdateMode.NEW;
                            // Clearing wipes the eraser history and the crop and blur masks and
                            // forces the refine mask to be reallocated.
                            if (ee.clear) {
                                reinitCropMask = true;
                                ee.clearUndoRedo();
                                cropMaskFBO.drawColor(0, 0, 0, 1);
                                tempFBO.drawColor(0, 0, 0, 1);
                                tempFBO1.drawColor(0, 0, 0, 1);
                            }
                            break;
                        // Back from place: same view and brush as when coming from select, without
                        // rebuilding layers.
                        case MOVE_FROM_PLACE:
                            blSettings.pos.t.set(overviewTransFG.x, overviewTransFG.y, 0);
                            blSettings.pos.s = overviewScaleFG;
                            // Set circle erase brush
                            ee.setBrush(EraserEffect.BrushType.CIRCLE);
                            ee.maskShader = ShaderManager.getInstance().shader(ShaderManager.SELECT);
                            ee.updateMaskShape(fImgW, fImgH);
                            break;
                    }
                    // Render masked image
                    updateSelectMask();
                    // The display viewport is set again before drawing to the screen, after the
                    // off-screen passes.
                    GLES20.glViewport(0, 0, displayWidth, displayHeight);
                    // Draw default background
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    fillModelMatrix();
                    ne.oglShape = imgShapeFG;
                    ne.modelM = modelM;
                    ne.projM = screenProjM;
                    ne.texture = fgFBO.fboTex;
                    ne.render();
                    break;
                case PLACE:
                    switch (redrawMode) {
                        // Entering from cut-out: the eraser cuts the selected area into cropFBO at
                        // scale 1 and the view fits the background. While the mask is due for
                        // reallocation, the cut-out starts at half scale centred on the
                        // background, e.g. at (500, 400) on 1000×800.
                        case MOVE_FROM_CUT_OUT:
                            ee.scaleFactor = 1;
                            ee.cropArea(cropFBO);
                            blSettings.pos.t.set(overviewTransMain.x, overviewTransMain.y, 0);
                            blSettings.pos.s = overviewScaleMain;
                            if (reinitCropMask) {
                                flSettings.pos.s = 0.5f;
                                flSettings.pos.t.x = bImgW / 2.0f;
                                flSettings.pos.t.y = bImgH / 2.0f;
                            }
                            break;
                        // Back from refine keeps the placement and only refits the view.
                        case MOVE_FROM_REFINE:
                            blSettings.pos.t.set(overviewTransMain.x, overviewTransMain.y, 0);
                            blSettings.pos.s = overviewScaleMain;
                            break;
                    }
                    renderCropImagePlaceStep();
                    GLES20.glViewport(0, 0, displayWidth, displayHeight);
                    // Draw default background
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    fillModelMatrix();
                    ne.oglShape = imgShapeBG;
                    ne.modelM = modelM;
                    ne.projM = screenProjM;
                    ne.texture = mainFBO.fboTex;
                    ne.render();
                    break;
                case REFINE:
                    switch (redrawMode) {
                        // Entering from place: the mask shader becomes ALPHA_MASK. After a new
                        // crop, every mask target is sized to the crop and the masks are filled
                        // with opaque black, then reinitCropMask is cleared so later visits keep
                        // the mask; otherwise only the eraser's mask shape is refreshed.
                        case MOVE_FROM_PLACE:
                            ee.maskShader = ShaderManager.getInstance().shader(ShaderManager.ALPHA_MASK);
                            if (reinitCropMask) {
                                int maskW = cropFBO.fboW;
                                int maskH = cropFBO.fboH;
                                arCropFBO.initFBO(maskW, maskH);
                                mrCropFBO.initFBO(maskW, maskH);
                                tempFBO.initFBO(maskW, maskH);
                                tempFBO1.initFBO(maskW, maskH);
                                ee.updateMaskShape(maskW, maskH);
                                cropShape = new GObject(Utils.arrayFromRect(new RectF(0, 0, maskW, maskH)), Utils.inds, Utils.texCoords);
                                cropMaskFBO.initFBO(maskW, maskH);
                                interCropMaskFBO.initFBO(maskW, maskH);
                                interCropMaskFBO1.initFBO(maskW, maskH);
                                cropMaskFBO.drawColor(0, 0, 0, 1);
                                tempFBO1.drawColor(0, 0, 0, 1);
                                maskImgProjM = GLMatrix.orthoM(0, maskW, 0, maskH, 0, 1);
                                maskRes.set(maskW, maskH);
                                reinitCropMask = false;
                                break;
                            } else {
                                ee.updateMaskShape(cropFBO.fboW, cropFBO.fboH);
                            }
                            break;
                        // mwe is prepared with the crop and the mask target, into which the refine
                        // pass then renders it.
                        case MAGIC_WAND:
                            mwe.init(cropFBO, cropMaskFBO);
                            break;
                        case UPDATE_MASK:
                        case MERGE_INTER_MASK:
                            ee.eraseLine = handler.getCurEraseLines();
                            if (!ee.eraseLine.isEmpty())
                                ee.updateMode = EraserEffect.UpdateMode.NEW;
                            break;
                        // A new opacity reallocates the blur and stroke targets at the crop size.
                        case NEW_ERASER_OPACITY:
                            int maskW = cropFBO.fboW;
                            int maskH = cropFBO.fboH;
                            tempFBO.initFBO(maskW, maskH);
                            interCropMaskFBO.initFBO(maskW, maskH);
                            interCropMaskFBO1.initFBO(maskW, maskH);
                            break;
                    }
                    // A brush preview update leaves mainFBO as it was and only redraws the screen.
                    if (redrawMode != GraphicalHandler.RedrawMode.UPDATE_BRUSH_PREVIEW)
                        renderCropImageRefineStep();

                    GLES20.glViewport(0, 0, displayWidth, displayHeight);
                    // Draw default background
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    fillModelMatrix();
                    ne.oglShape = imgShapeBG;
                    ne.modelM = modelM;
                    ne.projM = screenProjM;
                    ne.texture = mainFBO.fboTex;
                    ne.render();

                    // The eraser contour is drawn at the latest touch only on mask-update frames.
                    if (redrawMode == GraphicalHandler.RedrawMode.UPDATE_MASK) {
                        ec.touch = handler.getTouch();
                        ec.render();
                    }

                    if (drawPointer)
                        drawPointer();
                    break;
                // ADJUST and SAVE share one pipeline; a SAVE frame first renders and reads back
                // the full-size result, then draws the preview-size frame as usual.
                case ADJUST:
                case SAVE:
                    switch (redrawMode) {
                        case UPDATE_MASK:
                        case MERGE_INTER_MASK:
                            ee.eraseLine = handler.getCurEraseLines();
                            if (!ee.eraseLine.isEmpty())
                                ee.updateMode = EraserEffect.UpdateMode.NEW;
                            break;
                        // Entering from refine: be's shape is sized to the crop and the view fits
                        // the background.
                        case MOVE_FROM_REFINE:
                            be.updateShape(cropFBO.fboW, cropFBO.fboH);
                            blSettings.pos.t.set(overviewTransMain.x, overviewTransMain.y, 0);
                            blSettings.pos.s = overviewScaleMain;
                            break;
                        case SAVE:
                            saveToBitmap();
                            break;
                    }
                    renderCropImageAdjustStep();

                    GLES20.glViewport(0, 0, displayWidth, displayHeight);
                    // Draw default background
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    fillModelMatrix();
                    ne.oglShape = imgShapeBG;
                    ne.modelM = modelM;
                    ne.projM = screenProjM;
                    ne.texture = mainFBO.fboTex;
                    ne.render();

                    if (drawPointer)
                        drawPointer();
                    break;
                default:
                    GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
    }

    /**
     * Refits the background to the screen and requests a full redraw; overviewTransMain is null
     * until initBgResources has run.
     */
    public void centerImage() {
        blSettings.pos.t.set(overviewTransMain.x, overviewTransMain.y, 0);
        blSettings.pos.s = overviewScaleMain;
        handler.redraw(GraphicalHandler.RedrawMode.ALL);
    }
}
