/*
 * Static GL helpers for the filters and labels: they build a program from two shader sources and
 * make linear-filtered, edge-clamped 2D textures. Compile and link failures are logged and return
 * 0 rather than throwing. Every call works on the current context.
 */
package com.vellatro.imagefilter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    /**
     * Compiles both shaders and links them; on failure logs the info log and returns 0.
     */
    static int loadProgram(String vertexShader, String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // If only one shader failed, the other is deleted too; glDeleteShader ignores 0, so
        // neither side needs its own check.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Attached shaders are only flagged here and are freed along with the program, so nothing
        // is left behind on success.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Uploads tightly packed RGB bytes as a new texture.
     */
    static int loadTexture(byte[] rgb, int width, int height) {
        int texture = createTexture();
        // rgb must hold width * height * 3 bytes, and its rows meet GL's default 4-byte unpack
        // alignment: 512 texels make 1536 bytes, a multiple of 4.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0,
                GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
        return texture;
    }

    /**
     * A new linear-filtered, edge-clamped GL_TEXTURE_2D, bound on the active unit.
     */
    static int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // A minifying filter without mipmaps and clamped wrapping keep a texture of any size
        // complete under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is deleted before 0 is returned, so loadProgram only has to delete the
        // one that compiled.
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
