#version 100
// The crop blended with the background under it: 0 normal, 1 multiply, 2 screen, 3 overlay,
// 4 darken, 5 lighten. Premultiplied in and out; the crop's alpha is kept.
precision mediump float;
uniform sampler2D uFg;
uniform sampler2D uBg;
uniform float uMode;
varying vec2 vTex;
varying vec2 vBgTex;

void main() {
    vec4 f = texture2D(uFg, vTex);
    vec4 bp = texture2D(uBg, vBgTex);
    vec3 s = f.a > 0.0 ? f.rgb / f.a : vec3(0.0);
    vec3 b = bp.a > 0.0 ? bp.rgb / bp.a : vec3(0.0);
    vec3 r = s;
    if (uMode > 4.5)
        r = max(s, b);
    else if (uMode > 3.5)
        r = min(s, b);
    else if (uMode > 2.5)
        r = mix(2.0 * s * b, 1.0 - 2.0 * (1.0 - s) * (1.0 - b), step(0.5, b));
    else if (uMode > 1.5)
        r = 1.0 - (1.0 - s) * (1.0 - b);
    else if (uMode > 0.5)
        r = s * b;
    gl_FragColor = vec4(r * f.a, f.a);
}
