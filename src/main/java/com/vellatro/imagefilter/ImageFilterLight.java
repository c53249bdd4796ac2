package com.vellatro.imagefilter;

import android.opengl.GLES20;

/**
 * A light leak: the light texture screened over the frame, turned by the sensor orientation and
 * mirrored for the front camera so that it sits the same way on screen.
 */
class ImageFilterLight extends ImageFilter {

    protected final static String LIGHT_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "uniform sampler2D lightTexture;\n" +
            "uniform mat2 lightMatrix;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 light = texture2D(lightTexture, lightMatrix * (textureCoordinate - 0.5) + 0.5).rgb;\n" +
            "    gl_FragColor = vec4(1.0 - (1.0 - color.rgb) * (1.0 - light), color.a);\n" +
            "}";

    // A copy: the engine's buffer is shared and refilled for the next filter it builds.
    private final byte[] mLight;
    // Column-major 2x2: a turn back by the sensor orientation, then a mirror for the front camera.
    private final float[] mLightMatrix;
    private int mLightTexture;
    private int mLightTextureLocation;
    private int mLightMatrixLocation;

    public ImageFilterLight(int sensorOrientation, boolean isFront, byte[] light) {
        super(NO_FILTER_VERTEX_SHADER, LIGHT_FRAGMENT_SHADER);
        mLight = light.clone();
        double angle = Math.toRadians(-sensorOrientation);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float mirror = isFront ? -1.0f : 1.0f;
        mLightMatrix = new float[] {mirror * cos, sin, -mirror * sin, cos};
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);
        mLightTextureLocation = GLES20.glGetUniformLocation(mGLProgId, "lightTexture");
        mLightMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "lightMatrix");
        mLightTexture = OpenGLUtils.loadTexture(mLight, ImageFilterLookup.TABLE_SIZE, ImageFilterLookup.TABLE_SIZE);
    }

    @Override
    protected void onDrawPre() {
        GLES20.glUniformMatrix2fv(mLightMatrixLocation, 1, false, mLightMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLightTexture);
        GLES20.glUniform1i(mLightTextureLocation, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void destroy() {
        super.destroy();
        GLES20.glDeleteTextures(1, new int[] {mLightTexture}, 0);
    }
}
