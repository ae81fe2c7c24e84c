package prisavex;

import java.awt.geom.Point2D;

/**
 * A point of the board in nanometres, with the width of the line that starts at it.
 */
public class Point<T extends Number> {

    private T _x;
    private T _y;
    private Long _thickness = 0L;

    public Point(T pX, T pY) {
        _x = pX;
        _y = pY;
    }

    @SuppressWarnings("unchecked")
    public Point(Point2D.Double pPoint, Long pThickness) {
        this((T) Long.valueOf(Math.round(pPoint.x)), (T) Long.valueOf(Math.round(pPoint.y)));
        _thickness = pThickness;
    }

    /**
     * A pin's offset inside its part in board orientation: x mirrored for a part on the bottom
     * side, then turned by the part's angle (degrees, clockwise).
     */
    @SuppressWarnings("unchecked")
    public Point(T pX, T pY, boolean pSideChanged, double pAngle) {
        double x = (pSideChanged ? -1 : 1) * pX.doubleValue();
        double y = pY.doubleValue();
        double angle = Math.toRadians(pAngle);
        _x = (T) Long.valueOf(Math.round(x * Math.cos(angle) + y * Math.sin(angle)));
        _y = (T) Long.valueOf(Math.round(-x * Math.sin(angle) + y * Math.cos(angle)));
    }

    public T getX() {
        return _x;
    }

    public T getY() {
        return _y;
    }

    public Long getThickness() {
        return _thickness;
    }

    public void setThickness(Long pThickness) {
        _thickness = pThickness;
    }

    public Point2D.Double ToPoint2D() {
        return new Point2D.Double(_x.doubleValue(), _y.doubleValue());
    }

    public Long GetLineLength(Point<?> pPoint) {
        return Math.round(ToPoint2D().distance(pPoint.ToPoint2D()));
    }

    /**
     * The point on the line from pFrom through this point, at distance |pFrom, this| + pDelta
     * from pFrom.
     */
    public Point<Long> GetShortedPointFrom(Point<?> pFrom, Long pDelta) {
        return pFrom.AddVector(this, 0, GetLineLength(pFrom) + pDelta);
    }

    /**
     * This point moved by pLength in the direction of pToward turned by pAngle radians,
     * counter-clockwise positive.
     */
    public Point<Long> AddVector(Point<?> pToward, double pAngle, long pLength) {
        double angle = pAngle + Math.atan2(pToward.getY().doubleValue() - _y.doubleValue(),
                pToward.getX().doubleValue() - _x.doubleValue());
        return new Point<Long>(Math.round(_x.doubleValue() + pLength * Math.cos(angle)),
                Math.round(_y.doubleValue() + pLength * Math.sin(angle)));
    }

    public Point<Long> AddPoint2D(Point2D.Double pOffset) {
        return new Point<Long>(Math.round(_x.doubleValue() + pOffset.x), Math.round(_y.doubleValue() + pOffset.y));
    }
}
