/*
 * Keeps one RGBA texture of fboW x fboH attached to a framebuffer, so routines can draw into the
 * texture and its pixels can be read back. initFBO creates or recreates both objects and clears
 * them. render binds the framebuffer and its viewport around a routine and always ends with the
 * screen bound again, and drawColor and readPixels are routines run through it. Every method
 * issues GL commands, so it belongs on the thread that holds the GL context.
 */
package com.norvero.deleo;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A texture with its framebuffer. Row 0 of the texture is the top row of the image drawn into it,
 * as the y-up projections of the renderer put it there.
 */
public class FBORenderer {
    public interface RenderRoutine {
        void render();
    }

    /**
     * -1 marks that initFBO has not yet run; initFBO uses it to tell whether there are old objects
     * to delete.
     */
    public int fboTex = -1;
    public int fboW;
    public int fboH;
    private int fbo;

    /** (Re)creates the texture and framebuffer at w x h, cleared to transparent black. */
    public void initFBO(int w, int h) {
        // On a later call the old texture and framebuffer are deleted first, so a resize does not
        // leave them allocated.
        if (fboTex != -1) {
            GLES20.glDeleteTextures(1, new int[] {fboTex}, 0);
            GLES20.glDeleteFramebuffers(1, new int[] {fbo}, 0);
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        fboTex = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex);
        Utils.setTextureParams();
        // With null data GL only allocates the storage, and the clear at the end gives it defined
        // contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        fbo = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, fboTex, 0);
        // Unbinding leaves the screen bound for the caller, as render also does.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        fboW = w;
        fboH = h;
        drawColor(0, 0, 0, 0);
    }

    /** Runs the routine with this framebuffer bound at its size, then binds the screen again. */
    public void render(RenderRoutine routine) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        // The viewport stays at fboW x fboH afterwards, so a caller that draws to the screen next
        // sets its own.
        GLES20.glViewport(0, 0, fboW, fboH);
        routine.render();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void drawColor(float r, float g, float b, float a) {
        // glClear ignores the viewport, so the whole texture takes the colour.
        render(() -> {
            GLES20.glClearColor(r, g, b, a);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        });
    }

    /** The RGBA bytes of the texture, row 0 first. */
    public ByteBuffer readPixels() {
        // Four bytes per pixel, so 1280 x 960 needs 4,915,200 bytes. The buffer is direct because
        // glReadPixels writes into native memory.
        ByteBuffer pixels = ByteBuffer.allocateDirect(fboW * fboH * 4).order(ByteOrder.nativeOrder());
        render(() -> GLES20.glReadPixels(0, 0, fboW, fboH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels));
        // Rewinding puts the position back at 0, so a reader starts at the first pixel.
        pixels.rewind();
        return pixels;
    }

    /** An upright fboW x fboH bitmap of the texture: row 0 already holds the image's top. */
    public Bitmap saveTextureToBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(fboW, fboH, Bitmap.Config.ARGB_8888);
        // The buffer holds exactly the fboW * fboH * 4 bytes that an ARGB_8888 bitmap of that size
        // takes.
        bitmap.copyPixelsFromBuffer(readPixels());
        return bitmap;
    }
}
