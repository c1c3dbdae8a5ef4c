/*
 * Shared helpers for the GL side. It holds the screen size set at start, the size limits for
 * images and the unit quad geometry the effects draw. Its functions fit an image's size under a
 * limit, upload a bitmap as a texture and set the sampling every texture here uses.
 */
package com.norvero.deleo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Set from the display metrics in MainActivity.onCreate; 0 before that.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** Longer side of the images edited on screen. */
    public static final int PREVIEW_SIZE = 1280;
    /** Longer side of the images a saved picture is made from. */
    public static final int MAX_SIZE = 4096;

    /**
     * A unit quad centred on the origin. Its corners run in the opposite y order to
     * arrayFromRect's, so a negative y scale shows a texture the same way up as a rect shape.
     */
    public static final float[] vertices = {-0.5f, 0.5f, 0, -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, 0.5f, 0.5f, 0};
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the quad for corners in either the vertices order or
     * the arrayFromRect order.
     */
    public static final short[] inds = {0, 1, 2, 0, 2, 3};
    /**
     * One u, v pair per corner: corners 0 and 3 get v 0, the texture's row 0.
     */
    public static final float[] texCoords = {0, 0, 0, 1, 1, 1, 1, 0};

    /** The corners of r in the order of texCoords: texture (0, 0) at (left, top). */
    public static float[] arrayFromRect(RectF r) {
        return new float[] {r.left, r.top, 0, r.left, r.bottom, 0, r.right, r.bottom, 0, r.right, r.top, 0};
    }

    /**
     * The image's size scaled so its longer side is at most max, never scaled up. Its bounds are
     * read without decoding; an image whose bounds cannot be read gets max x max, and its loader
     * reports the failure.
     */
    public static Size getResizedImageSize(Context context, Uri uri, int max) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeStream returns no bitmap and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            // Forcing -1 sends a failed read to the max x max fallback below.
            options.outWidth = -1;
        }
        int w = options.outWidth, h = options.outHeight;
        if (w <= 0 || h <= 0)
            return new Size(max, max);
        // With max 1280, 4000 x 3000 gets scale 0.32 and becomes 1280 x 960; 800 x 600 keeps scale
        // 1 and stays as it is.
        float scale = Math.min(1, max / (float) Math.max(w, h));
        // The floor of 1 keeps a thin image non-empty: 10000 x 2 at 1280 rounds 0.256 to 0, which
        // becomes 1.
        return new Size(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
    }

    /** Uploads the bitmap into a new texture and returns its id; recycle frees the bitmap after. */
    public static int loadTexture(Bitmap bitmap, boolean recycle) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParams();
        // GLUtils takes format and size from the bitmap and puts its top row at texture row 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle)
            bitmap.recycle();
        return tex[0];
    }

    /** Linear filtering, clamped at the edges, for the bound texture. */
    static void setTextureParams() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Linear minifying without mipmaps plus edge clamping is also what GLES 2 needs to sample
        // non-power-of-two textures such as 1280 x 960.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
