/*
 * Draws the eraser brush's outline on screen as a ring of width 2 around touch, with radius half
 * of ee's brush size; ee must be set before render().
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;

import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderManager;

/** The brush's outline at the touch point, on screen. */
public class EraserContour extends Effect {
    public PointF touch = new PointF();
    public EraserEffect ee;

    public EraserContour() {
        super(ShaderManager.BRUSH);
    }

    @Override
    public void render() {
        EraserEffect.drawSegment(program, Renderer.instance.screenProjM, touch, touch, ee.brushSettings.size / 2,
                false, 2, 0.8f);
    }
}
