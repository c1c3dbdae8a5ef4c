#version 100
// The texture, or uColor where uUseTex is 0; premultiplied, faded by uColor.a.
precision mediump float;
uniform sampler2D uTex;
uniform vec4 uColor;
uniform float uUseTex;
varying vec2 vTex;

void main() {
    gl_FragColor = uUseTex > 0.5 ? texture2D(uTex, vTex) * uColor.a : uColor;
}
