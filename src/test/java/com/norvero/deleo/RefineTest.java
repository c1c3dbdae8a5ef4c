/*
 * Checks mask editing in the REFINE step. toRefine starts a host, goes through CUT_OUT and PLACE
 * into REFINE, and keeps the renderer's EraserEffect in ee. Strokes are sent as touches on the
 * view and drawn with frames. undo and redo return whether there was anything to undo or redo, so
 * the tests count those calls to see how many strokes were recorded.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.norvero.deleo.GraphicalHandler.RedrawMode;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.effects.EraserEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefineTest {
    private final GLHost host = new GLHost();
    private final Renderer r = host.renderer;
    private EraserEffect ee;

    private void toRefine() throws Exception {
        host.start();
        host.step(Step.CUT_OUT);
        host.step(Step.PLACE);
        host.step(Step.REFINE);
        ee = r.ee;
    }

    @Test
    public void strokesEditTheCropMaskWithUndoAndRedo() throws Exception {
        toRefine();
        // The mask buffers take the crop's size on entering REFINE.
        assertEquals(r.cropFBO.fboW, r.cropMaskFBO.fboW);
        assertEquals(r.cropFBO.fboH, r.interCropMaskFBO1.fboH);
        assertFalse(r.reinitCropMask);
        // This records two strokes: a drag ending at (170, 200), which ec.touch holds, and then a
        // tap at (150, 250).
        host.stroke(150, 200, 170, 200);
        assertEquals(new PointF(170, 200), r.ec.touch);
        host.stroke(150, 250);

        assertTrue(ee.undo());
        assertTrue(ee.undo());
        // Two strokes allow two undos; the third finds nothing.
        assertFalse(ee.undo());
        host.frames();
        assertTrue(ee.redo());
        host.frames();
        // A new stroke after an undo drops what could be redone.
        host.stroke(160, 220);
        // The new stroke leaves nothing to redo; undo then finds the redone stroke and the new
        // one, and then nothing.
        assertFalse(ee.redo());
        assertTrue(ee.undo());
        assertTrue(ee.undo());
        assertFalse(ee.undo());
    }

    @Test
    public void screenPointsMapIntoTheRotatedFlippedCrop() throws Exception {
        toRefine();
        // View: t (0, 75), s 0.25; crop 1280 square at (640, 640), s 0.5.
        r.flSettings.rz = 90;
        r.flSettings.flipH = -1;
        // (185, 235) is image point (185 / 0.25, (235 - 75) / 0.25) = (740, 640), which is 100
        // right of the crop centre, or 200 crop pixels at scale 0.5. The quarter turn and flip put
        // those 200 above the mask centre (640, 640), giving (640, 440).
        PointF p = GraphicalHandler.instance.toMask(185, 235);
        assertEquals(640, p.x, 1e-3);
        assertEquals(440, p.y, 1e-3);
    }

    @Test
    public void magicWandOpacityAndPointer() throws Exception {
        toRefine();
        r.magicWand = true;
        GraphicalHandler.instance.redraw(RedrawMode.MAGIC_WAND);
        // Zeroed so the assert below shows whether the tap changed it.
        ee.scaledSize = 0;
        host.stroke(160, 235);
        // The wand's tap is no brush stroke.
        assertEquals(0, ee.scaledSize, 0);
        assertFalse(ee.undo());

        r.magicWand = false;
        ee.brushSettings.opacity = 0.5f;
        // Shrinks the buffer to 1x1 so its resize to the crop size on NEW_ERASER_OPACITY can be
        // seen.
        r.interCropMaskFBO.initFBO(1, 1);
        GraphicalHandler.instance.redraw(RedrawMode.NEW_ERASER_OPACITY);
        host.frames();
        assertEquals(r.cropFBO.fboW, r.interCropMaskFBO.fboW);
        // One three-point drag makes exactly one undo step.
        host.stroke(150, 200, 170, 200, 170, 220);
        assertTrue(ee.undo());
        assertFalse(ee.undo());

        r.drawPointer = true;
        ee.brushSettings.size = 80;
        GraphicalHandler.instance.redraw(RedrawMode.UPDATE_BRUSH_PREVIEW);
        host.frames();
        // Both the pointer scale and scaledSize follow the brush size of 80 here.
        assertEquals(80, r.pointerPos.s, 0);
        assertEquals(80, ee.scaledSize, 0);
    }
}
