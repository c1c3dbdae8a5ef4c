/*
 * Builds every GLSL program once. For each pair in FILES it reads the vertex and fragment sources
 * from assets, compiles and links them, and stores the program at the pair's index, so each id
 * constant must match its place in FILES. loadShaders must run on a thread with a current GLES
 * context; until it does, shader returns 0. Any read, compile or link failure throws
 * IllegalStateException with the file name and GL's log, and no later programs are built.
 */
package com.norvero.deleo;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/** Compiles and links the GLSL programs shipped in assets/shaders; ids index them. */
public class ShaderManager {
    public static final int NO_EFFECT = 0;
    public static final int BLUR = 1;
    /** Cut-out view: erased parts faded, so they can be brought back. */
    public static final int SELECT = 2;
    /** Erased parts transparent. */
    public static final int ALPHA_MASK = 3;
    public static final int BRUSH = 4;
    public static final int CUT_OUT_MASK = 5;
    public static final int MAGIC_WAND = 6;
    public static final int ADJUST = 7;
    public static final int BLEND = 8;

    /** Vertex and fragment shader of each program, by id. */
    private static final String[][] FILES = {{"main", "texture"}, {"main", "blur"}, {"main", "select"},
            {"main", "alpha_mask"}, {"main", "brush"}, {"main", "cut_out"}, {"main", "magic_wand"},
            {"main", "adjust"}, {"blend", "blend"}};

    /**
     * Created eagerly; programs stays all 0 until loadShaders runs.
     */
    private static final ShaderManager instance = new ShaderManager();
    private final int[] programs = new int[FILES.length];

    public static ShaderManager getInstance() {
        return instance;
    }

    public void loadShaders(Context context) {
        for (int i = 0; i < FILES.length; i++) {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(context, GLES20.GL_VERTEX_SHADER, FILES[i][0] + ".vert"));
            GLES20.glAttachShader(program, compile(context, GLES20.GL_FRAGMENT_SHADER, FILES[i][1] + ".frag"));
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0)
                throw new IllegalStateException(FILES[i][1] + ": " + GLES20.glGetProgramInfoLog(program));
            programs[i] = program;
        }
    }

    public int shader(int id) {
        // An id outside 0..8 throws ArrayIndexOutOfBoundsException.
        return programs[id];
    }

    private static int compile(Context context, int type, String file) {
        String source;
        // Files are read from assets/shaders/, for example shaders/main.vert.
        try (InputStream in = context.getAssets().open("shaders/" + file)) {
            // The \A delimiter matches only the start of the input, so next returns the whole file
            // as one token.
            source = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(file, e);
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            throw new IllegalStateException(file + ": " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
