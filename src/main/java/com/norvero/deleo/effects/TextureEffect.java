/*
 * Loads an overlay texture from assets, keeps a mask and buffers of the texture's size, and
 * composites it over the background. initTexture() must run after textureType changes and before
 * render(). It also resets the placement and clears ee's history, so ee must be set first.
 * render() draws bgTex and then maskMerge at pos into a private result buffer the size of mainFBO.
 * renderResToFBO() copies that result out.
 */
package com.norvero.deleo.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.norvero.deleo.FBORenderer;
import com.norvero.deleo.MainActivity;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.Utils;
import com.norvero.deleo.data.GLMatrix;
import com.norvero.deleo.data.GObject;
import com.norvero.deleo.data.Position;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The overlay texture of the ADJUST step, shipped in assets/textures, with its own erasable mask.
 * pos places it on the background: t its centre, s its longer side, in background pixels.
 */
public class TextureEffect extends Effect {
    public enum TextureType {LIGHT_LEAK, DUST}

    /** The texture to show; null for none. */
    public volatile TextureType textureType;
    /** Asks the next frame to remove the texture. */
    public volatile boolean removeTexture;
    public int texture = -1;
    public final FBORenderer mask = new FBORenderer();
    public final FBORenderer tempFBO1 = new FBORenderer();
    public final FBORenderer maskMerge = new FBORenderer();
    public GObject maskShape;
    public GLMatrix projMR = GLMatrix.identity();
    public final Position pos = new Position();
    public PointF bgRes = new PointF(1, 1);
    public int bgTex = -1;
    public EraserEffect ee;
    private final FBORenderer result = new FBORenderer();
    /**
     * The type whose image is in texture, or null when none is loaded. It stops the same asset
     * from being loaded twice.
     */
    private TextureType loaded;

    public TextureEffect() {
        super(ShaderManager.NO_EFFECT);
    }

    /**
     * Loads textureType once; its mask and buffers take its size, and it is placed to cover the
     * background, centred, with nothing erased and no history.
     */
    public void initTexture() {
        TextureType type = textureType;
        // Asking again for the loaded type keeps the current texture, mask and placement.
        if (type == loaded)
            return;
        deleteTexture();
        Bitmap bitmap;
        String file = "textures/" + type.name().toLowerCase(Locale.ROOT) + ".png";
        try (InputStream in = MainActivity.instance.getAssets().open(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing asset fails here instead of leaving texture unset.
            throw new IllegalStateException(file, e);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        texture = Utils.loadTexture(bitmap, true);
        mask.initFBO(w, h);
        tempFBO1.initFBO(w, h);
        maskMerge.initFBO(w, h);
        maskShape = new GObject(Utils.arrayFromRect(new RectF(0, 0, w, h)), Utils.inds, Utils.texCoords);
        projMR = GLMatrix.orthoM(0, w, 0, h, 0, 1);
        PointF bg = Renderer.instance.be.bgRes;
        pos.t.set(bg.x / 2, bg.y / 2, 0);
        // Cover fit: the scale at which the texture reaches both background sides, times its
        // longer side. Example: a 1280 square background and a 64 by 48 texture give max(20,
        // 26.67) * 64 = 1706.7.
        pos.s = Math.max(bg.x / w, bg.y / h) * Math.max(w, h);
        ee.clearUndoRedo();
        loaded = type;
    }

    private void deleteTexture() {
        if (texture != -1)
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        texture = -1;
        loaded = null;
    }

    public void removeTexture() {
        deleteTexture();
        textureType = null;
    }

    @Override
    public void reset() {
        removeTexture();
        removeTexture = false;
    }

    /** Draws bgTex with the masked texture (maskMerge) over it at pos, at the size of mainFBO. */
    @Override
    public void render() {
        FBORenderer main = Renderer.instance.mainFBO;
        if (result.fboW != main.fboW || result.fboH != main.fboH)
            result.initFBO(main.fboW, main.fboH);
        // k turns texture pixels into background pixels by spreading pos.s over the longer side.
        // The texture is then centred on pos.t.
        float k = pos.s / Math.max(mask.fboW, mask.fboH);
        modelM = GLMatrix.identity();
        modelM.translate(pos.t.x, pos.t.y, 0);
        modelM.scale(k, k, 1);
        modelM.translate(-mask.fboW / 2f, -mask.fboH / 2f, 0);
        // The projection is in background pixels, the same units as pos.
        projM = GLMatrix.orthoM(0, bgRes.x, 0, bgRes.y, 0, 1);
        result.render(() -> {
            // result is reused across frames, so it is cleared before the background goes in.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            copy(bgTex);
            GLES20.glUseProgram(program);
            textureOrColor(program, maskMerge.fboTex, null);
            maskShape.draw(program, projM, modelM);
        });
    }

    /** Replaces the contents of fbo with the last render(). */
    public void renderResToFBO(FBORenderer fbo) {
        fbo.render(() -> {
            // Replacing blend makes the copy overwrite fbo. The default premultiplied blend is
            // restored for later draws.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            copy(result.fboTex);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        });
    }
}
