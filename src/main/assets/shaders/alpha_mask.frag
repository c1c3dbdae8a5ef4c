#version 100
// The image through its mask (white erased): erased parts transparent.
precision mediump float;
uniform sampler2D uTex;
uniform sampler2D uMask;
uniform vec4 uColor;
uniform float uUseTex;
varying vec2 vTex;

void main() {
    vec4 c = uUseTex > 0.5 ? texture2D(uTex, vTex) : uColor;
    gl_FragColor = c * (1.0 - texture2D(uMask, vTex).r);
}
