package com.vellatro.imagefilter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base filter: draws the camera's external texture over the current viewport through its
 * program. With the default shaders it copies the frame unchanged.
 */
public class ImageFilter {

    /**
     * Positions as given, texture coordinates handed on: the vertex shader of every filter.
     */
    protected final static String NO_FILTER_VERTEX_SHADER = ImageFilterCartoon.CARTOON_VERTEX_SHADER;

    /**
     * Start of every fragment shader over the camera's external texture.
     */
    protected final static String FRAGMENT_SHADER_HEADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n";

    protected final static String NO_FILTER_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final String mVertexShader;
    private final String mFragmentShader;

    protected int mGLProgId;
    private int mGLAttribPosition;
    private int mGLAttribTextureCoordinate;
    private int mGLUniformTexture;

    private int mWidth, mHeight;
    private boolean mIsInitialized = false;

    /**
     * The camera's SurfaceTexture transform of the last draw, 4x4 column-major.
     */
    protected float[] mMatrix;

    // A triangle fan: top-left, bottom-left, bottom-right, top-right.
    private final float[] m_VertexCoords = {-1.0f, 1.0f, -1.0f, -1.0f,
            1.0f, -1.0f, 1.0f, 1.0f};
    private final float[] m_TextureCoords = {0.0f, 1.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 1.0f, 1.0f};
    private FloatBuffer m_VertexCoordsBuffer;
    private FloatBuffer m_TextureCoordsBuffer;

    public ImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public ImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Runs on every frame: the GL side is built on the first call and rebuilt for a new size.
     */
    public void init(int width, int height) {
        if (mIsInitialized && width == mWidth && height == mHeight) {
            return;
        }
        if (mIsInitialized) {
            destroy();
        }
        mWidth = width;
        mHeight = height;
        onInit(width, height);
        mIsInitialized = true;
    }

    protected void onInit(int width, int height) {
        mGLProgId = OpenGLUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");

        m_VertexCoordsBuffer = ByteBuffer.allocateDirect(m_VertexCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_VertexCoordsBuffer.put(m_VertexCoords).position(0);
        m_TextureCoordsBuffer = ByteBuffer.allocateDirect(m_TextureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Hook for subclasses: the program is in use, the attributes are set and the camera texture
     * is bound on unit 0, the active unit; the quad is drawn right after it returns.
     */
    protected void onDrawPre() {
    }

    public void onDraw(int textureID, float[] camMatrix) {
        mMatrix = camMatrix;
        GLES20.glUseProgram(mGLProgId);

        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, m_VertexCoordsBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        m_TextureCoordsBuffer.clear();
        m_TextureCoordsBuffer.put(transformTextureCoordinates(m_TextureCoords, mMatrix)).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, m_TextureCoordsBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        onDrawPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
    }

    /**
     * Applies the 4x4 column-major matrix to each (s, t, 0, 1) pair of coords.
     */
    protected float[] transformTextureCoordinates(float[] coords, float[] matrix) {
        float[] result = new float[coords.length];
        for (int i = 0; i < coords.length; i += 2) {
            result[i] = matrix[0] * coords[i] + matrix[4] * coords[i + 1] + matrix[12];
            result[i + 1] = matrix[1] * coords[i] + matrix[5] * coords[i + 1] + matrix[13];
        }
        return result;
    }

    /**
     * Frees what onInit made; the next init builds it again.
     */
    public void destroy() {
        GLES20.glDeleteProgram(mGLProgId);
        mIsInitialized = false;
    }
}
