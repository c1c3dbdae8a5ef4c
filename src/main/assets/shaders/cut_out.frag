#version 100
// A preset cut-out mask over the whole image: white (erased) outside the shape.
precision mediump float;
uniform float uShape; // 1 ellipse, 2 rectangle
varying vec2 vTex;

void main() {
    vec2 p = abs(vTex - 0.5) * 2.0;
    float inside = uShape < 1.5 ? step(length(p), 0.9) : step(max(p.x, p.y), 0.9);
    gl_FragColor = vec4(vec3(1.0 - inside), 1.0);
}
