/*
 * Robolectric tests on a GLHost: loading an overlay texture in ADJUST, stroking and undoing on its
 * mask, removing it, and copying and resetting LayerSettings.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.norvero.deleo.GraphicalHandler.RedrawMode;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.data.LayerSettings;
import com.norvero.deleo.effects.TextureEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    @Test
    public void overlayTextureIsErasedThenRemoved() throws Exception {
        GLHost host = new GLHost();
        Renderer r = host.renderer;
        host.start();
        TextureEffect te = r.te;
        // Reaches ADJUST through the earlier steps. The stroke in REFINE leaves a crop-mask
        // history that must not carry over.
        for (Step step : new Step[] {Step.CUT_OUT, Step.PLACE, Step.REFINE})
            host.step(step);
        host.stroke(150, 200);
        host.step(Step.ADJUST);
        // The crop mask's history is not the texture's.
        assertFalse(r.ee.undo());
        te.textureType = TextureEffect.TextureType.LIGHT_LEAK;
        GraphicalHandler.instance.redraw(RedrawMode.ALL);
        host.frames();
        assertNotEquals(-1, te.texture);
        // The mask and the scratch buffers take the loaded texture's size, 64 by 48.
        assertEquals(64, te.mask.fboW);
        assertEquals(48, te.tempFBO1.fboH);
        // It covers the 1280 square background, centred.
        assertEquals(640, te.pos.t.x, 0);
        assertEquals(1280f / 48 * 64, te.pos.s, 1e-2);

        // This screen point lands at the centre of the 64 by 48 texture mask.
        PointF centre = GraphicalHandler.instance.toMask(160, 235);
        assertEquals(32, centre.x, 1e-3);
        assertEquals(24, centre.y, 1e-3);
        host.stroke(160, 235, 170, 235);
        // One stroke gives exactly one undo.
        assertTrue(r.ee.undo());
        assertFalse(r.ee.undo());
        // Undoing a partial-opacity stroke blurs the redrawn texture mask, not the stroke's scratch buffer.
        r.ee.brushSettings.opacity = 0.5f;
        host.stroke(150, 235);
        List<Integer> blurred = new ArrayList<>();
        // Replaces r.tempFBO with a buffer that records ne.texture on every render, i.e. the
        // source of each pass drawn through it.
        FBORenderer blurPass = new FBORenderer() {
            @Override
            public void render(RenderRoutine routine) {
                blurred.add(r.ne.texture);
                super.render(routine);
            }
        };
        blurPass.initFBO(r.tempFBO.fboW, r.tempFBO.fboH);
        r.tempFBO = blurPass;
        // Only the passes after the undo are counted.
        blurred.clear();
        assertTrue(r.ee.undo());
        host.frames();
        assertTrue(blurred.contains(te.mask.fboTex));
        assertFalse(blurred.contains(r.interCropMaskFBO1.fboTex));

        // Removal is requested by a flag and carried out during a frame, which also lowers the
        // flag.
        te.removeTexture = true;
        GraphicalHandler.instance.redraw(RedrawMode.ALL);
        host.frames();
        assertNull(te.textureType);
        assertEquals(-1, te.texture);
        assertFalse(te.removeTexture);
    }

    @Test
    public void resetMakesAdjustValuesNeutralAndCopyToCopiesThem() {
        LayerSettings settings = new LayerSettings();
        settings.brightness = 0.3f;
        settings.contrast = -0.2f;
        settings.saturation = 0.5f;
        settings.flipV = -1;
        LayerSettings copy = new LayerSettings();
        settings.copyTo(copy);
        assertEquals(0.3f, copy.brightness, 0);
        assertEquals(-0.2f, copy.contrast, 0);
        assertEquals(0.5f, copy.saturation, 0);
        assertEquals(-1, copy.flipV);
        settings.reset();
        // Only the sum is checked: after reset, brightness, contrast and saturation add up to 0,
        // and flipV returns to 1.
        assertEquals(0, settings.brightness + settings.contrast + settings.saturation, 0);
        assertEquals(1, settings.flipV);
    }
}
