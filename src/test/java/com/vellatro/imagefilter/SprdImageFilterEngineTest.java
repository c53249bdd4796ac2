/*
 * Drives SprdImageFilterEngine through its single-filter and grid draws under Robolectric. It
 * checks the GL work the engine asks for in the log RecordingGLES20 keeps, and the pixel arrays it
 * uploads. Each test starts from an empty log and the engine getEngine returns. releaseEngine
 * after each test makes the next getEngine return a new engine, so no filters carry over. Every
 * draw passes texture 7 and the FLIP_Y matrix.
 */
package com.vellatro.imagefilter;

import static com.vellatro.imagefilter.RecordingGLES20.calls;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.opengl.GLES20;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class SprdImageFilterEngineTest {
    // SurfaceTexture's transform for an upright camera buffer: t' = 1 - t.
    private static final float[] FLIP_Y = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private static final String DRAW = "draw 6,0,4";

    private SprdImageFilterEngine engine;

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        RecordingGLES20.textures.clear();
        engine = SprdImageFilterEngine.getEngine();
    }

    @After
    public void tearDown() {
        SprdImageFilterEngine.getEngine().releaseEngine();
    }

    private void drawSingle(int type, int width, int height) {
        engine.setFilterType(type);
        engine.draw(type, 7, width, height, FLIP_Y);
    }

    @Test
    public void releaseDestroysEveryProgramAndDropsTheEngine() {
        assertSame(engine, SprdImageFilterEngine.getEngine());
        drawSingle(4, 640, 480);
        engine.setGridModeGrid(1);
        engine.draw(asList(5), asList("MonoChrome"), 7, 640, 480, FLIP_Y);
        // Each program put in use by the single and grid draws must come back as a deleteProgram
        // after release; the substrings cut off "use " and "deleteProgram ".
        Set<String> used = new HashSet<>();
        for (String call : calls("use")) {
            used.add(call.substring(4));
        }
        calls.clear();
        engine.releaseEngine();
        Set<String> deleted = new HashSet<>();
        for (String call : calls("deleteProgram")) {
            deleted.add(call.substring(14));
        }
        assertEquals(3, used.size());
        assertEquals(used, deleted);
        assertNotSame(engine, SprdImageFilterEngine.getEngine());
    }

    @Test
    public void noneAndUnlistedTypesCopyTheCameraTextureThroughItsMatrix() {
        for (int type : new int[] {0, 1}) {
            calls.clear();
            drawSingle(type, 640, 480);
            assertTrue(calls.contains("source " + ImageFilter.NO_FILTER_FRAGMENT_SHADER));
            // FLIP_Y has m[0] = 1, m[5] = -1 and m[13] = 1, so it maps (s, t) to (s, 1 - t): the
            // base coordinates (0,1), (0,0), (1,0), (1,1) become (0,0), (0,1), (1,1), (1,0).
            assertEquals(asList("viewport 0,0,640,480",
                    "attrib [-1.0, 1.0, -1.0, -1.0, 1.0, -1.0, 1.0, 1.0]",
                    "attrib [0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 0.0]",
                    "bind 36197,7", DRAW), calls("viewport", "attrib", "bind", "draw"));
        }
    }

    @Test
    public void cartoonDrawsTheWholeFrameOffscreenThenItsEdgesOnScreen() {
        drawSingle(49, 640, 480);
        assertTrue(calls.contains("source " + ImageFilterCartoon.CARTOON_FRAGMENT_SHADER));
        assertEquals(asList("texImage 320,240"), calls("texImage"));
        // Half of 640x480 is no power of two: the texture is complete under GLES 2.0 only if clamped.
        assertTrue(calls.containsAll(asList("texParameter " + GLES20.GL_TEXTURE_WRAP_S + "," + GLES20.GL_CLAMP_TO_EDGE,
                "texParameter " + GLES20.GL_TEXTURE_WRAP_T + "," + GLES20.GL_CLAMP_TO_EDGE)));
        String offscreen = calls("framebuffer").get(0);
        // The offscreen framebuffer is bound and released once before the frame. The frame then
        // draws into it at half size, and restores the full viewport and the default framebuffer
        // for the pass on screen.
        assertEquals(asList(offscreen, "framebuffer 0", "viewport 0,0,640,480",
                offscreen, "viewport 0,0,320,240", DRAW, "viewport 0,0,640,480", "framebuffer 0", DRAW),
                calls("framebuffer", "viewport", "draw"));

        // init runs every frame: nothing is rebuilt for the same size, all of it for a new one.
        calls.clear();
        engine.draw(49, 7, 640, 480, FLIP_Y);
        assertEquals(Collections.emptyList(), calls("source", "texImage", "deleteProgram"));
        engine.draw(49, 7, 800, 600, FLIP_Y);
        // At 800x600 everything is rebuilt: two programs are deleted and the offscreen texture
        // returns at half the new size, 400x300.
        assertEquals(2, calls("deleteProgram").size());
        assertEquals(asList("texImage 400,300"), calls("texImage"));
    }

    @Test
    public void eachFilterTypeDrawsThroughItsOwnShader() {
        // Types 10 and 44 share the lookup shader and differ only in their table.
        Map<Integer, String> shaders = Map.of(
                4, ImageFilterMono.MONO_FRAGMENT_SHADER,
                5, ImageFilterMonoChrome.MONOCHROME_FRAGMENT_SHADER,
                8, ImageFilterColorMatrix.COLOR_MATRIX_FRAGMENT_SHADER,
                10, ImageFilterLookup.LOOKUP_FRAGMENT_SHADER,
                44, ImageFilterLookup.LOOKUP_FRAGMENT_SHADER,
                45, ImageFilterHalo.HALO_FRAGMENT_SHADER,
                46, ImageFilterWater.WATER_FRAGMENT_SHADER,
                47, ImageFilterLight.LIGHT_FRAGMENT_SHADER,
                48, ImageFilterTiltShift.TILT_SHIFT_FRAGMENT_SHADER);
        for (Map.Entry<Integer, String> type : shaders.entrySet()) {
            calls.clear();
            drawSingle(type.getKey(), 640, 480);
            assertTrue("type " + type.getKey(), calls.contains("source " + type.getValue()));
            assertEquals("type " + type.getKey(), asList(DRAW), calls("draw"));
        }
    }

    @Test
    public void eachLookupTypeGradesWithItsOwnTable() {
        Set<Integer> tables = new HashSet<>();
        // 1024 * 768 = 786432 bytes, one 512x512 RGB image at three bytes a pixel.
        byte[] table = new byte[1024 * 768];
        // Visits 10 to 44 and then jumps to 47, 36 types in all; the set reaches 36 only if every
        // table differs.
        for (int type = 10; type <= 47; type = type == 44 ? 47 : type + 1) {
            ImageFilterResource.getResource(type, table);
            tables.add(java.util.Arrays.hashCode(table));
        }
        assertEquals(36, tables.size());

        // The engine's buffer is refilled by the grid; the single filter keeps its own table,
        // also when a new size rebuilds its texture.
        ImageFilterResource.getResource(10, table);
        engine.setFilterType(10);
        engine.setGridModeGrid(1);
        engine.draw(asList(11), asList("Strip3"), 7, 640, 480, FLIP_Y);
        engine.draw(10, 7, 640, 480, FLIP_Y);
        engine.draw(10, 7, 800, 600, FLIP_Y);
        List<byte[]> uploads = RecordingGLES20.textures;
        // The grid's cell uploads first. Uploads 1 and 2 are the single filter at each size, and
        // they must still match type 10's table even though the grid refilled the buffer with type
        // 11's.
        assertEquals(3, uploads.size());
        assertArrayEquals(table, uploads.get(1));
        assertArrayEquals(table, uploads.get(2));
    }

    /**
     * Draws the type twice on a new engine and releases it; the log keeps its uniform lines
     * afterwards, and the caller reads them back.
     */
    private String uniformsOf(int type, int orientation, boolean front) {
        SprdImageFilterEngine engine = SprdImageFilterEngine.getEngine();
        engine.setSensorOrientation(orientation);
        engine.setIsFacingFront(front);
        calls.clear();
        engine.setFilterType(type);
        engine.draw(type, 7, 640, 480, FLIP_Y);
        engine.draw(type, 7, 640, 480, FLIP_Y);
        engine.releaseEngine();
        return calls("uniform").toString();
    }

    @Test
    public void orientationAndFacingTurnWaterAndLight() {
        String water = uniformsOf(46, 90, false);
        assertNotEquals(water, uniformsOf(46, 0, false));
        List<String> frames = calls("uniform");
        // Water logs direction and then time on each frame, so entries 1 and 3 are the time steps,
        // 0.2 and 0.4.
        assertNotEquals("ripples move", frames.get(1), frames.get(3));
        String light = uniformsOf(47, 90, false);
        // Orientations 90 and 270 turn the light opposite ways, and front facing mirrors it, so
        // each gives different matrix uniforms.
        assertNotEquals(light, uniformsOf(47, 270, false));
        assertNotEquals(light, uniformsOf(47, 90, true));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridDrawsEachCellWithALabelThatFits() {
        List<Integer> filters = asList(0, 4, 5, 8, 10, 45, 46, 47, 49);
        List<String> texts = asList("None", "Mono", "MonoChrome", "Nostalgia", "Strip2", "Halo", "Water",
                "Light", "A label far too long to fit in its cell");
        // Heights work the same way as widths: (1920 - 40) / 3 rounds down to 626. GL's origin is
        // bottom-left, so the first row sits highest, at 10 + 2 * (626 + 10) = 1282.
        engine.draw(filters, texts, 7, 1080, 1920, FLIP_Y);
        // Cells of (1080 - 2 * 10 - 2 * 10) / 3 = 346 by 626, the first row at the top.
        int[] xs = {10, 366, 722}, ys = {1282, 646, 10};
        List<String> viewports = calls("viewport");
        for (int i = 0; i < 9; i++) {
            int x = xs[i % 3], y = ys[i / 3];
            // lastIndexOf finds the cell's final viewport, and the line after it is the viewport
            // of its label.
            String label = viewports.get(viewports.lastIndexOf("viewport " + x + "," + y + ",346,626") + 1);
            String[] size = label.split(",");
            assertTrue(label, label.startsWith("viewport " + (x + 20) + "," + (y + 10) + ","));
            assertTrue(label, Integer.parseInt(size[2]) <= 326 && Integer.parseInt(size[3]) <= 616);
        }
        // The long text is scaled down until its width meets the limit, then clamped to exactly
        // 326.
        assertEquals("the long label is drawn smaller", "326", viewports.get(viewports.size() - 1).split(",")[2]);
        calls.clear();
        engine.draw(filters, texts, 7, 1080, 1920, FLIP_Y);
        assertEquals(Collections.emptyList(), calls("source"));
        // Nineteen draws in all: one per cell and one per label, plus the cartoon cell's offscreen
        // pass.
        assertEquals(18, calls("draw").size() - 1);

        // Now a 2x2 grid with no margins and gaps of 20 across and 40 down. Cells are (1080 - 20)
        // / 2 = 530 by (1920 - 40) / 2 = 940, with the right column at 550 and the top row at 980.
        // Only four filters are drawn, each cell's viewport followed by its label's. The last
        // label therefore starts 5 in from the corner of the bottom-right cell.
        engine.setGridModeGrid(2);
        engine.setGridModeMargin(new Rect(0, 0, 0, 0));
        engine.setGridModePadding(20, 40);
        engine.setFontMargin(5, 5);
        calls.clear();
        engine.draw(filters, texts, 7, 1080, 1920, FLIP_Y);
        List<String> cells = calls("viewport");
        assertEquals(8, cells.size());
        assertEquals(asList("viewport 0,980,530,940", "viewport 550,980,530,940", "viewport 0,0,530,940",
                "viewport 550,0,530,940"), asList(cells.get(0), cells.get(2), cells.get(4), cells.get(6)));
        assertTrue(cells.get(7), cells.get(7).startsWith("viewport 555,5,"));
    }

    @Test
    public void gridWithTooFewFiltersOrTextsDrawsNothing() {
        // The default nine cells need nine filters and nine texts. The first call is a filter
        // short and the second has too few texts, so each only logs and leaves the GL log empty.
        engine.draw(asList(0, 4, 5, 8, 10, 45, 46, 47), asList("1", "2", "3", "4", "5", "6", "7", "8", "9"),
                7, 1080, 1920, FLIP_Y);
        engine.draw(asList(0, 4, 5, 8, 10, 45, 46, 47, 48), asList("1", "2"), 7, 1080, 1920, FLIP_Y);
        assertEquals(Collections.emptyList(), calls);
        assertEquals(2, ShadowLog.getLogsForTag("SprdImageFilterEngine_v0.3.3").stream()
                .filter(log -> log.msg.equals("size of filters or texts is not enough")).count());
    }
}
