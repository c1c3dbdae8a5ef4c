/*
 * Checks SAVE after walking from SELECT to ADJUST with a 2000x1000 foreground and a 1600x1200
 * background. saveAndCheck builds its own GLHost per call. It asserts the saving toast, exactly
 * one picture in the app's pictures directory, and that picture's size. It then checks that the
 * renderer is back at its 1280 preview sizes with the foreground scale unchanged.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl.Step;
import com.norvero.deleo.data.AppSettings.ImgType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savesAtFullSizeThenGoesOnAtPreviewSize() throws Exception {
        // With the files present, the picture takes the background's full 1600x1200.
        saveAndCheck(false, 1600, 1200);
    }

    /** With the image files gone, saving keeps the layers it has, at preview size. */
    @Test
    public void savesWhatItHasWhenTheImageFilesAreGone() throws Exception {
        saveAndCheck(true, 1280, 960);
    }

    private void saveAndCheck(boolean removeFiles, int savedW, int savedH) throws Exception {
        GLHost host = new GLHost();
        Renderer r = host.renderer;
        File fg = GLHost.image(dir.getRoot(), "fg.jpg", 2000, 1000, Color.RED);
        File bg = GLHost.image(dir.getRoot(), "bg.jpg", 1600, 1200, Color.BLUE);
        host.activity.appSettings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.UNSPLASH, fg.getPath());
        host.activity.appSettings.setLayerImg(ImageLayerName.BACKGROUND, ImgType.UNSPLASH, bg.getPath());
        host.start();
        for (Step step : new Step[] {Step.CUT_OUT, Step.PLACE, Step.REFINE, Step.ADJUST})
            host.step(step);
        // Kept to show that saving at another resolution leaves the placement scale as it was.
        float scale = r.flSettings.pos.s;
        if (removeFiles)
            assertTrue(fg.delete() && bg.delete());
        host.step(Step.SAVE);

        // showedToast searches every toast shown, while the latest toast must be the saved file's
        // path.
        assertTrue(ShadowToast.showedToast(host.activity.getString(R.string.saving)));
        File[] saved = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        assertEquals(savedW, bounds.outWidth);
        assertEquals(savedH, bounds.outHeight);

        // After saving, the layers and the crop are back at preview width 1280.
        assertEquals(1280, r.bImgW);
        assertEquals(1280, r.fImgW);
        assertEquals(1280, r.cropFBO.fboW);
        assertEquals(scale, r.flSettings.pos.s, 1e-5);
    }
}
