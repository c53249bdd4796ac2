package com.vellatro.imagefilter;

import android.opengl.GLES20;

/**
 * A rippling water distortion that moves on every frame. The ripples run along a direction turned
 * by the sensor orientation, so that they run the same way on screen, and sway across it.
 */
class ImageFilterWater extends ImageFilter {

    protected final static String WATER_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "uniform vec2 direction;\n" +
            "uniform float time;\n" +
            "void main()\n" +
            "{\n" +
            "    float wave = sin(dot(textureCoordinate, direction) * 40.0 - time);\n" +
            "    vec2 offset = vec2(-direction.y, direction.x) * 0.01 * wave;\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate + offset);\n" +
            "}";

    private final float[] mDirection;
    private float mTime = 0.0f;
    private int mDirectionLocation;
    private int mTimeLocation;

    public ImageFilterWater(int sensorOrientation) {
        super(NO_FILTER_VERTEX_SHADER, WATER_FRAGMENT_SHADER);
        double angle = Math.toRadians(sensorOrientation);
        mDirection = new float[] {(float) Math.cos(angle), (float) Math.sin(angle)};
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);
        mDirectionLocation = GLES20.glGetUniformLocation(mGLProgId, "direction");
        mTimeLocation = GLES20.glGetUniformLocation(mGLProgId, "time");
    }

    @Override
    protected void onDrawPre() {
        mTime += 0.2f;
        GLES20.glUniform2fv(mDirectionLocation, 1, mDirection, 0);
        GLES20.glUniform1f(mTimeLocation, mTime);
    }
}
