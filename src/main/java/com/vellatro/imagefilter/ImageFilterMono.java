/*
 * Greys each camera pixel by its Rec. 601 luma and keeps alpha; everything else comes from
 * ImageFilter.
 */
package com.vellatro.imagefilter;

/**
 * Black and white: each pixel's luminance.
 */
class ImageFilterMono extends ImageFilter {

    /**
     * The weights sum to 1, so white stays white.
     */
    protected final static String MONO_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    gl_FragColor = vec4(y, y, y, color.a);\n" +
            "}";

    public ImageFilterMono() {
        super(NO_FILTER_VERTEX_SHADER, MONO_FRAGMENT_SHADER);
    }
}
