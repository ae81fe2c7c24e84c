package prisavex;

import java.awt.geom.Point2D;
import java.util.Locale;

/**
 * Writes G-code in millimetres with absolute coordinates, one command per line. Points arrive in
 * nanometres and are written with four decimals, e.g. 1234500 nm as 1.2345.
 */
public class gcode extends export {

    /**
     * The depth of the last ToolToWorkingPosition call; NaN until there was one.
     */
    private double _depth = Double.NaN;

    /**
     * Millimetres with four decimals and a dot as the decimal separator.
     */
    private static String Mm(double pMm) {
        return String.format(Locale.US, "%.4f", pMm);
    }

    private void SpindleOn() {
        WriteLine(Commands.M3.name() + " " + Commands.S3000.name());
    }

    @Override
    public void Initialize() {
        WriteLine(Commands.G21.name());
        WriteLine(Commands.G90.name());
        SpindleOn();
        _position = Positions.none;
    }

    @Override
    public void Finalize() {
        WriteLine(Commands.M5.name());
        WriteLine(Commands.M2.name());
        _position = Positions.none;
    }

    @Override
    public void SetSpeed(int pVal) {
        WriteLine(Commands.F.name() + pVal);
    }

    @Override
    public void SetDwellPeriod(int pVal) {
        _dwellPeriod = pVal;
    }

    @Override
    public void Comment(String pComment) {
        WriteLine("( " + pComment + " )");
    }

    @Override
    public void Dwell() {
        ToolDwell(_dwellPeriod);
    }

    @Override
    public void ToolDwell(int pTimeInMS) {
        WriteLine(Commands.G04.name() + " " + Commands.P.name() + pTimeInMS);
    }

    /**
     * Example: "ToolChange("0.80")" writes M5, "M06 (drill 0.80)", M01 and "M3 S3000".
     */
    @Override
    public void ToolChange(String pToolDescription) {
        WriteLine(Commands.M5.name());
        WriteLine(Commands.M06.name() + " (drill " + pToolDescription + ")");
        WriteLine(Commands.M01.name());
        SpindleOn();
    }

    /**
     * A tool at working depth is lifted first.
     */
    @Override
    public void MoveXYFast(Point2D.Double pPoint) {
        if (_position == Positions.working) ToolToMovingPosition();
        MoveXY(Commands.G00, pPoint);
    }

    /**
     * A tool not at working depth is lowered first, to the last working depth, or to
     * Z_MILL_DEPTH_IN_MM when there was none.
     */
    @Override
    public void MoveXYWorking(Point2D.Double pPoint) {
        if (_position != Positions.working)
            ToolToWorkingPosition(Double.isNaN(_depth) ? prisavex.Z_MILL_DEPTH_IN_MM : _depth);
        MoveXY(Commands.G01, pPoint);
    }

    @Override
    protected void moveXY(Commands pCmd, Point2D.Double pPoint) {
        WriteLine(pCmd.name() + " X" + Mm(pPoint.getX() / 1E6) + " Y" + Mm(pPoint.getY() / 1E6));
    }

    /**
     * With laser commands, leaving the working depth switches the laser off.
     */
    private void LaserOff() {
        if (prisavex.S_LASER_INTENSITY_COMMANDS && _position == Positions.working)
            WriteLine(Commands.S0.name());
    }

    @Override
    public void ToolToInitPosition() {
        if (_position == Positions.init) return;
        LaserOff();
        WriteLine(Commands.G00.name() + " Z" + Mm(prisavex.Z_START_POSITION_IN_MM));
        _position = Positions.init;
    }

    @Override
    public void ToolToMovingPosition() {
        if (_position == Positions.moving) return;
        LaserOff();
        WriteLine(Commands.G00.name() + " Z" + Mm(prisavex.Z_MOVING_POSITION_IN_MM));
        _position = Positions.moving;
    }

    @Override
    public void ToolToChangePosition() {
        if (_position == Positions.change) return;
        LaserOff();
        WriteLine(Commands.G00.name() + " Z" + Mm(prisavex.Z_TOOL_CHANGE_POSITION_IN_MM));
        WriteLine(Commands.G00.name() + " X" + Mm(prisavex.X_TOOL_CHANGE_POSITION_IN_MM));
        _position = Positions.change;
    }

    /**
     * Depths may come positive (-e 0.25) or negative (config); the tool goes below the surface
     * either way: 0.25 and -0.25 both give "G01 Z-0.2500". Only a repeated call at the same depth
     * is skipped, so drill pecking between depth, 0 and 0.9 * depth is written.
     */
    @Override
    public void ToolToWorkingPosition(double pDepth) {
        if (_position == Positions.working && pDepth == _depth) return;
        // 0.0 - abs keeps a zero depth from printing as -0.0000.
        WriteLine(Commands.G01.name() + " Z" + Mm(0.0 - Math.abs(pDepth)));
        if (prisavex.S_LASER_INTENSITY_COMMANDS && _position != Positions.working)
            WriteLine(Commands.S1.name());
        _position = Positions.working;
        _depth = pDepth;
    }
}
