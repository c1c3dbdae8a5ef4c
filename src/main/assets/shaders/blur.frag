#version 100
// One pass of a 9-tap Gaussian blur along uStep (direction / resolution), linear-sampled.
precision mediump float;
uniform sampler2D uTex;
uniform vec2 uStep;
varying vec2 vTex;

void main() {
    vec4 c = texture2D(uTex, vTex) * 0.2270270;
    c += (texture2D(uTex, vTex + uStep * 1.3846154) + texture2D(uTex, vTex - uStep * 1.3846154)) * 0.3162162;
    c += (texture2D(uTex, vTex + uStep * 3.2307692) + texture2D(uTex, vTex - uStep * 3.2307692)) * 0.0702703;
    gl_FragColor = c;
}
