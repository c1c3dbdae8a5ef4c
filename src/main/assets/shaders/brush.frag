#version 100
// A brush stroke segment of length uLen and radius uRadius, drawn on a quad that covers it:
// hard (uSoft 0) or fading to the edge (uSoft 1); a ring of width uRing when uRing > 0.
precision mediump float;
uniform float uLen;
uniform float uRadius;
uniform float uSoft;
uniform float uRing;
uniform vec4 uColor;
varying vec2 vTex;

void main() {
    vec2 p = (vTex - 0.5) * vec2(uLen + 2.0 * uRadius, 2.0 * uRadius);
    float d = length(vec2(max(abs(p.x) - uLen * 0.5, 0.0), p.y));
    float a = uSoft > 0.5 ? 1.0 - smoothstep(0.0, uRadius, d) : step(d, uRadius);
    if (uRing > 0.0)
        a = step(uRadius - uRing, d) * step(d, uRadius);
    gl_FragColor = uColor * a;
}
