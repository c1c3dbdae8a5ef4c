/*
 * Holds RGB and HSL colours and converts between them with the hexagonal HSL formulas:
 * HSL.set(int) reads an Android colour int, and toRGB gives channels back in 0..1.
 */
package com.norvero.deleo.data;

import android.graphics.Color;

public class ColorM {
    /** Channels in 0..1. */
    public static class RGB {
        public float r, g, b;

        public void set(RGB other) {
            r = other.r;
            g = other.g;
            b = other.b;
        }
    }

    /** Hue in degrees 0..360, saturation and lightness in 0..1. */
    public static class HSL {
        public float h, s, l;

        public HSL(float h, float s, float l) {
            set(h, s, l);
        }

        public void set(float h, float s, float l) {
            this.h = h;
            this.s = s;
            this.l = l;
        }

        public void set(int color) {
            // Alpha is ignored.
            float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
            l = (max + min) / 2;
            // For pure red (1, 0, 0), max 1 and min 0 give l 0.5, d 1 and s 1.
            s = d == 0 ? 0 : d / (1 - Math.abs(2 * l - 1));
            if (d == 0)
                h = 0;
            else if (max == r)
                h = 60 * (((g - b) / d + 6) % 6);
            else if (max == g)
                h = 60 * ((b - r) / d + 2);
            else
                h = 60 * ((r - g) / d + 4);
        }

        public RGB toRGB() {
            // c is the chroma, x the second-largest channel before the offset, and m the offset
            // that brings lightness back.
            float c = (1 - Math.abs(2 * l - 1)) * s;
            float x = c * (1 - Math.abs((h / 60) % 2 - 1));
            float m = l - c / 2;
            float[] rgb;
            // The hue is wrapped into 0..360 first, so any hue picks one of six sectors. h 330, s
            // 1, l 0.5 gives sector 5, c 1, x 0.5 and m 0, so (1, 0, 0.5).
            switch ((int) (((h % 360) + 360) % 360 / 60)) {
                case 0: rgb = new float[] {c, x, 0}; break;
                case 1: rgb = new float[] {x, c, 0}; break;
                case 2: rgb = new float[] {0, c, x}; break;
                case 3: rgb = new float[] {0, x, c}; break;
                case 4: rgb = new float[] {x, 0, c}; break;
                default: rgb = new float[] {c, 0, x};
            }
            RGB out = new RGB();
            out.r = rgb[0] + m;
            out.g = rgb[1] + m;
            out.b = rgb[2] + m;
            return out;
        }
    }
}
