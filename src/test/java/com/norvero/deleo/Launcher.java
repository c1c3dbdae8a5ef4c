/*
 * Runs the app end to end and prints what it shows instead of asserting anything. Layer images
 * named by system properties are stored before start. Each listed step is then entered in order,
 * and the view and crop placement plus the latest toast are printed after it. Finally every saved
 * picture is listed with its size. Everything goes through one GLHost.
 */
package com.norvero.deleo;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command of the README: MainActivity under Robolectric, its GL thread done by GLHost.
 * -Dfg and -Dbg name image files for the layers, -Dsteps the steps to go through after SELECT
 * (CUT_OUT,PLACE,REFINE,ADJUST,SAVE). Prints what the app shows at each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        GLHost host = new GLHost();
        Renderer r = host.renderer;
        for (Renderer.ImageLayerName layer : new Renderer.ImageLayerName[] {Renderer.ImageLayerName.FOREGROUND,
                Renderer.ImageLayerName.BACKGROUND}) {
            // An unset property gives the empty string, which leaves that layer's setting
            // untouched.
            String file = System.getProperty(layer == Renderer.ImageLayerName.FOREGROUND ? "fg" : "bg", "");
            // The image is stored before start so it is loaded during start-up; UNSPLASH is the
            // type the tests use for plain file paths.
            if (!file.isEmpty())
                host.activity.appSettings.setLayerImg(layer, AppSettings.ImgType.UNSPLASH, file);
        }
        host.start();
        System.out.printf("step %s, screen %dx%d, clear colour %.3f %.3f %.3f, foreground %dx%d, background %dx%d%n",
                StepControl.instance.curStep, Utils.screenWidth, Utils.screenHeight, r.clearColor.r, r.clearColor.g,
                r.clearColor.b, r.fImgW, r.fImgH, r.bImgW, r.bImgH);
        // With no steps property, split yields one empty string, which the blank check skips;
        // "CUT_OUT, PLACE" trims to two valid names.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isBlank())
                continue;
            // valueOf throws IllegalArgumentException for an unknown step name, which ends the
            // run.
            host.step(StepControl.Step.valueOf(step.trim()));
            System.out.printf("step %s: view at (%.1f, %.1f) scale %.4f, crop %dx%d at (%.1f, %.1f) scale %.4f, "
                            + "message %s%n", step.trim(), r.blSettings.pos.t.x, r.blSettings.pos.t.y, r.blSettings.pos.s,
                    r.cropFBO.fboW, r.cropFBO.fboH, r.flSettings.pos.t.x, r.flSettings.pos.t.y, r.flSettings.pos.s,
                    ShadowToast.getTextOfLatestToast());
        }
        // listFiles returns null when the directory is absent or cannot be read, hence the
        // empty-array fallback.
        File[] saved = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, which fills outWidth and outHeight without allocating
            // pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            System.out.printf("saved %s, %dx%d%n", file, bounds.outWidth, bounds.outHeight);
        }
    }
}
