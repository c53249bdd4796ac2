package com.vellatro.imagefilter;

/**
 * A soft glow around the middle of the frame, falling off with each point's distance from the
 * centre.
 */
class ImageFilterHalo extends ImageFilter {

    protected final static String HALO_FRAGMENT_SHADER = FRAGMENT_SHADER_HEADER +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float glow = 1.0 - smoothstep(0.0, 0.6, distance(textureCoordinate, vec2(0.5, 0.5)));\n" +
            "    gl_FragColor = vec4(color.rgb * (0.7 + 0.3 * glow) + vec3(0.3 * glow), color.a);\n" +
            "}";

    public ImageFilterHalo() {
        super(NO_FILTER_VERTEX_SHADER, HALO_FRAGMENT_SHADER);
    }
}
