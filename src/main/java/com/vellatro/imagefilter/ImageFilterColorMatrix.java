package com.vellatro.imagefilter;

import android.opengl.GLES20;

/**
 * Applies a 4x4 colour matrix to each RGBA pixel: the first four values give red, the next four
 * green, and so on.
 */
class ImageFilterColorMatrix extends ImageFilter {

    // Uploaded as is, the rows become the mat4's columns: color * colorMatrix takes row i for
    // channel i.
    protected final static String COLOR_MATRIX_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "uniform mat4 colorMatrix;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * colorMatrix;\n" +
            "}";

    private final float[] mColorMatrix;
    private int mColorMatrixLocation;

    public ImageFilterColorMatrix(float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER, COLOR_MATRIX_FRAGMENT_SHADER);
        mColorMatrix = colorMatrix;
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);
        mColorMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "colorMatrix");
    }

    @Override
    protected void onDrawPre() {
        GLES20.glUniformMatrix4fv(mColorMatrixLocation, 1, false, mColorMatrix, 0);
    }
}
