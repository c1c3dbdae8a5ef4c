/*
 * Queues redraw requests from any thread for the renderer on the GL thread. It also holds the
 * effects by name, turns touches into eraser strokes and pinch zoom, and posts messages to the
 * main thread's callback. redraw adds a mode and asks the GLSurfaceView for a frame. Each frame
 * takes one mode through redrawMode and asks for another while any remain, so modes are served in
 * order, one per frame. Touch handling appends points to eraseLines under that deque's lock, and
 * the GL thread drains them through getCurEraseLines. The static instance is the last handler
 * constructed.
 */
package com.norvero.deleo;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.LayerSettings;
import com.norvero.deleo.data.Position;
import com.norvero.deleo.effects.AdjustEffect;
import com.norvero.deleo.effects.BlendingEffect;
import com.norvero.deleo.effects.Effect;
import com.norvero.deleo.effects.EraserContour;
import com.norvero.deleo.effects.EraserEffect;
import com.norvero.deleo.effects.MagicWandEffect;
import com.norvero.deleo.effects.MaskCutOutEffect;
import com.norvero.deleo.effects.NoEffect;
import com.norvero.deleo.effects.SelectStepEffect;
import com.norvero.deleo.effects.TextureEffect;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Joins the main thread and the GL thread: redraw requests, the effects, the touch path and
 * messages to the main thread.
 */
public class GraphicalHandler implements View.OnTouchListener {
    public static GraphicalHandler instance;

    public enum RedrawMode {
        NONE, ALL, RESET, REMOVE_TEXTURE, MOVE_FROM_SELECT, MOVE_FROM_CUT_OUT, MOVE_FROM_PLACE,
        MOVE_FROM_REFINE, UPDATE_MASK, MERGE_INTER_MASK, MAGIC_WAND, NEW_ERASER_OPACITY,
        UPDATE_BRUSH_PREVIEW, SAVE
    }

    /** The picture to save, read back by the renderer for message 1. */
    public volatile Bitmap imgToSave;

    private final GLSurfaceView view;
    private final Handler main;
    /**
     * Guarded by its own monitor, because modes are added from the touch path and from
     * getCurEraseLines and are polled by the frame.
     */
    private final ArrayDeque<RedrawMode> requests = new ArrayDeque<>();
    private final Map<EName, Effect> effects = new EnumMap<>(EName.class);
    /**
     * Stroke pieces waiting for a frame. Its lock also guards touch and lastPoint.
     */
    private final ArrayDeque<EraserEffect.EraseLine> eraseLines = new ArrayDeque<>();
    private final PointF touch = new PointF();
    /**
     * The last mask point added; a new piece of the same stroke starts from it.
     */
    private PointF lastPoint;
    /**
     * True only while a one-finger stroke that began on an edited mask is going on.
     */
    private boolean stroking;
    private PointF pinchCentre;
    /**
     * 0 means there is no earlier two-finger sample yet.
     */
    private float pinchDistance;

    public GraphicalHandler(GLSurfaceView view, Handler.Callback mainCallback) {
        instance = this;
        this.view = view;
        main = new Handler(Looper.getMainLooper(), mainCallback);
    }

    /** Keeps the request, after those before it, and asks for a frame; NONE only asks for a frame. */
    public void redraw(RedrawMode mode) {
        synchronized (requests) {
            // A mode equal to the last queued one is dropped, so a burst of UPDATE_MASK requests
            // from many moves queues once. The same mode further back is queued again:
            // UPDATE_MASK, MERGE_INTER_MASK, UPDATE_MASK stays three requests.
            if (mode != RedrawMode.NONE && requests.peekLast() != mode)
                requests.add(mode);
        }
        view.requestRender();
    }

    /** The request the frame serves, NONE when there is none; another frame follows for the rest. */
    public RedrawMode redrawMode() {
        synchronized (requests) {
            RedrawMode mode = requests.poll();
            // Asking for another frame here is what drains the queue, because the view draws only
            // when asked.
            if (!requests.isEmpty())
                view.requestRender();
            return mode == null ? RedrawMode.NONE : mode;
        }
    }

    /**
     * Effect constructors read their program ids from ShaderManager, so this must run after
     * loadShaders has filled them.
     */
    public void initEffects() {
        effects.put(EName.NO_EFFECT, new NoEffect());
        effects.put(EName.ERASER, new EraserEffect());
        effects.put(EName.ADJUST, new AdjustEffect());
        effects.put(EName.SELECT_STEP, new SelectStepEffect());
        effects.put(EName.BLEND, new BlendingEffect());
        effects.put(EName.MAGIC_WAND, new MagicWandEffect());
        effects.put(EName.CUT_OUT_MASK, new MaskCutOutEffect());
        effects.put(EName.TEXTURE, new TextureEffect());
        effects.put(EName.ERASER_CONTOUR, new EraserContour());
    }

    public Effect effect(EName name) {
        // Null for a name that initEffects did not put.
        return effects.get(name);
    }

    /** Gives the effects that draw with the eraser's line or brush their eraser. */
    public void configureEffects() {
        Renderer r = Renderer.instance;
        r.mwe.ee = r.ee;
        r.ec.ee = r.ee;
        r.te.ee = r.ee;
    }

    public void resetEffects() {
        for (Effect e : effects.values())
            e.reset();
    }

    public void sendMsgToMain(int what) {
        main.obtainMessage(what).sendToTarget();
    }

    public void sendMsgToMain(int what, String text) {
        main.obtainMessage(what, text).sendToTarget();
    }

    /** The finger's last point on screen. */
    public PointF getTouch() {
        synchronized (eraseLines) {
            // The copy is made under the lock, so x and y always come from the same addPoint.
            return new PointF(touch.x, touch.y);
        }
    }

    /** The points that came since the last call, one stroke at a time; empty when there are none. */
    public EraserEffect.EraseLine getCurEraseLines() {
        synchronized (eraseLines) {
            // Only one piece is returned per call. If more are waiting, another UPDATE_MASK is
            // queued, so the next frame takes the next piece.
            EraserEffect.EraseLine line = eraseLines.poll();
            if (!eraseLines.isEmpty())
                redraw(RedrawMode.UPDATE_MASK);
            // An empty line instead of null, so the caller needs no null check.
            return line == null ? new EraserEffect.EraseLine() : line;
        }
    }

    /**
     * One finger draws strokes in the pixels of the mask being edited; two fingers pan and zoom
     * the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke starts only when the down point maps into a mask; otherwise moves are
                // ignored until the next down.
                stroking = addPoint(e.getX(), e.getY(), true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the stroke and merges it. Zeroing the distance makes the
                // first pinch call only record the fingers.
                endStroke();
                pinchDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() > 1)
                    pinch(e);
                else if (stroking)
                    addPoint(e.getX(), e.getY(), false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling merges the stroke into the mask once.
                endStroke();
                break;
        }
        return true;
    }

    private void endStroke() {
        if (stroking)
            redraw(RedrawMode.MERGE_INTER_MASK);
        stroking = false;
    }

    private boolean addPoint(float x, float y, boolean start) {
        PointF p = toMask(x, y);
        if (p == null)
            return false;
        synchronized (eraseLines) {
            touch.set(x, y);
            // A move joins the last queued piece if the GL thread has not taken it yet; a down
            // always opens a new piece.
            EraserEffect.EraseLine line = start ? null : eraseLines.peekLast();
            if (line == null) {
                line = new EraserEffect.EraseLine();
                line.start = start;
                // A stroke's points that come after a frame took the last ones go on from there.
                if (!start)
                    line.add(lastPoint);
                eraseLines.add(line);
            }
            line.add(p);
            lastPoint = p;
        }
        // redraw takes the requests lock, and getCurEraseLines takes it while holding eraseLines.
        // Calling it outside that lock keeps the order one-way.
        redraw(RedrawMode.UPDATE_MASK);
        return true;
    }

    /**
     * A screen point in the pixels of the mask the step edits: the foreground in CUT_OUT, the crop
     * in REFINE, the overlay texture in ADJUST; null where nothing is edited.
     */
    PointF toMask(float x, float y) {
        Renderer r = Renderer.instance;
        StepControl.Step step = StepControl.instance.curStep;
        Position view = r.blSettings.pos;
        // Undoes the view's pan and scale. With t (100, 50) and s 2, a touch at (300, 250) gives
        // background point (100, 100).
        float bx = (x - view.t.x) / view.s, by = (y - view.t.y) / view.s;
        if (step == StepControl.Step.CUT_OUT)
            return new PointF(bx, by);
        if (step == StepControl.Step.REFINE) {
            LayerSettings crop = r.flSettings;
            double a = Math.toRadians(-crop.rz);
            // The offset from the crop's centre is turned by -rz, then divided by scale and flip,
            // then shifted by half the crop size. With rz 0, scale 1, no flips and a 400 x 300
            // crop, the crop's centre maps to (200, 150).
            float dx = bx - crop.pos.t.x, dy = by - crop.pos.t.y;
            float rx = (float) (dx * Math.cos(a) - dy * Math.sin(a));
            float ry = (float) (dx * Math.sin(a) + dy * Math.cos(a));
            return new PointF(rx / (crop.pos.s * crop.flipH) + r.cropFBO.fboW / 2f,
                    ry / (crop.pos.s * crop.flipV) + r.cropFBO.fboH / 2f);
        }
        TextureEffect te = r.te;
        // mask.fboW stays 0 until its initFBO, and this check also keeps k's divisor non-zero.
        if (step == StepControl.Step.ADJUST && te.textureType != null && te.mask.fboW > 0) {
            // k is background units per mask pixel, with te.pos.s spanning the mask's longer side.
            // With s 500 and a 1000 x 800 mask, k is 0.5, so a point 100 right of te.pos.t maps to
            // x 700.
            float k = te.pos.s / Math.max(te.mask.fboW, te.mask.fboH);
            return new PointF((bx - te.pos.t.x) / k + te.mask.fboW / 2f, (by - te.pos.t.y) / k + te.mask.fboH / 2f);
        }
        return null;
    }

    /** Zooms by the change of the fingers' distance about their centre, and pans with it. */
    private void pinch(MotionEvent e) {
        PointF centre = new PointF((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
        float distance = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        // A first sample only records. A zero distance, with the fingers at one spot, would give a
        // factor of 0 or infinity.
        if (pinchDistance > 0 && distance > 0) {
            Renderer r = Renderer.instance;
            // The ratio of distances: fingers moving from 200 to 220 apart give f 1.1.
            float f = distance / pinchDistance;
            r.scaleImg(f);
            r.scaleImgTranslation(f);
            // The shift is the new centre minus the old centre times f. With f 1.1, old centre
            // (500, 400) and new centre (510, 400), the shift is (-40, -40).
            r.translateImg(centre.x - f * pinchCentre.x, centre.y - f * pinchCentre.y);
            // NONE queues nothing; it only asks for a frame that shows the new view.
            redraw(RedrawMode.NONE);
        }
        pinchCentre = centre;
        pinchDistance = distance;
    }
}
