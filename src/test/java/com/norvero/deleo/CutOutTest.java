/*
 * Robolectric tests of CUT_OUT: how a 2000 by 1000 foreground is fitted, how strokes map into mask
 * pixels under zoom and pan, clearing the mask, and a preset mask taking the place of hand
 * erasing.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import com.norvero.deleo.GraphicalHandler.RedrawMode;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.data.AppSettings.ImgType;
import com.norvero.deleo.effects.MaskCutOutEffect.MaskType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutOutTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final GLHost host = new GLHost();
    private final Renderer r = host.renderer;

    @Test
    public void strokesEraseTheForegroundInItsPixels() throws Exception {
        String fg = GLHost.image(dir.getRoot(), "fg.jpg", 2000, 1000, Color.RED).getPath();
        host.activity.appSettings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.UNSPLASH, fg);
        host.start();
        host.step(Step.CUT_OUT);
        // The missing background copies the foreground's size; the foreground fits the screen.
        assertEquals(640, r.bImgH);
        assertEquals(1280, r.maskFBO.fboW);
        assertEquals(0.25f, r.blSettings.pos.s, 1e-6);
        assertEquals(235 - 80, r.blSettings.pos.t.y, 1e-4);

        // Zoomed and panned: t (-100, 260), s 0.5.
        r.scaleImg(2);
        r.scaleImgTranslation(2);
        r.translateImg(-100, -50);
        r.reinitCropMask = false;
        // Screen (100, 310) lands at mask (400, 100) under t (-100, 260) and s 0.5: (100 + 100) /
        // 0.5 = 400 and (310 - 260) / 0.5 = 100.
        host.stroke(60, 300, 100, 310);
        assertEquals(2, r.ee.eraseLine.size());
        PointF end = r.ee.eraseLine.get(1);
        assertEquals(400, end.x, 1e-3);
        assertEquals(100, end.y, 1e-3);
        // In CUT_OUT only the view scale divides the size: 60 / 0.5 = 120.
        assertEquals(r.ee.brushSettings.size / 0.5f, r.ee.scaledSize, 1e-4);
        // A stroke flags the crop mask for rebuilding.
        assertTrue(r.reinitCropMask);

        r.ee.clear = true;
        GraphicalHandler.instance.redraw(RedrawMode.UPDATE_MASK);
        host.frames();
        assertFalse(r.ee.clear);
    }

    @Test
    public void maskPresetIsDrawnInsteadOfStrokes() throws Exception {
        host.start();
        host.step(Step.CUT_OUT);
        assertEquals(1280, r.fImgH);
        r.mce.setMaskType(MaskType.ELLIPSE);
        host.frames();
        // Zero acts as a marker: while a preset is chosen, the stroke never reaches the code in
        // EraserEffect.render() that sets scaledSize.
        r.ee.scaledSize = 0;
        host.stroke(100, 200);
        assertEquals(0, r.ee.scaledSize, 0);

        r.mce.setMaskType(MaskType.NONE);
        host.stroke(100, 200);
        // Back on NONE, strokes erase again, with scaledSize = size / pos.s.
        assertEquals(r.ee.brushSettings.size / r.blSettings.pos.s, r.ee.scaledSize, 1e-3);
    }
}
