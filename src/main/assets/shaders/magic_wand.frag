#version 100
// White (erased) where the source colour is within uThreshold of uSeed, transparent elsewhere.
precision mediump float;
uniform sampler2D uTex;
uniform vec3 uSeed;
uniform float uThreshold;
varying vec2 vTex;

void main() {
    vec4 c = texture2D(uTex, vTex);
    gl_FragColor = vec4(step(distance(c.rgb, uSeed), uThreshold) * step(0.001, c.a));
}
