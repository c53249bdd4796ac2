/*
 * Greys each pixel by the same luma weights as ImageFilterMono, then tints it; all the GL work is
 * ImageFilter's.
 */
package com.vellatro.imagefilter;

/**
 * One-colour monochrome: the luminance carried in a cool blue tint.
 */
class ImageFilterMonoChrome extends ImageFilter {

    /**
     * A white pixel becomes (0.6, 0.85, 1.0): blue keeps the full luma.
     */
    protected final static String MONOCHROME_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    gl_FragColor = vec4(y * vec3(0.6, 0.85, 1.0), color.a);\n" +
            "}";

    public ImageFilterMonoChrome() {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
    }
}
