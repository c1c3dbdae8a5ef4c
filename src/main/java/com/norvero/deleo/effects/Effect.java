/*
 * Base of the effects. Each holds the linked program of its shader id and draws oglShape with
 * modelM and projM when run as a render routine, for example through FBORenderer.render. Static
 * helpers bind textures to units, set float uniforms by count, and copy a texture over a whole
 * target with the plain program. The static quad and matrices are shared by every effect, so
 * changing CLIP_M would change every copy.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.FBORenderer;
import com.norvero.deleo.ShaderManager;
import com.norvero.deleo.Utils;
import com.norvero.deleo.data.ColorM;
import com.norvero.deleo.data.GLMatrix;
import com.norvero.deleo.data.GObject;

/** A GL program from ShaderManager drawing oglShape with modelM and projM. */
public abstract class Effect implements FBORenderer.RenderRoutine {
    protected static final GObject UNIT_QUAD = new GObject(Utils.vertices, Utils.inds, Utils.texCoords);
    /** Scales UNIT_QUAD over all of clip space, texture row 0 on the target's row 0: a copy keeps rows in place. */
    protected static final GLMatrix CLIP_M = GLMatrix.identity();
    protected static final GLMatrix IDENTITY = GLMatrix.identity();

    static {
        // The ±0.5 corners become ±1. The negative y puts the corners with texture v 0 at clip y
        // -1, the target's row 0.
        CLIP_M.scale(2, -2, 1);
    }

    public GObject oglShape;
    /**
     * Each effect starts with its own identity matrices, which callers change in place.
     */
    public GLMatrix modelM = GLMatrix.identity();
    public GLMatrix projM = GLMatrix.identity();
    protected final int program;

    protected Effect(int shaderId) {
        // The id is read once, so an effect built before loadShaders keeps 0.
        program = ShaderManager.getInstance().shader(shaderId);
    }

    /** Puts the effect back as it was created, for a new project. */
    public void reset() {
    }

    protected static void bindTexture(int program, String uniform, int unit, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler uniform gets the unit index, not the texture id.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit);
    }

    protected static void uniform(int program, String uniform, float... v) {
        int location = GLES20.glGetUniformLocation(program, uniform);
        // One to three values pick the matching call; four or more set only the first four; none
        // throws ArrayIndexOutOfBoundsException.
        switch (v.length) {
            case 1: GLES20.glUniform1f(location, v[0]); break;
            case 2: GLES20.glUniform2f(location, v[0], v[1]); break;
            case 3: GLES20.glUniform3f(location, v[0], v[1], v[2]); break;
            default: GLES20.glUniform4f(location, v[0], v[1], v[2], v[3]);
        }
    }

    /** Draws texture over the whole bound target, rows in place. */
    protected static void copy(int texture) {
        int p = ShaderManager.getInstance().shader(ShaderManager.NO_EFFECT);
        GLES20.glUseProgram(p);
        textureOrColor(p, texture, null);
        // The projection is the identity because CLIP_M already lands in clip space.
        UNIT_QUAD.draw(p, IDENTITY, CLIP_M);
    }

    /** Sets uTex or, for texture -1, the opaque colour uColor, as the shaders with uUseTex read them. */
    protected static void textureOrColor(int program, int texture, ColorM.RGB color) {
        // Sent as a float, 0 or 1.
        uniform(program, "uUseTex", texture == -1 ? 0 : 1);
        if (texture == -1)
            uniform(program, "uColor", color.r, color.g, color.b, 1);
        else
            uniform(program, "uColor", 1, 1, 1, 1);
        // For a colour, GL's texture 0 is bound, and uTex still names unit 0.
        bindTexture(program, "uTex", 0, texture == -1 ? 0 : texture);
    }
}
