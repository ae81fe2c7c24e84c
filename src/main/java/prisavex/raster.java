package prisavex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.List;

public class raster extends export {

    /**
     * Each instance draws into a raster of its own, sized to the working area when it is created.
     */
    private WritableRaster _raster = null;
    private Graphics2D _graphics;
    static final long nmPerInch = (long) 2.54e7;
    private Point2D.Double actualPoint = new Point2D.Double();

    /**
     * Pro ucely rastrovani.
     * Vrati mi realne rozmery pracovni oblasti (panel nebo pcb) v nanometrech.
     */
    static double getWorkingWidthInNM() {
        // With panelization the configured working area is used, otherwise the board extent. Both
        // are in nanometres, so 100 mm gives 1e8.
        return prisavex.USE_PANELIZATION ? prisavex.WORKING_AREA_WIDTH_IN_MM * 1e6 : prisavex.s_board.GetDeltaX();
    }

    /**
     * ... vyska v NM
     */
    static double getWorkingHeightInNM() {
        return prisavex.USE_PANELIZATION ? prisavex.WORKING_AREA_HEIGHT_IN_MM * 1e6 : prisavex.s_board.GetDeltaY();
    }

    /**
     * Vrati mi realnou sirku oblasti v PIXELECH (nastavuje se RASTERIZATION_DPI)
     */
    static int getWidth() {
        return nmToPixels(getWorkingWidthInNM());
    }

    /**
     * Vrati mi realnou vysku oblasti v PIXELECH (nastavuje se RASTERIZATION_DPI)
     */
    static int getHeight() {
        return nmToPixels(getWorkingHeightInNM());
    }

    /**
     * ...v PIXELECH
     */
    static int mmToPixels(double pMm) {
        return nmToPixels(pMm * 1e6);
    }

    /**
     * ...v PIXELECH
     */
    static int nmToPixels(double pNm) {
        // One inch is 2.54e7 nm, so at 600 DPI 1 mm (1e6 nm) gives 600 * 1e6 / 2.54e7 = 23.6,
        // rounded to 24 pixels. Values under half a pixel become 0.
        return (int) Math.round(prisavex.RASTERIZATION_DPI * pNm / nmPerInch);
    }

    /**
     * ...vzdy vrati aspon 1 PIXEL!!!!! (nikoliv 0)
     * @param pNm
     */
    int nmToPixelsMin1(double pNm) {
        // Returns 1 whenever the exact size is below one pixel, so a thin tool still advances the
        // row step. At 600 DPI anything under about 42333 nm gives 1.
        return prisavex.RASTERIZATION_DPI * pNm >= nmPerInch ? (int) Math.round(prisavex.RASTERIZATION_DPI * pNm / nmPerInch) : 1;
    }

    /**
     * ... v NANOMETRECH
     */
    double pixelsToNm(int pPixels) {
        // The result is not rounded. At 600 DPI each pixel is 2.54e7 / 600 = 42333.3 nm, so
        // positions come out on that grid.
        return pPixels * (double) nmPerInch / prisavex.RASTERIZATION_DPI;
    }

    /**
     * Reprezentuje jeden bod v pixelech.
     */
    public class point {
        public int x;
        public int y;

        public point(int pX, int pY) {
            x = pX;
            y = pY;
        }
    }

    /**
     * Prevede bod v nanometrech na pixely vcetne posuvu pracovni oblasti.
     * @param pPoint
     */
    point nmToPixelsShifted(Point2D.Double pPoint) {
        // In panel mode, X is measured from the board minimum plus the configured shift. Y is not
        // reduced by the board minimum, and the working area height is added to it when
        // yExpandDirection is not positive.
        if (prisavex.USE_PANELIZATION) {
            return new point(
                    nmToPixels(pPoint.x - prisavex.s_board.GetMinX() + 1e6 * prisavex.X_SHIFT_IN_MM),
                    nmToPixels(prisavex.yExpandDirection > 0
                    ? (+pPoint.y + 1e6 * prisavex.Y_SHIFT_IN_MM)
                    : (+pPoint.y + 1e6 * prisavex.WORKING_AREA_HEIGHT_IN_MM + 1e6 * prisavex.Y_SHIFT_IN_MM)));
        } else {
            // Without panelization the board's minimum corner maps to pixel (0, 0).
            return new point(
                    nmToPixels(pPoint.x - prisavex.s_board.GetMinX()),
                    nmToPixels(pPoint.y - prisavex.s_board.GetMinY()));
        }
    }

    /**
     * ... zpet na jednotky v nm a s posunem
     * @param pPoint
     */
    Point2D.Double pixelsToNmShifted(point pPoint) {
        // Adds back the board minimum X. In panel mode the Y offset depends only on
        // yExpandDirection, and the shifts are not subtracted.
        if (prisavex.USE_PANELIZATION) {
            return new Point2D.Double(
                    pixelsToNm(pPoint.x) + prisavex.s_board.GetMinX(),
                    pixelsToNm(pPoint.y) + ((prisavex.yExpandDirection > 0) ? (0) : (-1e6 * prisavex.WORKING_AREA_HEIGHT_IN_MM)));
        } else {
            return new Point2D.Double(
                    pixelsToNm(pPoint.x) + prisavex.s_board.GetMinX(),
                    pixelsToNm(pPoint.y) + prisavex.s_board.GetMinY());
        }
    }

    private void drawImage(Graphics g, byte[] data) {
        ColorModel cm = createColorModel();
        DataBuffer buffer = new DataBufferByte(data, data.length);
        SampleModel sm = cm.createCompatibleSampleModel(getWidth(), getHeight());
        WritableRaster raster = Raster.createWritableRaster(sm, buffer, null);
        BufferedImage img = new BufferedImage(cm, raster, false, null);
        g.drawImage(img, 0, 0, null);
    }

    /**
     * Dvoubarevna paleta: 0 = cerna, 1 = bila.
     */
    private ColorModel createColorModel() {
        // Two entries at 2 bits per pixel: index 0 is black and index 1 is white. The constructor
        // builds its image over _raster with this model, so each drawn pixel stores its palette
        // index.
        int n_colors = 2;
        byte[] reds = new byte[n_colors];
        byte[] greens = new byte[n_colors];
        byte[] blues = new byte[n_colors];
        blues[0] = (byte) 0;
        greens[0] = (byte) 0;
        reds[0] = (byte) 0;
        blues[1] = (byte) 255;
        greens[1] = (byte) 255;
        reds[1] = (byte) 255;
        return new IndexColorModel(2, 2, reds, greens, blues);
    }

    @Override
    public void MoveXYWorking(Point2D.Double pPoint) {
        // Draws from the last known position to the target. That position starts at (0, 0) and is
        // updated by both move methods.
        point src = nmToPixelsShifted(actualPoint);
        point dst = nmToPixelsShifted(pPoint);
        _graphics.drawLine(src.x, src.y, dst.x, dst.y);
        actualPoint.setLocation(pPoint);
    }

    /**
     * Vykresli vsechny kontury polygonu do rastru.
     * @param pPol kontury polygonu v nanometrech.
     * @param pFill kdyz je true, kontury se vyplni, jinak se kresli jen obrys.
     */
    @Override
    public void DrawWholePolygon(List<List<Point2D.Double>> pPol, Boolean pFill) {
        if (pPol != null) {
            for (List<Point2D.Double> contour : pPol) {
                // Each contour is drawn on its own, so with pFill set, overlapping contours are
                // all filled and none of them cuts a hole.
                drawPolygon(toPolygon(contour), pFill);
            }
        }
    }

    @Override
    public void SetColorBlack(boolean isBlackColor) {
        // Passing true selects white, so drawing stores index 1 in the raster. The constructor
        // starts in this state.
        _graphics.setColor(isBlackColor ? Color.WHITE : Color.BLACK);
    }

    private Polygon toPolygon(List<Point2D.Double> pContour) {
        Polygon retPol = new Polygon();
        for (Point2D.Double pt : pContour) {
            point p = nmToPixelsShifted(pt);
            retPol.addPoint(p.x, p.y);
        }
        return retPol;
    }

    /**
     * Vyplni polygon, nebo nakresli jen jeho obrys.
     * @param pPolygon
     * @param pFill 
     */
    private void drawPolygon(Polygon pPolygon, Boolean pFill) {
        if (pFill) {
            _graphics.fillPolygon(pPolygon);
        } else {
            _graphics.drawPolygon(pPolygon);
        }
    }

    @Override
    public void MoveXYFast(Point2D.Double pPoint) {
        // A fast move only updates the position; nothing is drawn.
        actualPoint.setLocation(pPoint);
    }

    @Override
    public void ToolToMovingPosition() {
        // nothing
    }

    @Override
    public void ToolToWorkingPosition(double pDepth) {
        // nothing
    }

    @Override
    public void Finalize() {
    }

    /**
     * vrati raster do ktereho byly nakresleny primitiva v infile.
     */
    public WritableRaster GetRaster() {
        return _raster;
    }

    /**
     * Vytahne data z rastru co jsem nakreslil a posila je dal k rizani nebo cemkoliv.
     * Vyuzivam rovnou glob.promenne pro orientaci a velikost bitmapy nebo generovane oblasti.
     * Radky se prochazi stridave zleva doprava a zprava doleva.
     */
    @Override
    public void Export(export process) {
        Area copperArea = null;
        int isInWorkingPos = 0;
        // The raster is banded with one byte band, so the element for (x, y) sits at y * width +
        // x.
        int scanlineStride = _raster.getWidth();
        process.Initialize();

        process.SetSpeed(prisavex.FEED_RATE_MILLING);

        // Rows are taken one tool width apart. At 600 DPI a 0.2 mm tool gives 600 * 2e5 / 2.54e7 =
        // 4.7, so every 5th row is scanned.
        int yStep = nmToPixelsMin1(prisavex.RASTERIZATION_TOOL_WIDTH_IN_NM);
        try {
            for (int y = 0; y < _raster.getHeight(); y += yStep) {
                for (int x = 0; x < scanlineStride; x++) {
                    int pixel = _raster.getDataBuffer().getElem(y * scanlineStride + x);

                    // In Java != binds tighter than ^, so INVERT flips which pixel value opens a
                    // run. The last column opens no run and closes an open one, so no cut carries
                    // over into the next row.
                    if (x == scanlineStride - 1 ? isInWorkingPos != 0 : pixel != isInWorkingPos ^ prisavex.RASTERIZATION_INVERT) {
                        // State 0 means no run is open: the tool lifts and rapids to the run
                        // start. In state 1 it lowers and cuts to the current pixel. For the
                        // pixels 0 0 1 1 1 0, the tool rapids to x = 2 and cuts to x = 5.
                        if (isInWorkingPos == 0) {
                            process.ToolToMovingPosition();
                            process.MoveXYFast(pixelsToNmShifted(new point(x, y)));
                            isInWorkingPos = 1;
                        } else {
                            process.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                            process.MoveXYWorking(pixelsToNmShifted(new point(x, y)));
                            isInWorkingPos = 0;
                        }
                    }
                }

                // The reverse row lies one step below the forward row, and the loop header adds
                // the next step. With step s, forward rows are 0, 2s, 4s and reverse rows are s,
                // 3s.
                y += yStep;
                if (y >= _raster.getHeight()) {
                    break;
                }
                // Scanning right to left starts where the previous row ended, so there is no long
                // rapid back to column 0.
                for (int x = scanlineStride - 1; x >= 0; x--) {
                    int pixel = _raster.getDataBuffer().getElem(y * scanlineStride + x);

                    if (x == 0 ? isInWorkingPos != 0 : pixel != isInWorkingPos ^ prisavex.RASTERIZATION_INVERT) {

                        if (isInWorkingPos == 0) {
                            process.ToolToMovingPosition();
                            process.MoveXYFast(pixelsToNmShifted(new point(x, y)));
                            isInWorkingPos = 1;
                        } else {
                            process.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                            process.MoveXYWorking(pixelsToNmShifted(new point(x, y)));
                            isInWorkingPos = 0;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the scan early but is only printed; Finalize below still runs.
            System.err.format("raster.java: %1$s (%2$s)\n", ex.toString(), ex.getMessage());
        }
        process.Finalize();
    }

    public raster() {
        int[] defaultPixelMask = {1};
        if (_raster == null) {
            // A new byte buffer starts at 0, which is black in the palette.
            _raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, getWidth(), getHeight(), 1, null);
            _raster.setPixel(0, 0, defaultPixelMask);
        }

        ColorModel cm = createColorModel();
        BufferedImage img = new BufferedImage(cm, _raster, false, null);
        _graphics = img.createGraphics();
        // The stroke width is the drawing or milling tool width in pixels. A width that rounds to
        // 0 gives the thinnest line Graphics2D can draw.
        _graphics.setStroke(new BasicStroke(nmToPixels(prisavex.JOB_DRAW ? prisavex.DRAWING_TOOL_WIDTH_IN_NM : prisavex.MILLING_TOOL_WIDTH_IN_NM)));

        SetColorBlack(true);
    }

} // //// class raster
