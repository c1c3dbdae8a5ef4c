/*
 * Runs the magic wand on the bound mask. init() reads the source image back once. Each render()
 * treats the eraser line's last point as the tap, samples the seed colour there from that copy,
 * and draws UNIT_QUAD with CLIP_M, passing the source texture, seed and threshold to the shader.
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.norvero.deleo.FBORenderer;
import com.norvero.deleo.ShaderManager;

import java.nio.ByteBuffer;

/**
 * Erases, in the bound mask, the pixels whose colour is within threshold of the colour at the
 * tapped point: the last point of the eraser's line, in mask pixels.
 */
public class MagicWandEffect extends Effect {
    public volatile float threshold = 0.15f;
    public EraserEffect ee;
    private int sourceTex = -1;
    private ByteBuffer sourcePixels;
    private int sourceW, sourceH, maskW, maskH;

    public MagicWandEffect() {
        super(ShaderManager.MAGIC_WAND);
    }

    /** Takes the colours of source, read back once, for taps on mask. */
    public void init(FBORenderer source, FBORenderer mask) {
        sourceTex = source.fboTex;
        sourcePixels = source.readPixels();
        sourceW = source.fboW;
        sourceH = source.fboH;
        maskW = mask.fboW;
        maskH = mask.fboH;
    }

    @Override
    public void render() {
        if (sourcePixels == null || ee.eraseLine.isEmpty())
            return;
        PointF tap = ee.eraseLine.get(ee.eraseLine.size() - 1);
        // Maps mask pixels to source pixels, clamped to the image. Example: tap x 500 on a
        // 1000-wide mask over a 2000-wide source samples x 1000.
        int x = Math.min(sourceW - 1, Math.max(0, (int) (tap.x * sourceW / maskW)));
        int y = Math.min(sourceH - 1, Math.max(0, (int) (tap.y * sourceH / maskH)));
        // RGBA layout, four bytes per pixel, rows of sourceW pixels.
        int i = (y * sourceW + x) * 4;
        GLES20.glUseProgram(program);
        bindTexture(program, "uTex", 0, sourceTex);
        uniform(program, "uSeed", (sourcePixels.get(i) & 0xff) / 255f, (sourcePixels.get(i + 1) & 0xff) / 255f,
                (sourcePixels.get(i + 2) & 0xff) / 255f);
        uniform(program, "uThreshold", threshold);
        UNIT_QUAD.draw(program, IDENTITY, CLIP_M);
    }

    @Override
    public void reset() {
        sourcePixels = null;
        threshold = 0.15f;
    }
}
