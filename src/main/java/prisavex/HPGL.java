package prisavex;

import java.awt.geom.Point2D;

/**
 * Writes HP-GL for a pen plotter, one command per line, with coordinates in whole plotter units
 * (conNMperHU nm each). Speed, dwell, comments, tool changes and Z heights have no HP-GL word
 * and write nothing.
 */
public class HPGL extends export {

    @Override
    public void Initialize() {
        // IN and SP are not in Commands, so they are written as they are.
        WriteLine("IN;");
        WriteLine("SP1;");
        _position = Positions.none;
    }

    @Override
    public void Finalize() {
        WriteLine(Commands.PU.name() + ";");
        WriteLine("SP0;");
        _position = Positions.none;
    }

    @Override
    public void MoveXYFast(Point2D.Double pPoint) {
        MoveXY(Commands.PU, pPoint);
    }

    @Override
    public void MoveXYWorking(Point2D.Double pPoint) {
        MoveXY(Commands.PD, pPoint);
    }

    /**
     * PU x,y and PD x,y also set the pen state. A point of (1000000, 2000000) nm gives "PU 40,80;".
     */
    @Override
    protected void moveXY(Commands pCmd, Point2D.Double pPoint) {
        WriteLine(String.format("%s %d,%d;", pCmd.name(), Math.round(pPoint.getX() / conNMperHU),
                Math.round(pPoint.getY() / conNMperHU)));
        _position = pCmd == Commands.PD ? Positions.working : Positions.moving;
    }

    @Override
    public void ToolToMovingPosition() {
        if (_position == Positions.moving) return;
        WriteLine(Commands.PU.name() + ";");
        _position = Positions.moving;
    }

    /**
     * The depth means nothing to a pen; it only goes down.
     */
    @Override
    public void ToolToWorkingPosition(double pDepth) {
        if (_position == Positions.working) return;
        WriteLine(Commands.PD.name() + ";");
        _position = Positions.working;
    }
}
