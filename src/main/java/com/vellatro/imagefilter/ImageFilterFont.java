/*
 * Renders one text label into a GL texture and draws it as a quad over the current viewport,
 * blended onto what is already there. setMaxSize sets limits that every label shares and must come
 * before init. init measures the text, shrinks it to fit, paints it with Canvas and uploads the
 * bitmap. onDraw reuses that texture and program until destroy deletes both.
 */
package com.vellatro.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A grid cell's text label: light text with a dark outline, drawn by Canvas into a texture the size
 * of the text and drawn over the current viewport. init, onDraw and destroy run on the GL thread.
 */
class ImageFilterFont {

    private static final float TEXT_SIZE = 48.0f;

    protected final static String FONT_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    // The fan of ImageFilter; the bitmap's top row is at t = 0.
    private static final float[] VERTEX_COORDS = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
    /**
     * Unlike ImageFilter's, these are not passed through the camera matrix, so they stay fixed and
     * are uploaded once in init.
     */
    private static final float[] TEXTURE_COORDS = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    /**
     * Zero until setMaxSize runs; then scale is 0 and init falls back to a 1x1 bitmap.
     */
    private static int sMaxWidth, sMaxHeight;

    private Size mSize;
    private FloatBuffer mVertexCoordsBuffer;
    private FloatBuffer mTextureCoordsBuffer;
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLAttribTextureCoordinate;
    private int mGLUniformTexture;
    private int mTexture;

    /**
     * The largest a label may be; a longer text is drawn smaller.
     */
    static void setMaxSize(int maxWidth, int maxHeight) {
        sMaxWidth = maxWidth;
        sMaxHeight = maxHeight;
    }

    void init(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setStrokeWidth(TEXT_SIZE / 12);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float width = paint.measureText(text) + paint.getStrokeWidth() * 2;
        float height = metrics.descent - metrics.ascent + paint.getStrokeWidth() * 2;
        // Never above 1, so short text keeps TEXT_SIZE; for text 508 pixels wide with the stroke
        // and a limit of 326, scale is about 0.64 and the text size about 30.8.
        float scale = Math.min(1.0f, Math.min(sMaxWidth / width, sMaxHeight / height));
        paint.setTextSize(TEXT_SIZE * scale);
        paint.setStrokeWidth(paint.getStrokeWidth() * scale);
        // Rounding up can pass the limit by a pixel, hence the min; the max keeps both sides at
        // least 1, because createBitmap rejects a size of zero.
        mSize = new Size(Math.max(1, Math.min(sMaxWidth, (int) Math.ceil(width * scale))),
                Math.max(1, Math.min(sMaxHeight, (int) Math.ceil(height * scale))));

        Bitmap bitmap = Bitmap.createBitmap(mSize.getWidth(), mSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // metrics were read at the unscaled size, so ascent is scaled here; the baseline sits one
        // stroke plus the ascent below the top, so the outline is not clipped.
        float x = paint.getStrokeWidth(), y = x - metrics.ascent * scale;
        // The black stroke goes first and the white fill over it, so the fill covers the stroke's
        // inner half and leaves a dark outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);

        // createTexture leaves the new texture bound, and the texImage2D that follows uploads into
        // it.
        mTexture = OpenGLUtils.createTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        mGLProgId = OpenGLUtils.loadProgram(ImageFilter.NO_FILTER_VERTEX_SHADER, FONT_FRAGMENT_SHADER);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mVertexCoordsBuffer = floats(VERTEX_COORDS);
        mTextureCoordsBuffer = floats(TEXTURE_COORDS);
    }

    Size getSize() {
        return mSize;
    }

    /**
     * Draws the label over the current viewport, blending its premultiplied alpha, and leaves
     * blending on or off as it was.
     */
    void onDraw() {
        boolean blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Fully transparent texels around the text add nothing and keep the destination, because
        // its factor is 1 - 0.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(mGLProgId);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mVertexCoordsBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordsBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glUniform1i(mGLUniformTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        if (!blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    void destroy() {
        GLES20.glDeleteTextures(1, new int[] {mTexture}, 0);
        GLES20.glDeleteProgram(mGLProgId);
    }

    /**
     * Direct and in native order, as glVertexAttribPointer needs; put leaves the position at the
     * end, and GL reads from the position, so it goes back to 0.
     */
    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
