/*
 * Each render() is one pass over texture with the current projM and modelM: either a plain
 * textured draw or one directional blur step.
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.norvero.deleo.ShaderManager;

/** Draws texture as it is or, with blur, one blur pass along dir with pixel step 1 / res. */
public class NoEffect extends Effect {
    public int texture = -1;
    public boolean blur;
    public PointF dir = new PointF(1, 0);
    public PointF res = new PointF(1, 1);
    private final int blurProgram = ShaderManager.getInstance().shader(ShaderManager.BLUR);

    public NoEffect() {
        super(ShaderManager.NO_EFFECT);
    }

    @Override
    public void render() {
        int p = blur ? blurProgram : program;
        GLES20.glUseProgram(p);
        bindTexture(p, "uTex", 0, texture);
        if (blur)
            uniform(p, "uStep", dir.x / res.x, dir.y / res.y);
        else {
            uniform(p, "uUseTex", 1);
            uniform(p, "uColor", 1, 1, 1, 1);
        }
        oglShape.draw(p, projM, modelM);
    }
}
