#version 100
attribute vec4 aPos;
attribute vec2 aTex;
uniform mat4 uProjM;
uniform mat4 uModelM;
varying vec2 vTex;

void main() {
    vTex = aTex;
    gl_Position = uProjM * uModelM * aPos;
}
