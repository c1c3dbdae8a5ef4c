/*
 * Draws the SELECT screen and runs the start-up fade that leads into it. While no step is set,
 * render() derives alpha from the time since startUpAnim(), asks for another frame until alpha
 * reaches 1, then sets the step to SELECT. Every frame draws the background centred in the left
 * half of the screen and the foreground in the right half, both faded by alpha.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.Utils;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.ColorM;
import com.norvero.deleo.data.GLMatrix;

/**
 * The SELECT step: the background and the foreground side by side on screen, each its texture or,
 * where there is none, its colour. The start-up animation fades them in, then the step is SELECT.
 */
public class SelectStepEffect extends Effect {
    public static final long START_UP_NANOS = 600_000_000L;

    public boolean startUp;
    public int foregroundTex = -1;
    public int backgroundTex = -1;
    /** The layer that REMOVE_TEXTURE drops. */
    public volatile Renderer.ImageLayerName layer = Renderer.ImageLayerName.FOREGROUND;
    private long startTime;

    public SelectStepEffect() {
        super(ShaderManager.NO_EFFECT);
        oglShape = UNIT_QUAD;
    }

    public void startUpAnim() {
        startUp = true;
        startTime = System.nanoTime();
    }

    @Override
    public void reset() {
        layer = Renderer.ImageLayerName.FOREGROUND;
    }

    @Override
    public void render() {
        float alpha = 1;
        if (StepControl.instance.curStep == null) {
            // Example: 300 ms after startUpAnim() alpha is 0.5. From 600 ms on it is 1.
            alpha = Math.min(1, (System.nanoTime() - startTime) / (float) START_UP_NANOS);
            if (alpha >= 1)
                StepControl.instance.setStep(StepControl.Step.SELECT);
            else
                GraphicalHandler.instance.redraw(GraphicalHandler.RedrawMode.NONE);
        }
        Renderer r = Renderer.instance;
        projM = r.screenProjM;
        // Fits two squares side by side: on a 1280 by 720 screen, side = min(640, 720) * 0.8 =
        // 512.
        float side = Math.min(Utils.screenWidth / 2f, Utils.screenHeight) * 0.8f;
        drawLayer(backgroundTex, r.bgColor, r.bImgW, r.bImgH, Utils.screenWidth / 4f, side, alpha);
        drawLayer(foregroundTex, r.fgColor, r.fImgW, r.fImgH, Utils.screenWidth * 3 / 4f, side, alpha);
    }

    /** The layer fitted in a side x side square centred at (x, screen centre), upright. */
    private void drawLayer(int texture, ColorM.HSL hsl, int w, int h, float x, float side, float alpha) {
        float sw = side, sh = side;
        if (texture != -1) {
            // The longer side fills the square: a 2000 by 1000 image with side 512 becomes 512 by
            // 256. Without a texture, the whole square is filled with the colour.
            sw = side * w / Math.max(w, h);
            sh = side * h / Math.max(w, h);
        }
        modelM = GLMatrix.identity();
        modelM.translate(x, Utils.screenHeight / 2f, 0);
        // The negative y scale flips the quad so the image shows upright.
        modelM.scale(sw, -sh, 1);
        ColorM.RGB c = hsl.toRGB();
        GLES20.glUseProgram(program);
        // Unit 0 gets texture 0 when there is none, and uUseTex 0 then selects the colour.
        bindTexture(program, "uTex", 0, Math.max(texture, 0));
        uniform(program, "uUseTex", texture == -1 ? 0 : 1);
        // RGB is scaled by alpha as well, keeping the colour premultiplied while it fades.
        uniform(program, "uColor", c.r * alpha, c.g * alpha, c.b * alpha, alpha);
        oglShape.draw(program, projM, modelM);
    }
}
