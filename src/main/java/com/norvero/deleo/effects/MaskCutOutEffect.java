/*
 * Holds the chosen preset cut-out shape and draws it. setMaskType() also flags the renderer to
 * rebuild the crop mask and requests a full redraw, so a change shows on the next frame.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderManager;

/** A preset cut-out: render() draws the chosen shape's mask over the whole bound mask. */
public class MaskCutOutEffect extends Effect {
    public enum MaskType {NONE, ELLIPSE, RECTANGLE}

    private volatile MaskType maskType = MaskType.NONE;

    public MaskCutOutEffect() {
        super(ShaderManager.CUT_OUT_MASK);
        oglShape = UNIT_QUAD;
        modelM = CLIP_M;
    }

    public MaskType getMaskType() {
        return maskType;
    }

    /** Chooses the mask; NONE goes back to erasing by hand. The cut-out changes with it. */
    public void setMaskType(MaskType maskType) {
        this.maskType = maskType;
        Renderer.instance.reinitCropMask = true;
        GraphicalHandler.instance.redraw(GraphicalHandler.RedrawMode.ALL);
    }

    @Override
    public void reset() {
        maskType = MaskType.NONE;
    }

    @Override
    public void render() {
        GLES20.glUseProgram(program);
        // The shader receives the ordinal (NONE 0, ELLIPSE 1, RECTANGLE 2), so reordering the enum
        // changes what is drawn.
        uniform(program, "uShape", maskType.ordinal());
        oglShape.draw(program, projM, modelM);
    }
}
