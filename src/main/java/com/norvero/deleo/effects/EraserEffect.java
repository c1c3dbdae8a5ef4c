/*
 * Paints brush strokes into mask framebuffers, keeps a per-step undo and redo history of them, and
 * draws images through a mask. eraseLine collects the current frame's points. render() with
 * maskUpdating draws them, or after undo or redo rebuilds the mask from the history.
 * addToEraseLines() then stores them as strokes and starts an empty eraseLine. backupMask() must
 * see the first points while they are still in eraseLine and not yet drawn, because it saves the
 * crop mask as the base that every replay starts from. Both history lists are guarded by
 * synchronizing on lines.
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.norvero.deleo.FBORenderer;
import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.Utils;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.ColorM;
import com.norvero.deleo.data.GLMatrix;
import com.norvero.deleo.data.GObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits masks (white erased, black kept) with brush strokes and draws images through them. With
 * maskUpdating, render() writes eraseLine into the bound mask; otherwise it draws strokeTex (or
 * color where strokeTex is -1) on maskShape through maskTex with maskShader.
 */
public class EraserEffect extends Effect {
    /**
     * SOFT sets uSoft to 1 in drawSegment. The renderer, not drawLine, sets the blending for SOFT
     * strokes drawn live.
     */
    public enum BrushType {CIRCLE, SOFT}

    /** DRAW brings erased parts back; ERASE erases. */
    public enum BrushMode {ERASE, DRAW}

    /**
     * NEW draws the pending points. UNDO and REDO are set by move() and make the next mask render
     * replay the history instead. Within this class only reset() sets the mode back to NEW, and
     * addToEraseLines() records nothing until it does.
     */
    public enum UpdateMode {NEW, UNDO, REDO}

    public static class Brush {
        public final BrushType type;

        Brush(BrushType type) {
            this.type = type;
        }
    }

    /** Size is the brush's diameter in screen pixels. */
    public static class BrushSettings {
        public volatile float size = 60;
        public volatile float opacity = 1;
    }

    /** Points of one stroke in the edited mask's pixels; start marks the stroke's first points. */
    public static class EraseLine extends ArrayList<PointF> {
        /**
         * When start is false, index 0 repeats the previous frame's last point and is used only to
         * join the segments. render() therefore draws from index 1, and addToEraseLines() skips
         * it.
         */
        public boolean start;
    }

    /** A finished or growing stroke, as it is replayed by undo and redo. */
    private static class Stroke {
        final List<PointF> points = new ArrayList<>();
        final BrushType type;
        final BrushMode mode;
        final float opacity;
        /**
         * Diameter in mask pixels: the scaledSize in force when the stroke began, so a replay
         * draws it at its original width whatever the zoom is now.
         */
        final float size;

        Stroke(BrushType type, BrushMode mode, float opacity, float size) {
            this.type = type;
            this.mode = mode;
            this.opacity = opacity;
            this.size = size;
        }
    }

    public final BrushSettings brushSettings = new BrushSettings();
    public volatile Brush curBrush = new Brush(BrushType.CIRCLE);
    public volatile BrushMode brushMode = BrushMode.ERASE;
    public volatile UpdateMode updateMode = UpdateMode.NEW;
    public EraseLine eraseLine = new EraseLine();
    /** Restarts the bound mask with nothing erased on the next mask update. */
    public volatile boolean clear;
    /**
     * Chooses render()'s job: true writes strokes into the bound mask, false draws strokeTex or
     * color through maskTex.
     */
    public boolean maskUpdating;

    public int strokeTex = -1;
    public final ColorM.RGB color = new ColorM.RGB();
    public int maskTex = -1;
    public int maskShader;
    public GObject maskShape;

    /** Pixels of the bound layer per mask pixel, beside the view's scale (1 in CUT_OUT). */
    public float layerScale = 1;
    public float scaleFactor = 1;
    public boolean customScaleFactor;
    public boolean pointerMode;
    /** Brush diameter in the pixels of the target drawn into. */
    public float scaledSize;

    /**
     * Strokes now in the mask, oldest first. redoLines holds undone strokes, with the most
     * recently undone last.
     */
    private final List<Stroke> lines = new ArrayList<>();
    private final List<Stroke> redoLines = new ArrayList<>();
    /** The step whose mask the history belongs to. */
    private StepControl.Step historyStep;
    /**
     * Copy of the crop mask taken before the history's first stroke. It is meaningful only while
     * hasBase is true.
     */
    private final FBORenderer baseMask = new FBORenderer();
    private boolean hasBase;
    private final int alphaMaskProgram = ShaderManager.getInstance().shader(ShaderManager.ALPHA_MASK);

    public EraserEffect() {
        super(ShaderManager.BRUSH);
        maskShader = ShaderManager.getInstance().shader(ShaderManager.SELECT);
    }

    public void setBrush(BrushType type) {
        curBrush = new Brush(type);
    }

    public void updateMaskShape(int w, int h) {
        maskShape = new GObject(Utils.arrayFromRect(new RectF(0, 0, w, h)), Utils.inds, Utils.texCoords);
    }

    @Override
    public void render() {
        if (!maskUpdating) {
            drawMasked(maskShape, maskShader, projM, modelM, strokeTex, color, maskTex);
            return;
        }
        // Starts the mask over as black (nothing erased) and drops the history, since its strokes
        // and base no longer describe the mask. Pending points are not drawn this frame.
        if (clear) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            clearUndoRedo();
            clear = false;
            return;
        }
        StepControl.Step step = StepControl.instance.curStep;
        // Replays only for the step that owns the history. In any other step the pending points
        // are drawn as usual.
        if (updateMode != UpdateMode.NEW && step == historyStep) {
            replay();
            return;
        }
        boolean cutOut = step == StepControl.Step.CUT_OUT;
        // Editing the cut-out restarts the refine mask, and with it its history.
        if (cutOut && !eraseLine.isEmpty())
            clearUndoRedo();
        // Converts the screen diameter to mask pixels. In CUT_OUT, size 60 at view scale 0.5 gives
        // 120. Elsewhere, size 60 at scale 0.5 with layerScale 2 gives 60.
        scaledSize = brushSettings.size / (Renderer.instance.blSettings.pos.s * (cutOut ? 1 : layerScale));
        // The renderer sets the blending of soft strokes and of partial-opacity ones, which go
        // through its intermediate mask; the others set their own.
        boolean ownBlend = cutOut || (curBrush.type == BrushType.CIRCLE && brushSettings.opacity >= 1);
        // A stroke's first frame draws from index 0 so its first point gets a dab. Later frames
        // start at 1 because point 0 was drawn the frame before.
        drawLine(eraseLine, eraseLine.start ? 0 : 1, curBrush.type, brushMode, brushSettings.opacity, scaledSize,
                ownBlend);
    }

    /** The renderer's default premultiplied blending. */
    private static void defaultBlend() {
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Draws the points from index from on, each joined to the one before it. */
    private void drawLine(List<PointF> points, int from, BrushType type, BrushMode mode, float opacity, float size,
                          boolean ownBlend) {
        // ERASE adds white: with c 1 the result is 1, and with c 0.5 it is 0.5 + dst * 0.5. DRAW
        // keeps only dst * (1 - c), so c 1 gives 0, which is kept.
        if (ownBlend)
            GLES20.glBlendFunc(mode == BrushMode.DRAW ? GLES20.GL_ZERO : GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        // A single point ignores from and draws a zero-length segment, a round dab. For i 0 the
        // previous index clamps to 0, joining the point to itself.
        for (int i = points.size() > 1 ? from : 0; i < points.size(); i++)
            drawSegment(program, projM, points.get(Math.max(0, i - 1)), points.get(i), size / 2,
                    type == BrushType.SOFT, 0, opacity);
        if (ownBlend)
            defaultBlend();
    }

    /**
     * Draws, with a BRUSH program, the segment from a to b with round ends of the given radius,
     * hard or soft, as a ring of width ring when ring > 0, in white of value c (premultiplied).
     */
    static void drawSegment(int program, GLMatrix projM, PointF a, PointF b, float radius, boolean soft,
                            float ring, float c) {
        // The unit quad is centred on the midpoint, turned along a to b, and stretched to the
        // length plus both caps by the diameter. Example: a (0,0), b (30,40), radius 10 give len
        // 50, a 70 by 20 quad at (15,20) turned about 53.13 degrees.
        float len = (float) Math.hypot(b.x - a.x, b.y - a.y);
        GLMatrix m = GLMatrix.identity();
        m.translate((a.x + b.x) / 2, (a.y + b.y) / 2, 0);
        m.rotate((float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)), 0, 0, 1);
        m.scale(len + 2 * radius, 2 * radius, 1);
        GLES20.glUseProgram(program);
        uniform(program, "uLen", len);
        uniform(program, "uRadius", radius);
        uniform(program, "uSoft", soft ? 1 : 0);
        uniform(program, "uRing", ring);
        // All four channels equal c, i.e. white of value c premultiplied by alpha c.
        uniform(program, "uColor", c, c, c, c);
        UNIT_QUAD.draw(program, projM, m);
    }

    /**
     * Binds tex, or rgb when tex is -1, through textureOrColor, and puts mask on texture unit 1
     * for the shader to read.
     */
    private void drawMasked(GObject shape, int shader, GLMatrix proj, GLMatrix model, int tex, ColorM.RGB rgb,
                            int mask) {
        GLES20.glUseProgram(shader);
        textureOrColor(shader, tex, rgb);
        bindTexture(shader, "uMask", 1, mask);
        shape.draw(shader, proj, model);
    }

    /** The brush at p, of scaledSize: the pointer's preview with pointerMode, else a mask dab. */
    public void drawPoint(PointF p) {
        drawSegment(program, projM, p, p, scaledSize / 2, curBrush.type == BrushType.SOFT, 0,
                pointerMode ? 0.5f : brushSettings.opacity);
    }

    /** Redraws the bound mask from its state before the first stroke, then every stroke not undone. */
    private void replay() {
        // Black first, so without a base the rebuilt mask starts with nothing erased.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (hasBase) {
            // Replacing blend, so the base overwrites the black instead of mixing with it.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            copy(baseMask.fboTex);
        }
        synchronized (lines) {
            for (Stroke s : lines)
                drawLine(s.points, 0, s.type, s.mode, s.opacity, s.size, true);
        }
        defaultBlend();
    }

    /** Keeps the refine mask as it is before the first stroke of its history, for undo. */
    public void backupMask() {
        synchronized (lines) {
            // A step change first drops the old history. The base is then taken only at the start
            // of a new history: an existing history already has one, an empty eraseLine has
            // nothing to protect, and during UNDO or REDO the stored base is still in use.
            keepHistoryFor(StepControl.instance.curStep);
            if (!lines.isEmpty() || eraseLine.isEmpty() || updateMode != UpdateMode.NEW)
                return;
        }
        FBORenderer mask = Renderer.instance.cropMaskFBO;
        // Matching the crop mask's size lets the copy map pixel for pixel.
        if (baseMask.fboW != mask.fboW || baseMask.fboH != mask.fboH)
            baseMask.initFBO(mask.fboW, mask.fboH);
        baseMask.render(() -> copy(mask.fboTex));
        hasBase = true;
    }

    /** Records the points drawn this frame in the history; a new stroke drops what was undone. */
    public void addToEraseLines() {
        if (eraseLine.isEmpty() || updateMode != UpdateMode.NEW)
            return;
        synchronized (lines) {
            keepHistoryFor(StepControl.instance.curStep);
            // A new Stroke opens on a stroke's first points, or when the history is empty (as
            // after a step change cleared it mid-stroke). Opening one discards everything that
            // could be redone.
            if (eraseLine.start || lines.isEmpty()) {
                lines.add(new Stroke(curBrush.type, brushMode, brushSettings.opacity, scaledSize));
                redoLines.clear();
            }
            // Example: frame 1 (start) holds [A,B] and frame 2 holds [B,C], so the stroke becomes
            // [A,B,C].
            lines.get(lines.size() - 1).points.addAll(eraseLine.start ? eraseLine : eraseLine.subList(1, eraseLine.size()));
        }
        eraseLine = new EraseLine();
    }

    /** Takes the last stroke of this step's mask back; false when there is none. */
    public boolean undo() {
        return move(lines, redoLines, UpdateMode.UNDO);
    }

    /** Draws the last undone stroke again; false when there is none. */
    public boolean redo() {
        return move(redoLines, lines, UpdateMode.REDO);
    }

    /** A history recorded in another step, on another mask, is dropped. */
    private void keepHistoryFor(StepControl.Step step) {
        if (step != historyStep)
            clearUndoRedo();
        historyStep = step;
    }

    private boolean move(List<Stroke> from, List<Stroke> to, UpdateMode mode) {
        synchronized (lines) {
            // Refuses when the history was recorded in another step, so undo and redo never act on
            // a mask the strokes were not drawn on.
            if (from.isEmpty() || StepControl.instance.curStep != historyStep)
                return false;
            to.add(from.remove(from.size() - 1));
        }
        // The mode change plus a full redraw make the next mask render replay the history.
        updateMode = mode;
        GraphicalHandler.instance.redraw(GraphicalHandler.RedrawMode.ALL);
        return true;
    }

    public void clearUndoRedo() {
        synchronized (lines) {
            lines.clear();
            redoLines.clear();
        }
        // With hasBase false, a replay starts from plain black.
        hasBase = false;
    }

    @Override
    public void reset() {
        clearUndoRedo();
        eraseLine = new EraseLine();
        updateMode = UpdateMode.NEW;
        clear = false;
        curBrush = new Brush(BrushType.CIRCLE);
        brushMode = BrushMode.ERASE;
        // Takes the default diameter from a new BrushSettings, so it matches the field's initial
        // value.
        brushSettings.size = new BrushSettings().size;
        brushSettings.opacity = 1;
        layerScale = 1;
    }

    /**
     * Reads the cut-out mask back and draws the kept part of the foreground, erased parts
     * transparent, into fbo, sized to the box of what is kept (times scaleFactor when
     * customScaleFactor is set, for a foreground reloaded at another size).
     */
    public void cropArea(FBORenderer fbo) {
        Renderer r = Renderer.instance;
        FBORenderer mask = r.maskFBO;
        ByteBuffer pixels = mask.readPixels();
        // The bounds start inverted so the first kept pixel sets them. x1 stays -1 if nothing is
        // kept.
        int x0 = mask.fboW, y0 = mask.fboH, x1 = -1, y1 = -1;
        for (int y = 0; y < mask.fboH; y++)
            for (int x = 0; x < mask.fboW; x++)
                if ((pixels.get((y * mask.fboW + x) * 4) & 0xff) < 128) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
        if (x1 < 0)
            x0 = x1 = y0 = y1 = 0;
        float scale = customScaleFactor ? scaleFactor : 1;
        // Example: kept x from 100 to 299 with scaleFactor 0.5 gives w = round(200 * 0.5) = 100.
        // max(1, …) keeps the buffer non-empty.
        int w = Math.max(1, Math.round((x1 - x0 + 1) * scale));
        int h = Math.max(1, Math.round((y1 - y0 + 1) * scale));
        fbo.initFBO(w, h);
        GLMatrix model = GLMatrix.identity();
        // Maps the kept box, whose corner is (x0, y0), onto the w by h buffer at the chosen scale.
        model.scale(scale, scale, 1);
        model.translate(-x0, -y0, 0);
        // The shape covers the whole mask, so the foreground and mask texture coordinates line up
        // pixel for pixel.
        GObject shape = new GObject(Utils.arrayFromRect(new RectF(0, 0, mask.fboW, mask.fboH)), Utils.inds,
                Utils.texCoords);
        ColorM.RGB fg = r.fgColor.toRGB();
        fbo.render(() -> drawMasked(shape, alphaMaskProgram, GLMatrix.orthoM(0, w, 0, h, 0, 1), model,
                r.foregroundTex, fg, mask.fboTex));
    }
}
