/*
 * Checks how layer settings become textures. Each test sets images or colours in AppSettings,
 * starts a GLHost, and reads the Renderer's texture ids, sizes and colours, where -1 means a layer
 * has no texture. Changes made after start take effect only when host.frames() draws the queued
 * redraws. Stored values are checked on a new AppSettings built from the activity, not on the one
 * the test edited.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import com.norvero.deleo.GraphicalHandler.RedrawMode;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.data.AppSettings;
import com.norvero.deleo.data.AppSettings.ImgType;
import com.norvero.deleo.data.ColorM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and host.
     */
    private final GLHost host = new GLHost();
    private final Renderer r = host.renderer;
    private final AppSettings settings = host.activity.appSettings;

    @Test
    public void restoresImageAtPreviewSizeAndColourLayer() throws Exception {
        Uri fg = Uri.fromFile(GLHost.image(dir.getRoot(), "fg.jpg", 2000, 1000, Color.RED));
        settings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.GALLERY, fg.toString());
        settings.setLayerImg(ImageLayerName.BACKGROUND, ImgType.COLOR, "#336699");
        host.start();
        assertNotEquals(-1, r.foregroundTex);
        // The 2000x1000 file loads with its longer side brought to 1280 and the 2:1 ratio kept,
        // giving 1280x640.
        assertEquals(1280, r.fImgW);
        assertEquals(640, r.fImgH);
        ColorM.RGB bg = r.bgColor.toRGB();
        // #336699 gives 0x33, 0x66 and 0x99 over 255, that is 0.2, 0.4 and 0.6; the 0.002
        // tolerance allows for rounding through the colour conversion.
        assertEquals(0.2f, bg.r, 0.002);
        assertEquals(0.4f, bg.g, 0.002);
        assertEquals(0.6f, bg.b, 0.002);
    }

    @Test
    public void unreadableImageResetsItsLayer() throws Exception {
        // The path names a file that is never created, so loading it fails.
        settings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.UNSPLASH, dir.getRoot() + "/missing.png");
        host.start();
        assertEquals(-1, r.foregroundTex);
        AppSettings saved = new AppSettings(host.activity);
        // The failure resets the stored layer setting as well as the texture.
        assertEquals(ImgType.NONE, saved.fgType);
        assertEquals("", saved.fgImg);
    }

    @Test
    public void loadedImageGivesTheLayerItsSize() throws Exception {
        host.start();
        // Both fields get values the load should change, so the asserts can show it ran: reinitAll
        // becomes true and rz goes back to 0.
        r.reinitAll = false;
        r.blSettings.rz = 30;
        // The asserted 300x200 size comes from this bitmap, not from the URI stored next.
        r.loadTexture(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), ImageLayerName.BACKGROUND);
        settings.setLayerImg(ImageLayerName.BACKGROUND, ImgType.GALLERY, "content://media/1");
        host.frames();
        assertTrue(r.reinitAll);
        assertEquals(0, r.blSettings.rz, 0);
        assertNotEquals(-1, r.backgroundTex);
        assertEquals(300, r.bImgW);
        assertEquals(200, r.bImgH);
        // The URI is stored exactly as given.
        assertEquals("content://media/1", new AppSettings(host.activity).bgImg);
    }

    @Test
    public void selectRemovesTexturesAndResets() throws Exception {
        File fg = GLHost.image(dir.getRoot(), "fg.jpg", 100, 100, Color.RED);
        settings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.UNSPLASH, fg.getPath());
        settings.setLayerImg(ImageLayerName.BACKGROUND, ImgType.UNSPLASH, fg.getPath());
        host.start();
        // REMOVE_TEXTURE acts on the layer the select effect points at, here only the background.
        r.sse.layer = ImageLayerName.BACKGROUND;
        GraphicalHandler.instance.redraw(RedrawMode.REMOVE_TEXTURE);
        host.frames();
        assertEquals(-1, r.backgroundTex);
        assertNotEquals(-1, r.foregroundTex);

        // Switching a layer to a colour drops its image texture once frames are drawn.
        settings.setLayerImg(ImageLayerName.FOREGROUND, ImgType.COLOR, "#000000");
        host.frames();
        assertEquals(-1, r.foregroundTex);

        r.loadTexture(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), ImageLayerName.BACKGROUND);
        r.flSettings.pos.s = 3;
        // Black has green 0, so green 1 after RESET shows the colour was reset; likewise scale 3
        // goes back to 1.
        r.fgColor.set(Color.BLACK);
        GraphicalHandler.instance.redraw(RedrawMode.RESET);
        host.frames();
        assertEquals(-1, r.backgroundTex);
        assertEquals(1, r.flSettings.pos.s, 0);
        assertEquals(1, r.fgColor.toRGB().g, 0);
        assertNull(r.imgShapeFG);
    }
}
