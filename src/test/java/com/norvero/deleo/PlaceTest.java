package com.norvero.deleo;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.data.AppSettings.ImgType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final GLHost host = new GLHost();
    private final Renderer r = host.renderer;

    private void toPlace() throws Exception {
        host.start();
        host.step(Step.CUT_OUT);
        host.step(Step.PLACE);
    }

    @Test
    public void cropGoesAtHalfSizeOnTheBackgroundCentre() throws Exception {
        host.activity.appSettings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.UNSPLASH,
                GLHost.image(dir.getRoot(), "fg.jpg", 2000, 1000, Color.RED).getPath());
        host.activity.appSettings.setLayerImg(ImageLayerName.BACKGROUND, ImgType.UNSPLASH,
                GLHost.image(dir.getRoot(), "bg.jpg", 1600, 1200, Color.BLUE).getPath());
        toPlace();
        // Nothing erased: the crop is the whole foreground.
        assertEquals(1280, r.cropFBO.fboW);
        assertEquals(640, r.cropFBO.fboH);
        assertEquals(640, r.flSettings.pos.t.x, 0);
        assertEquals(480, r.flSettings.pos.t.y, 0);
        assertEquals(0.5f, r.flSettings.pos.s, 0);
        assertEquals(0.25f, r.blSettings.pos.s, 1e-6);
        assertEquals(235 - 120, r.blSettings.pos.t.y, 1e-4);
    }

    @Test
    public void placementStaysUntilTheCutOutChanges() throws Exception {
        toPlace();
        r.flSettings.pos.t.set(100, 50, 0);
        host.step(Step.REFINE);
        host.step(Step.PLACE);
        host.step(Step.CUT_OUT);
        host.step(Step.PLACE);
        assertEquals(100, r.flSettings.pos.t.x, 0);

        host.step(Step.CUT_OUT);
        host.stroke(10, 100, 20, 100);
        host.step(Step.PLACE);
        assertEquals(640, r.flSettings.pos.t.x, 0);
    }

    @Test
    public void viewPansZoomsAndCentres() throws Exception {
        toPlace();
        float tx = r.blSettings.pos.t.x, ty = r.blSettings.pos.t.y, s = r.blSettings.pos.s;
        r.translateImg(10, 20);
        r.scaleImgTranslation(2);
        r.scaleImg(3);
        assertEquals((tx + 10) * 2, r.blSettings.pos.t.x, 1e-4);
        assertEquals((ty + 20) * 2, r.blSettings.pos.t.y, 1e-4);
        assertEquals(s * 3, r.blSettings.pos.s, 1e-6);
        r.centerImage();
        assertEquals(tx, r.blSettings.pos.t.x, 0);
        assertEquals(s, r.blSettings.pos.s, 0);
        host.frames();
    }
}
