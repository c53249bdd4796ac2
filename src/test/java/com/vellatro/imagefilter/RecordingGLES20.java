/*
 * Under Robolectric, replaces a chosen set of GLES20 calls with recorders. Each recorder appends
 * one readable line to the static calls list, in call order. The pixel arrays given to
 * glTexImage2D are kept as well. Both lists are static, so tests clear them before each case.
 * glViewport and glGetIntegerv together let code read back the last viewport it set.
 */
package com.vellatro.imagefilter;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records what the code asks of GL, as "name arguments" lines; the fakes of ShadowGLES20 stay.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    static final List<String> calls = new ArrayList<>();
    static final List<byte[]> textures = new ArrayList<>();
    private static int[] viewport = new int[4];

    /**
     * Keeps the log's order; the space is part of the prefix, so a name matches only as a line's
     * whole first word.
     */
    static List<String> calls(String... names) {
        List<String> result = new ArrayList<>();
        for (String call : calls) {
            for (String name : names) {
                if (call.startsWith(name + " ")) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport = new int[] {x, y, width, height};
        calls.add("viewport " + x + "," + y + "," + width + "," + height);
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        // Copies the last viewport whatever name is asked for; before any glViewport, that is four
        // zeros.
        System.arraycopy(viewport, 0, params, offset, 4);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        calls.add("framebuffer " + framebuffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // The target prints as a number: the camera's GL_TEXTURE_EXTERNAL_OES is 36197.
        calls.add("bind " + target + "," + texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // The mode prints as a number: GL_TRIANGLE_FAN is 6, so one quad logs as "draw 6,0,4".
        calls.add("draw " + mode + "," + first + "," + count);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        calls.add("source " + source);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        calls.add("use " + program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        calls.add("deleteProgram " + program);
    }

    @Implementation
    protected static void glTexParameterf(int target, int name, float value) {
        calls.add("texParameter " + name + "," + (int) value);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        calls.add("texImage " + width + "," + height);
        if (pixels != null) {
            // array() is the wrapped array itself, not a copy, so the entry shows what the
            // caller's array holds at the time it is read.
            textures.add(((ByteBuffer) pixels).array());
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        // Reads from a duplicate, so the caller's buffer position is left where it was.
        float[] values = new float[ptr.remaining()];
        ((FloatBuffer) ptr).duplicate().get(values);
        calls.add("attrib " + Arrays.toString(values));
    }

    @Implementation
    protected static void glUniform1f(int location, float value) {
        calls.add("uniform " + value);
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] value, int offset) {
        calls.add("uniform " + Arrays.toString(value));
    }

    @Implementation
    protected static void glUniformMatrix2fv(int location, int count, boolean transpose, float[] value, int offset) {
        // All uniform kinds share one prefix; glUniform1i and glUniformMatrix4fv are not recorded.
        calls.add("uniform " + Arrays.toString(value));
    }
}
