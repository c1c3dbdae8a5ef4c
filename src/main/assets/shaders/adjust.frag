#version 100
// The texture (or uColor) with brightness, contrast and saturation (uAdjust), each 0 when neutral.
precision mediump float;
uniform sampler2D uTex;
uniform vec4 uColor;
uniform float uUseTex;
uniform vec3 uAdjust;
varying vec2 vTex;

void main() {
    vec4 c = uUseTex > 0.5 ? texture2D(uTex, vTex) : uColor;
    vec3 rgb = c.a > 0.0 ? c.rgb / c.a : vec3(0.0);
    rgb += uAdjust.x;
    rgb = (rgb - 0.5) * (1.0 + uAdjust.y) + 0.5;
    rgb = mix(vec3(dot(rgb, vec3(0.299, 0.587, 0.114))), rgb, 1.0 + uAdjust.z);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0) * c.a, c.a);
}
