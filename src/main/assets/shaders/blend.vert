#version 100
// The crop at its own size; uModelM places it on the background, whose texture coordinates
// vBgTex are the placed point over the background's size uBgRes.
attribute vec4 aPos;
attribute vec2 aTex;
uniform mat4 uProjM;
uniform mat4 uModelM;
uniform vec2 uBgRes;
varying vec2 vTex;
varying vec2 vBgTex;

void main() {
    vTex = aTex;
    vBgTex = (uModelM * aPos).xy / uBgRes;
    gl_Position = uProjM * aPos;
}
