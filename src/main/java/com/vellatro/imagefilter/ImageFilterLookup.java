package com.vellatro.imagefilter;

import android.opengl.GLES20;

/**
 * Grades the frame through a 64-level lookup image: 512x512 RGB in 8x8 tiles of 64x64, blue picks
 * the tile, red the column in it and green the row. The two nearest blue tiles are blended.
 */
class ImageFilterLookup extends ImageFilter {

    static final int TABLE_SIZE = 512;

    protected final static String LOOKUP_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "uniform sampler2D lookupTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float blue = color.b * 63.0;\n" +
            "    highp vec2 tile1, tile2;\n" +
            "    tile1.y = floor(floor(blue) / 8.0);\n" +
            "    tile1.x = floor(blue) - tile1.y * 8.0;\n" +
            "    tile2.y = floor(ceil(blue) / 8.0);\n" +
            "    tile2.x = ceil(blue) - tile2.y * 8.0;\n" +
            "    highp vec2 cell = 0.5 / 512.0 + (63.0 / 512.0) * color.rg;\n" +
            "    vec4 color1 = texture2D(lookupTexture, tile1 * 0.125 + cell);\n" +
            "    vec4 color2 = texture2D(lookupTexture, tile2 * 0.125 + cell);\n" +
            "    gl_FragColor = vec4(mix(color1.rgb, color2.rgb, fract(blue)), color.a);\n" +
            "}";

    // A copy: the engine's buffer is shared and refilled for the next filter it builds.
    private final byte[] mTable;
    private int mLookupTexture;
    private int mLookupTextureLocation;

    public ImageFilterLookup(byte[] table) {
        super(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
        mTable = table.clone();
    }

    @Override
    protected void onInit(int width, int height) {
        super.onInit(width, height);
        mLookupTextureLocation = GLES20.glGetUniformLocation(mGLProgId, "lookupTexture");
        mLookupTexture = OpenGLUtils.loadTexture(mTable, TABLE_SIZE, TABLE_SIZE);
    }

    @Override
    protected void onDrawPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
        GLES20.glUniform1i(mLookupTextureLocation, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void destroy() {
        super.destroy();
        GLES20.glDeleteTextures(1, new int[] {mLookupTexture}, 0);
    }
}
