/*
 * Sends the two textures, the mode and the background size to the blend program and draws the
 * crop's quad.
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.Utils;
import com.norvero.deleo.data.GObject;

/**
 * Blends the crop fgTex, drawn at its own size with projM, with the background bgTex under it:
 * modelM places the crop on the background, whose size is bgRes.
 */
public class BlendingEffect extends Effect {
    /**
     * uMode gets the ordinal, so reordering these constants changes the numbers the shader
     * receives.
     */
    public enum BlendMode {NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN}

    /**
     * Volatile, so a change made on another thread is seen by the next render.
     */
    public volatile BlendMode blendMode = BlendMode.NORMAL;
    public final PointF bgRes = new PointF(1, 1);
    public int bgTex = -1;
    public int fgTex = -1;

    public BlendingEffect() {
        super(ShaderManager.BLEND);
    }

    public void updateShape(int w, int h) {
        // The quad spans 0..w by 0..h in the crop's pixels, with texture (0, 0) at (0, 0).
        oglShape = new GObject(Utils.arrayFromRect(new RectF(0, 0, w, h)), Utils.inds, Utils.texCoords);
    }

    @Override
    public void reset() {
        // Only the mode goes back; the textures and bgRes keep their values.
        blendMode = BlendMode.NORMAL;
    }

    @Override
    public void render() {
        GLES20.glUseProgram(program);
        // The foreground goes on unit 0 and the background on unit 1.
        bindTexture(program, "uFg", 0, fgTex);
        bindTexture(program, "uBg", 1, bgTex);
        uniform(program, "uMode", blendMode.ordinal());
        uniform(program, "uBgRes", bgRes.x, bgRes.y);
        oglShape.draw(program, projM, modelM);
    }
}
