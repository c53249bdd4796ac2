/*
 * Renders a camera texture through colour filters, either one filter over the whole surface or a
 * grid of differently filtered copies, each with a text label. A lazily created shared engine
 * keeps the current single filter and the per-cell filter and label lists between frames. It
 * rebuilds these only when the requested filter types change. getFilter turns a type code into a
 * filter object; both draw paths use it and destroy what they replace. Orientation and facing
 * setters must run before a filter that reads them is built. releaseEngine destroys everything
 * held and drops the shared instance.
 */
package com.vellatro.imagefilter;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class SprdImageFilterEngine {
    private static final String TAG = "SprdImageFilterEngine_v0.3.3";

    /**
     * One instance per process while in use; getEngine creates it and releaseEngine clears it, so
     * the next getEngine builds a fresh engine with default settings.
     */
    private static SprdImageFilterEngine s_Engine = null;
    private ImageFilter m_Filter = null;
    /**
     * Starts at 0, which equals NoneFilter, while m_Filter is still null; this is why the single
     * draw also checks m_Filter for null.
     */
    private int m_FilterType;
    /**
     * Scratch buffer of 1024*768 bytes that ImageFilterResource fills before a lookup or light
     * filter is constructed; it is shared by every such construction.
     */
    private final byte[] m_Res;

    // group by grid
    private Rect mMargin = new Rect(10, 10, 10, 10);
    private int mPaddingX = 10, mPaddingY = 10;
    /**
     * Cells per side; grid mode draws mGrid*mGrid cells and needs at least that many filter types
     * and texts.
     */
    private int mGrid = 3;
    /**
     * m_FilterList, m_FilterTypeList and m_FontList are parallel by cell index, so index i in each
     * describes the same cell.
     */
    private List<ImageFilter> m_FilterList;
    private List<Integer> m_FilterTypeList;
    private List<ImageFilterFont> m_FontList;// filter names
    /**
     * Offset of a label from its cell's bottom-left corner; it is also subtracted from the cell
     * size to cap label size.
     */
    private int mFontMarginX = 20;
    private int mFontMarginY = 10;

    /**
     * Type codes accepted by both draw methods. The values are not contiguous, and any value not
     * listed here, NoneFilter included, yields a plain ImageFilter.
     */
    public class ImageFilterType {
        public static final int NoneFilter = 0;
        public static final int MonoFilter = 4;
        public static final int MonoChromeFilter = 5;
        public static final int NostalgiaFilter = 8;
        public static final int Strip2Filter = 10;
        public static final int Strip3Filter = 11;
        public static final int BerylFilter = 12;
        public static final int BrannanFilter = 13;
        public static final int CrispWarmFilter = 14;
        public static final int CrispWinterFilter = 15;
        public static final int EarlybirdFilter = 16;
        public static final int FallColorsFilter = 17;
        public static final int Filmstock50Filter = 18;
        public static final int GothamFilter = 19;
        public static final int HefeFilter = 20;
        public static final int HorrorBlueFilter = 21;
        public static final int InkwellFilter = 22;
        public static final int LomofiFilter = 23;
        public static final int LordKelvinFilter = 24;
        public static final int NashvilleFilter = 25;
        public static final int SoftWarmingFilter = 26;
        public static final int SutroFilter = 27;
        public static final int TealOrangePlusContrastFilter = 28;
        public static final int TensionGreenFilter = 29;
        public static final int ToasterFilter = 30;
        public static final int WaldenFilter = 31;
        public static final int XProIIFilter = 32;
        public static final int BismuthFilter = 33;
        public static final int CalciteFilter = 34;
        public static final int ColdLBB25Filter = 35;
        public static final int ColdLBB50Filter = 36;
        public static final int ColdLBB75Filter = 37;
        public static final int ColdQing25Filter = 38;
        public static final int ColdQing50Filter = 39;
        public static final int ColdQing75Filter = 40;
        public static final int WarmLBA25Filter = 41;
        public static final int WarmLBA50Filter = 42;
        public static final int WarmLBA75Filter = 43;
        public static final int HistoryFilter = 44;
        public static final int HaloFilter = 45;
        public static final int WaterFilter = 46;
        public static final int LightFilter = 47;
        public static final int TiltShiftFilter = 48;
        public static final int CartoonFilter = 49;
    }

    /**
     * Read only when a water or light filter is constructed, so changes after that do not reach
     * the existing filter.
     */
    private int mSensorOrientation = 90;
    private boolean mIsFront = false;

    private SprdImageFilterEngine() {
        Log.i(TAG, "Dec 24 2019");
        m_Res = new byte[1024 * 768];
        m_FilterList = new ArrayList<>();
        m_FilterTypeList = new ArrayList<>();
        m_FontList = new ArrayList<>();
    }

    /**
     * Creates the engine on first use and after releaseEngine; later calls return the same object
     * with its cached filters.
     */
    public static SprdImageFilterEngine getEngine() {
        if (s_Engine == null) {
            s_Engine = new SprdImageFilterEngine();
        }
        return s_Engine;
    }

    /**
     * Destroys the single filter, every grid filter and every label. The lists themselves are not
     * cleared, so this object should not be drawn with again once the engine is released.
     */
    public void releaseEngine() {
        if (m_Filter != null) {
            m_Filter.destroy();
        }
        if (!m_FilterList.isEmpty()) {
            for (ImageFilter filter : m_FilterList) {
                filter.destroy();
            }
        }
        if (!m_FontList.isEmpty()) {
            for (ImageFilterFont font : m_FontList) {
                font.destroy();
            }
        }
        s_Engine = null;
    }

    public void setSensorOrientation(int orientation) {
        mSensorOrientation = orientation;
    }

    public void setIsFacingFront(boolean isFacingFront) {
        mIsFront = isFacingFront;
    }

    /**
     * A new value forces a grid rebuild on the next grid draw, because the cached filter count no
     * longer equals mGrid*mGrid.
     */
    public void setGridModeGrid(int grid) {
        mGrid = grid;
    }

    /**
     * The Rect is stored as given, so the caller's later edits to it change the layout.
     */
    public void setGridModeMargin(Rect margin) {
        mMargin = margin;
    }

    public void setGridModePadding(int paddingX, int paddingY) {
        mPaddingX = paddingX;
        mPaddingY = paddingY;
    }

    public void setFontMargin(int marginX, int marginY) {
        mFontMarginX = marginX;
        mFontMarginY = marginY;
    }

    /**
     * Maps a type code to a new filter object. The caller owns the result and must destroy it.
     */
    private ImageFilter getFilter(int filterType) {
        ImageFilter filter;
        switch (filterType) {
            case ImageFilterType.MonoFilter:
                filter = new ImageFilterMono();
                break;
            case ImageFilterType.MonoChromeFilter:
                filter = new ImageFilterMonoChrome();
                break;
            case ImageFilterType.NostalgiaFilter:
                filter = new ImageFilterColorMatrix(new float[]{
                        0.3961f, 0.7725f, 0.1882f, 0.0f,
                        0.349f, 0.6902f, 0.1686f, 0.0f,
                        0.2745f, 0.5373f, 0.1333f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f
                });
                break;
            case ImageFilterType.Strip2Filter:
            case ImageFilterType.Strip3Filter:
            case ImageFilterType.BerylFilter:
            case ImageFilterType.BrannanFilter:
            case ImageFilterType.CrispWarmFilter:
            case ImageFilterType.CrispWinterFilter:
            case ImageFilterType.EarlybirdFilter:
            case ImageFilterType.FallColorsFilter:
            case ImageFilterType.Filmstock50Filter:
            case ImageFilterType.GothamFilter:
            case ImageFilterType.HefeFilter:
            case ImageFilterType.HorrorBlueFilter:
            case ImageFilterType.InkwellFilter:
            case ImageFilterType.LomofiFilter:
            case ImageFilterType.LordKelvinFilter:
            case ImageFilterType.NashvilleFilter:
            case ImageFilterType.SoftWarmingFilter:
            case ImageFilterType.SutroFilter:
            case ImageFilterType.TealOrangePlusContrastFilter:
            case ImageFilterType.TensionGreenFilter:
            case ImageFilterType.ToasterFilter:
            case ImageFilterType.WaldenFilter:
            case ImageFilterType.XProIIFilter:
            case ImageFilterType.BismuthFilter:
            case ImageFilterType.CalciteFilter:
            case ImageFilterType.ColdLBB25Filter:
            case ImageFilterType.ColdLBB50Filter:
            case ImageFilterType.ColdLBB75Filter:
            case ImageFilterType.ColdQing25Filter:
            case ImageFilterType.ColdQing50Filter:
            case ImageFilterType.ColdQing75Filter:
            case ImageFilterType.WarmLBA25Filter:
            case ImageFilterType.WarmLBA50Filter:
            case ImageFilterType.WarmLBA75Filter:
            case ImageFilterType.HistoryFilter:
                // These types differ only in the data loaded into m_Res, so one lookup filter
                // class serves them all.
                ImageFilterResource.getResource(filterType, m_Res);
                filter = new ImageFilterLookup(m_Res);
                break;
            case ImageFilterType.HaloFilter:
                filter = new ImageFilterHalo();
                break;
            case ImageFilterType.WaterFilter:
                // Captures the current sensor orientation at construction time.
                filter = new ImageFilterWater(mSensorOrientation);
                break;
            case ImageFilterType.LightFilter:
                // Loads its data into the shared buffer and also captures orientation and facing
                // at construction.
                ImageFilterResource.getResource(filterType, m_Res);
                filter = new ImageFilterLight(mSensorOrientation, mIsFront, m_Res);
                break;
            case ImageFilterType.TiltShiftFilter:
                filter = new ImageFilterTiltShift();
                break;
            case ImageFilterType.CartoonFilter:
                filter = new ImageFilterCartoon();
                break;
            default:
                filter = new ImageFilter();
                break;
        }
        return filter;
    }

    /**
     * Switches the cached filter ahead of drawing. Setting the type already cached does nothing,
     * even when no filter exists yet.
     */
    public void setFilterType(int filterType) {
        if (filterType != m_FilterType) {
            ImageFilter oldFilter = m_Filter;
            m_Filter = getFilter(filterType);
            m_FilterType = filterType;
            // The old filter is destroyed only after its replacement exists, so m_Filter is never
            // left pointing at a destroyed filter.
            if (oldFilter != null) {
                oldFilter.destroy();
            }
        }
    }

    /**
     * Single-filter path. It builds a filter on a type change or on first use, then draws across
     * the whole surface.
     */
    public void draw(int filterType, int textureID, int width, int height, float[] camMatrix) {
        if (filterType != m_FilterType || (m_Filter == null)) {
            ImageFilter oldFilter = m_Filter;
            m_Filter = getFilter(filterType);
            m_FilterType = filterType;
            if (oldFilter != null) {
                oldFilter.destroy();
            }
        }
        // Called on every frame with the current size, so surface resizes reach the filter without
        // rebuilding it.
        m_Filter.init(width, height);
        GLES20.glViewport(0, 0, width, height);
        m_Filter.onDraw(textureID, camMatrix);
    }

    /**
     * Call this interface when using GridMode.
     */
    public void draw(List<Integer> filters, List<String> texts, int textureID, int width, int height, float[] camMatrix) {
        // For example, mGrid = 3 needs at least 9 filter types and 9 texts; with fewer, nothing is
        // drawn.
        if (filters.size() < mGrid * mGrid || texts.size() < mGrid * mGrid) {
            Log.e(TAG, "size of filters or texts is not enough");
            return;
        }
        // Cell size after removing the gaps and margins, using integer division. For example,
        // width 1080 with padding 10 and margins 10 gives (1080 - 20 - 20) / 3 = 346.
        int widthDst = (width - mPaddingX * (mGrid - 1) - mMargin.left - mMargin.right) / mGrid;
        int heightDst = (height - mPaddingY * (mGrid - 1) - mMargin.top - mMargin.bottom) / mGrid;
        // check if can reuse created filter
        if (!m_FilterTypeList.equals(filters) || m_FilterList.size() != mGrid * mGrid) {
            // need new resources
            // destroy old resources
            for (ImageFilter filter : m_FilterList) {
                filter.destroy();
            }
            m_FilterList.clear();
            m_FilterTypeList.clear();
            // Keeps a copy of the whole requested list so the equality check on the next frame can
            // detect changes. Entries beyond mGrid*mGrid still take part in that comparison.
            m_FilterTypeList.addAll(filters);
            // reinit resources
            for (int i = 0; i < (mGrid * mGrid); i++) {
                // Only the first mGrid*mGrid types get filters, so the types list may be longer
                // than the grid.
                ImageFilter filter = getFilter(m_FilterTypeList.get(i));
                m_FilterList.add(filter);
                // Each filter is initialised with the full surface size, not the cell size; the
                // viewport later confines its output to the cell.
                filter.init(width, height);
            }

            // init all Fonts
            for (ImageFilterFont font : m_FontList){
                font.destroy();
            }
            m_FontList.clear();
            //set max size for font
            ImageFilterFont.setMaxSize(widthDst - mFontMarginX, heightDst - mFontMarginY);
            for (int i = 0; i < (mGrid * mGrid); i++){
                ImageFilterFont font = new ImageFilterFont();
                // Texts are read only during a rebuild; new texts with unchanged filter types and
                // grid keep the old labels.
                font.init(texts.get(i));
                m_FontList.add(font);
            }
        }
        for (ImageFilter filter : m_FilterList) {
            // Every filter comes from a fresh getFilter call, so each is a distinct object and
            // indexOf returns its own cell index.
            int index = m_FilterList.indexOf(filter);
            // Cells fill row by row from the top-left. With mGrid = 3, index 5 gives x = 2 and,
            // below, y = 3 - 1 - 1 = 1, the middle row.
            int x = index % mGrid;
            // GL viewport origin is bottom-left, so rows are counted from the bottom
            int y = mGrid - 1 - (index / mGrid);
            //draw image
            GLES20.glViewport(x * widthDst + mMargin.left + x * mPaddingX,
                    y * heightDst + mMargin.bottom + y * mPaddingY,
                    widthDst, heightDst);
            // The same camera texture is drawn into every cell, each time through that cell's
            // filter.
            filter.onDraw(textureID, camMatrix);
            //draw Font
            ImageFilterFont font = m_FontList.get(index);
            // The viewport is sized to the label's own size, so the label is drawn unscaled at the
            // cell's bottom-left plus the font margins.
            Size size = font.getSize();
            GLES20.glViewport(x * widthDst + mMargin.left + x * mPaddingX + mFontMarginX,
                    y * heightDst + mMargin.bottom + y * mPaddingY + mFontMarginY,
                    size.getWidth(), size.getHeight());
            // Drawn after the image into the same cell area, so the label appears on top of the
            // filtered picture.
            font.onDraw();
        }
    }
}
