/*
 * Wraps a 16-float array for android.opengl.Matrix, so effects can build model and projection
 * matrices and pass m straight to glUniformMatrix4fv.
 */
package com.norvero.deleo.data;

import android.opengl.Matrix;

/**
 * A 4x4 column-major matrix. translate, rotate and scale multiply on the right, so the last call
 * applies first to a point.
 */
public class GLMatrix {
    /**
     * The array is final, but every operation changes its contents in place.
     */
    public final float[] m = new float[16];

    public static GLMatrix identity() {
        GLMatrix matrix = new GLMatrix();
        matrix.setIdentity();
        return matrix;
    }

    public static GLMatrix orthoM(float left, float right, float bottom, float top, float near, float far) {
        GLMatrix matrix = new GLMatrix();
        // The box maps onto clip space: orthoM(0, 1280, 0, 960, -1, 1) puts (0, 0) at (-1, -1),
        // with y growing upward.
        Matrix.orthoM(matrix.m, 0, left, right, bottom, top, near, far);
        return matrix;
    }

    public void setIdentity() {
        Matrix.setIdentityM(m, 0);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(m, 0, x, y, z);
    }

    public void rotate(float degrees, float x, float y, float z) {
        Matrix.rotateM(m, 0, degrees, x, y, z);
    }

    /**
     * A negative factor mirrors that axis, as CLIP_M does with y.
     */
    public void scale(float x, float y, float z) {
        Matrix.scaleM(m, 0, x, y, z);
    }
}
