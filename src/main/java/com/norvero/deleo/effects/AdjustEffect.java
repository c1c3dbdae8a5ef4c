/*
 * Draws a layer's texture or flat colour through the adjust program, passing brightness, contrast
 * and saturation from its settings as one vec3.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.data.ColorM;
import com.norvero.deleo.data.LayerSettings;

/** Draws texture (or color where texture is -1) with the adjust values of settings. */
public class AdjustEffect extends Effect {
    public final LayerSettings settings = new LayerSettings();
    public final ColorM.RGB color = new ColorM.RGB();
    public int texture = -1;

    public AdjustEffect() {
        super(ShaderManager.ADJUST);
    }

    @Override
    public void render() {
        GLES20.glUseProgram(program);
        textureOrColor(program, texture, color);
        uniform(program, "uAdjust", settings.brightness, settings.contrast, settings.saturation);
        // oglShape starts null, so it must be set before the first render.
        oglShape.draw(program, projM, modelM);
    }
}
