/*
 * Holds one layer's placement and adjust values, and copies them field by field so two instances
 * never share a Position.
 */
package com.norvero.deleo.data;

/**
 * Placement of a layer (pos, rotation rz in degrees, flips of 1 or -1) and its adjust values,
 * each 0 when neutral, -1..1 otherwise.
 */
public class LayerSettings {
    public final Position pos = new Position();
    public float rz;
    public int flipH = 1;
    public int flipV = 1;
    public float brightness;
    public float contrast;
    public float saturation;

    public void reset() {
        // Copies a fresh instance: t 0, s 1, rz 0, both flips 1 and all adjust values 0.
        new LayerSettings().copyTo(this);
    }

    public void copyTo(LayerSettings other) {
        other.pos.t.set(pos.t.x, pos.t.y, pos.t.z);
        other.pos.s = pos.s;
        other.rz = rz;
        other.flipH = flipH;
        other.flipV = flipV;
        other.brightness = brightness;
        other.contrast = contrast;
        other.saturation = saturation;
    }
}
