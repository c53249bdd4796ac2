/*
 * Averages a 5x5 grid of camera samples whose spacing grows with distance from the frame's
 * horizontal middle. onInit turns the size into one texel's step, and onDrawPre uploads it on each
 * frame.
 */
package com.vellatro.imagefilter;

import android.opengl.GLES20;

/**
 * A sharp band across the middle of the frame, with blur growing above and below it.
 */
class ImageFilterTiltShift extends ImageFilter {

    /**
     * Within 0.1 of the middle, blur is 0 and all 25 taps hit one texel; from 0.4 outwards they
     * sit 3 texels apart and span 12.
     */
    protected final static String TILT_SHIFT_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "uniform highp vec2 texelStep;\n" +
            "void main()\n" +
            "{\n" +
            "    float blur = 3.0 * smoothstep(0.1, 0.4, abs(textureCoordinate.y - 0.5));\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            sum += texture2D(inputImageTexture,\n" +
            "                    textureCoordinate + vec2(float(i), float(j)) * texelStep * blur);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / 25.0;\n" +
            "}";

    private final float[] mTexelStep = new float[2];
    private int mTexelStepLocation;

    public ImageFilterTiltShift() {
        super(NO_FILTER_VERTEX_SHADER, TILT_SHIFT_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);
        mTexelStepLocation = GLES20.glGetUniformLocation(mGLProgId, "texelStep");
        // init runs this again on a size change, so a frame 640 wide always gives 1/640.
        mTexelStep[0] = 1.0f / width;
        mTexelStep[1] = 1.0f / height;
    }

    @Override
    protected void onDrawPre() {
        GLES20.glUniform2fv(mTexelStepLocation, 1, mTexelStep, 0);
    }
}
