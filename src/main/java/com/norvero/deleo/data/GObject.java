/*
 * Keeps a mesh in direct, native-order buffers that GL can read as client-side vertex arrays, and
 * draws it as indexed triangles with any program that has aPos, aTex, uProjM and uModelM. The
 * constructor makes no GL calls, so only draw needs the GL thread.
 */
package com.norvero.deleo.data;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** A mesh: x, y, z vertices, triangle indices and texture coordinates. */
public class GObject {
    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private final ShortBuffer inds;
    private final int count;

    public GObject(float[] vertices, short[] inds, float[] texCoords) {
        // Four bytes per float and two per short.
        this.vertices = buffer(vertices.length * 4).asFloatBuffer().put(vertices);
        this.texCoords = buffer(texCoords.length * 4).asFloatBuffer().put(texCoords);
        this.inds = buffer(inds.length * 2).asShortBuffer().put(inds);
        // put leaves each position at the end, so all three are rewound for GL to read from the
        // start.
        this.vertices.position(0);
        this.texCoords.position(0);
        this.inds.position(0);
        // The number of indices, not triangles: 6 for the quad, which is two triangles.
        count = inds.length;
    }

    private static ByteBuffer buffer(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** Draws with the program in use: attributes aPos and aTex, uniforms uProjM and uModelM. */
    public void draw(int program, GLMatrix projM, GLMatrix modelM) {
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(pos);
        // Three floats per vertex, tightly packed, so the stride is 0.
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uProjM"), 1, false, projM.m, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModelM"), 1, false, modelM.m, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, inds);
        // Disabling the arrays keeps a later draw from reading these buffers through arrays it did
        // not set up.
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }
}
