/*
 * Stores a translation and a uniform scale, starting at no translation and scale 1.
 */
package com.norvero.deleo.data;

/** A translation t and a uniform scale s. */
public class Position {
    public static class Vec3 {
        public float x, y, z;

        public void set(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public final Vec3 t = new Vec3();
    public float s = 1;
}
