/*
 * Checks the PLACE step: where the cut-out crop is first put on the background, when that
 * placement is kept, and how a two-finger pinch scales the view. toPlace takes a started host
 * through CUT_OUT into PLACE. Every step change and stroke is followed by frames, so the asserts
 * read the Renderer after all queued redraws.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.data.AppSettings.ImgType;
import com.norvero.deleo.data.Position;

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
        // The 1600x1200 background loads as 1280x960, whose centre is (640, 480); the crop sits
        // there at scale 0.5.
        assertEquals(640, r.flSettings.pos.t.x, 0);
        assertEquals(480, r.flSettings.pos.t.y, 0);
        assertEquals(0.5f, r.flSettings.pos.s, 0);
        // The 320-pixel-wide screen shows the 1280-wide background at 320 / 1280 = 0.25.
        assertEquals(0.25f, r.blSettings.pos.s, 1e-6);
        // The view is centred vertically: half the screen height, 235, minus half the shown image
        // height, 960 * 0.25 / 2 = 120, gives 115.
        assertEquals(235 - 120, r.blSettings.pos.t.y, 1e-4);
    }

    @Test
    public void placementStaysUntilTheCutOutChanges() throws Exception {
        toPlace();
        // Moves the crop away from 640 so a later reset to the centre can be told apart.
        r.flSettings.pos.t.set(100, 50, 0);
        host.step(Step.REFINE);
        host.step(Step.PLACE);
        // Entering CUT_OUT and leaving it again without a stroke keeps the placement.
        host.step(Step.CUT_OUT);
        host.step(Step.PLACE);
        assertEquals(100, r.flSettings.pos.t.x, 0);

        host.step(Step.CUT_OUT);
        // A stroke in CUT_OUT changes the cut-out, so PLACE puts the crop back at 640.
        host.stroke(10, 100, 20, 100);
        host.step(Step.PLACE);
        assertEquals(640, r.flSettings.pos.t.x, 0);
    }

    @Test
    public void pinchZoomsAboutItsCentreThenCentreImageFits() throws Exception {
        toPlace();
        Position view = r.blSettings.pos;
        float tx = view.t.x, ty = view.t.y, s = view.s;
        // The first finger goes down through the one-pointer helper; pinch then adds pointer 1,
        // whose index is shifted into the action.
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
        // The first move repeats the starting spread of 100 pixels; the second widens it to 200
        // about the same centre, x 150, so the scale should double.
        pinch(MotionEvent.ACTION_MOVE, 100, 200);
        pinch(MotionEvent.ACTION_MOVE, 50, 250);
        assertEquals(2 * s, view.s, 1e-6);
        // The image point under the fingers' centre (150, 200) stays there.
        assertEquals((150 - tx) / s, (150 - view.t.x) / view.s, 1e-3);
        assertEquals((200 - ty) / s, (200 - view.t.y) / view.s, 1e-3);

        // centerImage undoes the pinch, restoring the view's x translation and scale exactly to
        // their values before it.
        r.centerImage();
        assertEquals(tx, view.t.x, 0);
        assertEquals(s, view.s, 0);
        host.frames();
    }

    private void pinch(int action, float x0, float x1) {
        // Two pointers with ids 0 and 1, both at y 200.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = 200;
        // Both times are 0 and both precisions are 1; only the action and x positions differ
        // between calls.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(e);
    }
}
