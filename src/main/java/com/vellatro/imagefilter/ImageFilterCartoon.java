/*
 * Draws a cartoon effect with OpenGL ES 2.0 in two passes: the frame is first drawn into a
 * half-size offscreen texture, then a second program reads that texture back. The second program
 * darkens pixels where brightness changes sharply and averages colour everywhere else. onInit runs
 * after the base setup and builds the state the passes share: the second program and its
 * locations, the size uniform array, and a texture attached to a framebuffer. onDrawPre relies on
 * that state on every frame, so onInit has to run first. destroy frees what onInit made.
 */
package com.vellatro.imagefilter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class ImageFilterCartoon extends ImageFilter {

    private final static String TAG = "ImageFilterCartoon";

    /**
     * Pass-through shader that copies the external OES image unchanged. The constructor gives it
     * to the base filter together with the cartoon vertex shader.
     */
    protected final static String NO_EFFECT_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform samplerExternalOES inputNoEffectImageTexture;\n" +
            "\n" +
            "mediump vec3 srcColor;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputNoEffectImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Passes clip-space positions straight through and forwards only the xy of the texture
     * coordinate.
     */
    protected final static String CARTOON_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Pixels within 1% of any edge are painted white. Every other pixel reads its eight
     * neighbours, but not its own centre, and converts each to luma. A Sobel-style pair of
     * differences gives gxy, and g becomes 0 when its length is over 1, otherwise 1 minus the
     * length. g is then scaled by 255/200 = 1.275 and multiplies the neighbours' mean colour. For
     * example, a length of 0.2 gives 0.8 × 1.275 = 1.02, a flat area gives 1.275 (brighter), and a
     * strong edge gives black. The x offsets use u_Size.a and the y offsets use u_Size.b.
     */
    protected final static String CARTOON_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform mediump vec4 u_Size;\n" +
            "mediump vec3 srcColor;\n" +
            "mediump vec3 srcSumColor;\n" +
            "mediump vec3 rgb2y;\n" +
            "int srcR , srcG , srcB , indexR , indexG , indexB;\n" +
            "bool boolR , boolG , boolB;\n" +
            "mediump float y0, y1, y2, y3, y4, y5, y6, y7;\n" +
            "mediump float g;\n" +
            "mediump vec2 gxy;\n" +
            "highp vec2 coord, coord1, coord2, coord3, coord4;\n" +
            "mediump float stepW, stepH;\n" +
            "lowp vec2 a_Point;\n" +
            "void main()\n" +
            "{\n" +
            "    if (textureCoordinate.x < 0.01 || textureCoordinate.x > 0.99 || textureCoordinate.y < 0.01 || textureCoordinate.y > 0.99) {\n" +
            "        gl_FragColor.rgb = vec3(1.0, 1.0, 1.0);\n" +
            "    }\n" +
            "    else\n" +
            "    {\n" +
            "        srcSumColor = vec3(0.0, 0.0, 0.0);\n" +
            "        rgb2y = vec3(0.299, 0.587, 0.114);\n" +
            "        stepW = u_Size.b, stepH = u_Size.a;\n" +
            "        coord.x = textureCoordinate.x - stepH;\n" +
            "        coord.y = textureCoordinate.y - stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y0 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.y = textureCoordinate.y;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y1 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.y = textureCoordinate.y + stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y2 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.x = textureCoordinate.x;\n" +
            "        coord.y = textureCoordinate.y - stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y3 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.y = textureCoordinate.y + stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y4 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.x = textureCoordinate.x + stepH;\n" +
            "        coord.y = textureCoordinate.y - stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y5 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.y = textureCoordinate.y;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y6 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        coord.y = textureCoordinate.y + stepW;\n" +
            "        srcColor = texture2D(inputImageTexture, coord).rgb;\n" +
            "        y7 = dot(srcColor, rgb2y);\n" +
            "        srcSumColor += srcColor;\n" +
            "        gxy.y = (y2 - y0) + 2.0 * (y4 - y3) + (y7 - y5);\n" +
            "        gxy.x = (y0 - y5) + 2.0 * (y1 - y6) + (y2 - y7);\n" +
            "        g = length(gxy);\n" +
            "        g = g > 1.0 ? 0.0 : 1.0 - g;\n" +
            "        g = g * 255.0 / 200.0;\n" +
            "        gl_FragColor.rgb = srcSumColor / 8.0 * g;\n" +
            "    }\n" +
            "}";

    /**
     * Holds width, height, 1/width and 1/height, in that order. It is uploaded as u_Size. The
     * shader uses only the last two values; onDrawPre uses the first two for the viewport size.
     */
    float[] mSizeParams = {0f, 0f, 0f, 0f};

    /**
     * Holds the program handle and the locations for the second pass. glGet*Location returns -1
     * when the name is absent or was optimised out of the shader.
     */
    private int mCartoonGLProgId;
    private int mCartoonGLUniformTexture;
    private int mCartoonGLAttribPosition;
    private int mCartoonGLAttribTextureCoordinate;

    private int mCartoonGLUniformSize;

    /**
     * The framebuffer and its colour texture, both half the frame size. They hold the first pass's
     * output, and the second pass samples it.
     */
    private int mFrameBuffer;
    private int frameBufferTexture;

    @Override
    public void init(int width, int height) {
        super.init(width, height);
    }

    private FloatBuffer m_SubVertexCoordsBuffer;
    /**
     * The four clip-space corners, listed in triangle-fan order: top-left, bottom-left,
     * bottom-right, top-right.
     */
    private final float[] m_SubVertexCoords = {-1.0f, 1.0f, -1.0f, -1.0f,
            1.0f, -1.0f, 1.0f, 1.0f};

    private FloatBuffer m_SubTextureCoordsBuffer;
    /**
     * These texture coordinates match the corners above one for one, so clip-space top-left maps
     * to v = 1 and bottom-left maps to v = 0.
     */
    private final float[] m_SubTextureCoords = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            0.0f, 1.0f, 1.0f,};

    public ImageFilterCartoon() {
        // The base filter gets the pass-through fragment shader. The cartoon shader is compiled
        // separately in onInit.
        super(CARTOON_VERTEX_SHADER, NO_EFFECT_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);

        // The second program is kept apart from the base program, so both can be switched between
        // in one frame.
        mCartoonGLProgId = OpenGLUtils.loadProgram(CARTOON_VERTEX_SHADER, CARTOON_FRAGMENT_SHADER);
        Log.i(TAG, "mCartoonGLProgId = " + mCartoonGLProgId);

        mCartoonGLAttribPosition = GLES20.glGetAttribLocation(mCartoonGLProgId, "position");
        mCartoonGLUniformTexture = GLES20.glGetUniformLocation(mCartoonGLProgId, "inputImageTexture");
        mCartoonGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mCartoonGLProgId, "inputTextureCoordinate");
        mCartoonGLUniformSize = GLES20.glGetUniformLocation(mCartoonGLProgId, "u_Size");
        Log.i(TAG, "u_Size = " + mCartoonGLUniformSize);

        Log.i(TAG, "mCartoonGLAttribPosition = " + mCartoonGLAttribPosition + " , mCartoonGLUniformTexture = " + mCartoonGLUniformTexture
                + " , mCartoonGLAttribTextureCoordinate = " + mCartoonGLAttribTextureCoordinate);

        // GL reads vertex data from native memory, so the buffer is direct and uses native byte
        // order. position(0) rewinds after put; otherwise GL would start reading at the end.
        m_SubVertexCoordsBuffer = ByteBuffer
                .allocateDirect(m_SubVertexCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_SubVertexCoordsBuffer.put(m_SubVertexCoords).position(0);

        m_SubTextureCoordsBuffer = ByteBuffer
                .allocateDirect(m_SubTextureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_SubTextureCoordsBuffer.put(m_SubTextureCoords).position(0);

        // The width must be non-zero. A zero width makes the float step Infinity rather than
        // throwing.
        mSizeParams[0] = width;
        mSizeParams[1] = height;
        mSizeParams[2] = 1.0f / mSizeParams[0] ;
        mSizeParams[3] = 1.0f / mSizeParams[1] ;
        Log.i(TAG, "cartoon filter param :  w = " + mSizeParams[0] + " , h = " + mSizeParams[1]
                + " , fw = " + mSizeParams[2] + " , fh = " + mSizeParams[3]);

        int[] values = new int[1];
        GLES20.glGenTextures(1, values, 0);
        frameBufferTexture = values[0];

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        mFrameBuffer = frameBuffers[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture);
        // NEAREST makes each neighbour sample read a single texel. With no mipmap filter and
        // edge clamping, the texture is complete without mipmaps at any size, power of two or not.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Integer halving drops odd remainders, so 1281 × 721 gives 640 × 360. onDrawPre halves in
        // the same way, so the viewport matches the texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width/2,
                height/2, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // The texture becomes the colour target. Framebuffer 0 is then rebound so that setup
        // leaves the caller's render target in place.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                frameBufferTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    protected void onDrawPre(){
        // The whole frame goes into the half-size offscreen texture, whatever the viewport.
        int[] viewport = new int[4];
        // The caller's viewport is saved so it can be restored after the offscreen draw.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, (int) mSizeParams[0] / 2, (int) mSizeParams[1] / 2);
        // Draws the four-vertex fan with the program that is current when this is called, and the
        // result goes into the offscreen texture.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        // The program has to be made current before glUniform4fv, because uniforms are set on the
        // program in use.
        GLES20.glUseProgram(mCartoonGLProgId);
        GLES20.glUniform4fv(mCartoonGLUniformSize, 1, mSizeParams, 0);

        // The offscreen texture already holds the frame transformed by mMatrix, so it is read
        // back as it stands, through the coordinates put in the buffer by onInit.
        GLES20.glVertexAttribPointer(mCartoonGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, m_SubTextureCoordsBuffer);
        GLES20.glEnableVertexAttribArray(mCartoonGLAttribTextureCoordinate);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture);
        // The sampler reads unit 0, so the bind above reaches the shader only while texture unit 0
        // is active.
        GLES20.glUniform1i(mCartoonGLUniformTexture, 0);

        // Rebinding framebuffer 0 sends the next draw to the default target, not to the texture
        // being sampled.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Frees the cartoon program, offscreen texture and framebuffer created in onInit.
     */
    @Override
    public void destroy() {
        super.destroy();
        // GL silently ignores the name 0, so these calls do nothing for a handle whose creation
        // returned 0.
        GLES20.glDeleteProgram(mCartoonGLProgId);
        GLES20.glDeleteTextures(1, new int[] {frameBufferTexture}, 0);
        GLES20.glDeleteFramebuffers(1, new int[] {mFrameBuffer}, 0);
    }
}
