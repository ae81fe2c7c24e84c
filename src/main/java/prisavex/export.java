/*
 * Serves as a base for output back-ends. It snapshots the tool width and global shift from
 * prisavex's settings when constructed, and converts lengths to nanometres. It maps points through
 * the configured shift, axis inversion and x/y swap, and writes lines to prisavex.s_buffWriter or
 * stdout. Its movement, tool-height and dwell methods are empty hooks, and the shape routines
 * LadderStyleLine, Octagon, Ntagon and RR drive the tool only through them. Apart from
 * LadderStyleLine's narrow-track case, each routine lifts to moving position, fast-moves to its
 * start, lowers to Z_MILL_DEPTH_IN_MM and then makes working moves.
 */
package prisavex;

import java.awt.geom.Point2D;
import java.util.List;

import utils.cHolder;

public class export {

    static final Long conNMperHU = new Long(25000);
    static final Long conNMperHUint = new Long(25000);
    static final Long conNMperMIL = new Long(25400);
    protected final Long _PenWidth;
    protected final Long _PenWidthHalf;
    protected final Long _GlobalShiftX;
    protected final Long _GlobalShiftY;
    Positions _position = Positions.none;
    protected int _dwellPeriod = 0;

    public enum Positions {
        none, init, working, moving, change
    }

    public enum Commands {
        NOP, M2, M3, M5, M01, M06, F, S0, S1, S3000, G00, G01, G04, G20, G21, G90, P, PU, PD, PA, PR, CI, ER
    }

    public enum Units {
        NM, MM, MIL
    }

    /**
     * Settings are read once here, so later changes to prisavex's fields are not seen by an
     * existing export. The shift is the mm value times 1000, rounded: 1.25 becomes 1250.
     */
    public export() {
        _PenWidth = prisavex.DRAWING_TOOL_WIDTH_IN_NM;
        _GlobalShiftX = Math.round(1E3 * prisavex.X_SHIFT_IN_MM);
        _GlobalShiftY = Math.round(1E3 * prisavex.Y_SHIFT_IN_MM);
        // Integer division truncates: a 201 nm tool gives a half width of 100.
        _PenWidthHalf = _PenWidth / 2;
    }

    public double GetToolWidthInNM() {
        return _PenWidth;
    }

    public double GetToolWidthHalfInNM() {
        return _PenWidthHalf;
    }

    /**
     * A MIL value is multiplied by 25,400 and rounded, so 2.5 mil becomes 63,500 nm; an NM value
     * is only rounded.
     */
    public static Long ToNM(double pValue, Units pUnit) {
        switch (pUnit) {
            case MIL:
                return Math.round(pValue * conNMperMIL);
            case NM:
                return Math.round(pValue);

        }
        return new Long(0);
    }

    /**
     * This and the speed, dwell, move and tool-position methods below do nothing in this class, so
     * shapes drawn on a plain export produce no output.
     */
    public void Initialize() {

    }

    public void Finalize() {

    }

    public void SetSpeed(int pVal) {
    }

    public void SetDwellPeriod(int pVal) {
    }

    public void Comment(String comment) {
    }

    public void Dwell() {
    }

    public void MoveXYFast(Point2D.Double pPoint) {

    }

    public void MoveXYWorking(Point2D.Double pPoint) {

    }

    public void DrawWholePolygon(List<List<Point2D.Double>> pPol, Boolean pFill) {

    }

    public void ToolToInitPosition() {
    }

    public void ToolToChangePosition() {
    }

    public void ToolToMovingPosition() {
    }

    public void ToolToWorkingPosition(double pDepth) {
    }

    /**
     * In absolute mode the argument object itself is returned; otherwise a new point is built.
     */
    protected Point2D.Double GetShiftedRotatedMirroredPoint(Point2D.Double pPoint) {
        // if we are working with absolute coordinates, do not do mirroring/rotations
        // use point values as is
        if (prisavex.IS_ABSOLUTE_COORDINATES) {
            return pPoint;
        }

        // Each axis adds its shift (mm × 1e6 = nm) and negates if inverted. It then adds an
        // offset: the left edge when not inverted, minus the left edge when inverted, or the left
        // edge plus the area width when inverted with working-area dimensions. Example: x =
        // 2,000,000 nm, a 1 mm shift and a 5 mm left edge. Without inversion this gives 8,000,000.
        // With inversion over a 100 mm area it gives -3,000,000 + 105,000,000 = 102,000,000.
        double x = (prisavex.INVERT_X_AXIS ? -1 : 1) * (pPoint.getX() + 1.0E6 * (prisavex.X_SHIFT_IN_MM))
                + 1.0E6 * (prisavex.INVERT_X_AXIS && prisavex.USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING
                ? prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x + prisavex.WORKING_AREA_WIDTH_IN_MM
                : (prisavex.INVERT_X_AXIS ? -prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x
                        : prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x));
        double y = (prisavex.INVERT_Y_AXIS ? -1 : 1) * (pPoint.getY() + 1.0E6 * (prisavex.Y_SHIFT_IN_MM))
                + 1.0E6 * (prisavex.INVERT_Y_AXIS && prisavex.USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING
                ? prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y + prisavex.WORKING_AREA_HEIGHT_IN_MM
                : (prisavex.INVERT_Y_AXIS ? -prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y
                        : prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y));

        // CLOCKWISE_ROTATION only swaps x and y, with no sign change.
        return prisavex.CLOCKWISE_ROTATION ? new Point2D.Double(y, x) : new Point2D.Double(x, y);
    }

    protected void MoveXY(Commands pCmd, Point2D.Double pPoint) {
        moveXY(pCmd, GetShiftedRotatedMirroredPoint(pPoint));
    }

    protected void moveXY(Commands pCmd, Point2D.Double pPoint) {
    }

    /**
     * Writes one command line to prisavex.s_buffWriter, or to System.out when no output file is
     * open.
     */
    protected void WriteLine(String pLine) {
        if (prisavex.s_buffWriter == null) {
            System.out.println(pLine);
            return;
        }
        try {
            prisavex.s_buffWriter.write(pLine);
            prisavex.s_buffWriter.newLine();
        } catch (java.io.IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    public void ToolDwell(int pTimeInMS) {
    }

    public void ToolChange(String pToolDescription) {
    }

    public void LadderStyleLine(Point<Long> pSrcPoint, Point<Long> pDstPoint) {
        // A track no wider than the tool is cut in one working move; this path neither lifts nor
        // plunges, so the tool must already be lowered at the source.
        if (pSrcPoint.getThickness() <= GetToolWidthInNM()) {
            MoveXYWorking(pDstPoint.ToPoint2D());
            return;
        }
        // The swing is track thickness minus tool width, keeping the tool edge on the track: a
        // 600,000 nm track and a 200,000 nm tool give 400,000, with a half of 200,000.
        Long thickness = pSrcPoint.getThickness() - Math.round(GetToolWidthInNM());
        Long thicknessHalf = thickness / 2;
        Long lineLength = pSrcPoint.GetLineLength(pDstPoint);
        // Both destination-side corners and the start point are half-width offsets built with
        // AddVector at -π/2 and +π/2.
        Point<Long> leftDstPoint = pDstPoint.AddVector(pSrcPoint, -Math.PI / 2, thicknessHalf);
        Point<Long> rightDstPoint = pDstPoint.AddVector(pSrcPoint, Math.PI / 2, thicknessHalf);
        // pick up a starting point
        cHolder<Point<Long>> currPoint = new cHolder<Point<Long>>(pSrcPoint.AddVector(pDstPoint, Math.PI / 2, thicknessHalf));
        ToolToMovingPosition();
        MoveXYFast(currPoint.get().ToPoint2D());
        ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
        // Odd passes head for leftDstPoint and even ones for rightDstPoint, so the tool zigzags.
        // Each pass adds one tool width to distanceDone, so a 1,000,000 nm segment with a 200,000
        // nm tool takes 5 passes. The tool is left lowered at the end.
        int iteration = 1;
        int distanceDone = 0;
        while (distanceDone < lineLength) {
            if (iteration % 2 == 1)
                DoAngle(currPoint, leftDstPoint, rightDstPoint, -Math.PI / 2, thickness, true);
            else
                DoAngle(currPoint, rightDstPoint, leftDstPoint, Math.PI / 2, thickness, true);
            distanceDone += GetToolWidthInNM();
            iteration++;
        }
    }

    public void Octagon(Point<Long> pPoint, Long pRadiusInNM) {
        // a and b are the radius times cos and sin of 22.5°, placing the eight vertices at odd
        // multiples of 22.5°. A 1,000,000 nm radius gives b = 382,683 and a = 923,880.
        double b = Math.round(pRadiusInNM * Math.sin(Math.PI / 8));
        double a = Math.round(pRadiusInNM * Math.cos(Math.PI / 8));
        ToolToMovingPosition();
        // The plunge happens at the centre, so the first working move cuts a radial line out to
        // the first vertex; the routine ends lifted over the centre.
        MoveXYFast(pPoint.ToPoint2D());
        ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
        Point2D.Double point = new Point2D.Double(pPoint.getX() + b, pPoint.getY() - a);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() + a, pPoint.getY() - b);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() + a, pPoint.getY() + b);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() + b, pPoint.getY() + a);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() - b, pPoint.getY() + a);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() - a, pPoint.getY() + b);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() - a, pPoint.getY() - b);
        MoveXYWorking(point);
        point = new Point2D.Double(pPoint.getX() - b, pPoint.getY() - a);
        MoveXYWorking(point);
        // Back to the first vertex, so the eighth side is cut too.
        MoveXYWorking(new Point2D.Double(pPoint.getX() + b, pPoint.getY() - a));
        ToolToMovingPosition();
        MoveXYFast(pPoint.ToPoint2D());
    }

    public void Ntagon(int pNVertices, Point2D.Double pOrigin, Double pRadiusInNM) {
        Point2D.Double startPoint = null;

        // Vertex i lies at angle 2πi/n from +x, so vertex 0 is pRadiusInNM right of pOrigin; for n
        // = 6 and radius 1000, vertex 1 is about (500, 866) from it. Unlike Octagon, the plunge is
        // at vertex 0.
        for (int i = 0; i < pNVertices; i++) {
            double angle = i * 2 * Math.PI / pNVertices;
            Point2D.Double point = new Point2D.Double(pOrigin.x + pRadiusInNM * Math.cos(angle),
                    pOrigin.y + pRadiusInNM * Math.sin(angle));
            if (i == 0) {
                startPoint = point;
                ToolToMovingPosition();
                MoveXYFast((point));
                ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
            } else
                MoveXYWorking(point);
        }
        // Closes the last side; with pNVertices of 0 or less the loop never runs and startPoint is
        // still null here.
        MoveXYWorking(startPoint);
        ToolToMovingPosition();
    }

    /**
     * currPoint is a holder, so each call's new position carries into the next call and back to
     * LadderStyleLine. The first move goes pThickness along the AddVector direction for pAngle.
     * With pWholeAngle set, a second move then steps one tool width toward pLineEndForIteration.
     */
    private void DoAngle(cHolder<Point<Long>> currPoint, Point<Long> pLineEndForMainLine,
                         Point<Long> pLineEndForIteration, double pAngle, Long pThickness,
                         Boolean pWholeAngle) {
        currPoint.set(currPoint.get().AddVector(pLineEndForMainLine, pAngle, pThickness));
        MoveXYWorking(currPoint.get().ToPoint2D());
        if (pWholeAngle) {
            currPoint.set(currPoint.get().AddVector(pLineEndForIteration, 0, Math.round(GetToolWidthInNM())));
            MoveXYWorking(currPoint.get().ToPoint2D());
        }
    }

    // REZKOVANIE
    public void RR(Point2D.Double pOrigin, Double pXinNM, Double pYinNM) {
        // Sizes shrink by one tool width whatever their sign, and the start shifts half a width
        // inward, so the cutter edge stays inside the rectangle: 10,000,000 × 4,000,000 nm with a
        // 200,000 nm tool gives 9,800,000 × 3,800,000, starting from origin + (100,000, 100,000).
        Double realX = pXinNM - Math.signum(pXinNM) * GetToolWidthInNM();
        Double realY = pYinNM - Math.signum(pYinNM) * GetToolWidthInNM();
        // A copy, so moving actualPoint leaves the caller's pOrigin unchanged.
        Point2D.Double actualPoint = new Point2D.Double(pOrigin.x, pOrigin.y);
        ToolToMovingPosition();
        actualPoint.x += Math.signum(pXinNM) * GetToolWidthHalfInNM();
        actualPoint.y += Math.signum(pYinNM) * GetToolWidthHalfInNM();
        MoveXYFast(actualPoint);
        ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);

        // direction flips after every pass, so passes alternate between the two opposite edges.
        Long direction = new Long(1);
        // The final step, which may be shorter than a tool width so the last pass lands on the far
        // edge.
        Double theRest = new Double(0);
        // The signed sizes pick the layout. If pXinNM is less than pYinNM, passes run along x and
        // step along y; otherwise they run along y and step along x.
        if (pXinNM < pYinNM) {
            for (Double y = new Double(0); y < Math.abs(realY); y += GetToolWidthInNM()) {
                actualPoint.x += realX * direction;
                MoveXYWorking(actualPoint);
                if (y + GetToolWidthInNM() < Math.abs(realY)) {
                    actualPoint.y += GetToolWidthInNM() * Math.signum(pYinNM);
                    MoveXYWorking(actualPoint);
                } else {
                    theRest = Math.abs(realY) - y;
                }
                direction *= -1;
            }
            actualPoint.y += theRest * Math.signum(pYinNM);
            MoveXYWorking(actualPoint);
            actualPoint.x += realX * direction;
            MoveXYWorking(actualPoint);
        } else {
            // In the 9,800,000 × 3,800,000 example, x goes from 0 to 9,600,000 in 200,000 steps,
            // giving 49 passes and a last step of 200,000. With a real width of 9,700,000 that
            // last step is 100,000.
            for (Double x = new Double(0); x < Math.abs(realX); x += GetToolWidthInNM()) {
                actualPoint.y += realY * direction;
                MoveXYWorking(actualPoint);

                if (x + GetToolWidthInNM() < Math.abs(realX)) {
                    actualPoint.x += GetToolWidthInNM() * Math.signum(pXinNM);
                    MoveXYWorking(actualPoint);
                } else {
                    theRest = Math.abs(realX) - x;
                }

                direction *= -1;
            }
            // One more pass follows the last step, in the flipped direction: after 49 passes
            // direction is -1, so the 50th goes back. The tool stays lowered.
            actualPoint.x += theRest * Math.signum(pXinNM);
            MoveXYWorking(actualPoint);
            actualPoint.y += realY * direction;
            MoveXYWorking(actualPoint);
        }

    }

    public void Export(export pExport) {
    }

    public void SetColorBlack(boolean pIsBlack) {

    }
}
