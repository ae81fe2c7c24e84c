// Stand-in for the Java binding of the GPC polygon clipper: clips polygons given as lists
// of contours. The clipping itself is handed to java.awt.geom.Area (even-odd rule).
package gpc;

import gpc.jgpc.jgpc;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class Gpc {

    public static Gpc s_gpc = new Gpc();

    /**
     * Clips pSubject by pClip with pOp and returns the contours of the result (holes among
     * them); a contour does not repeat its first vertex at the end.
     */
    public List<List<Point2D.Double>> GpcPolygonClip2(jgpc.gpc_op pOp, List<List<Point2D.Double>> pSubject, List<List<Point2D.Double>> pClip) {
        Area result = ToArea(pSubject);
        Area clip = ToArea(pClip);
        switch (pOp) {
            case GPC_UNION:
                result.add(clip);
                break;
            case GPC_INT:
                result.intersect(clip);
                break;
            case GPC_XOR:
                result.exclusiveOr(clip);
                break;
            case GPC_DIFF:
                result.subtract(clip);
                break;
        }
        return FromArea(result);
    }

    /** Reads the contours of a polygon into an Area; null or empty gives an empty Area. */
    private static Area ToArea(List<List<Point2D.Double>> pPolygon) {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        if (pPolygon != null) {
            for (List<Point2D.Double> contour : pPolygon) {
                if (contour == null || contour.size() < 3) {
                    continue;
                }
                boolean first = true;
                for (Point2D.Double point : contour) {
                    if (first) {
                        path.moveTo(point.x, point.y);
                        first = false;
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
                path.closePath();
            }
        }
        return new Area(path);
    }

    /** Reads the contours of an Area back; an empty Area gives an empty list. */
    private static List<List<Point2D.Double>> FromArea(Area pArea) {
        List<List<Point2D.Double>> out = new ArrayList<>();
        List<Point2D.Double> contour = null;
        double[] coords = new double[6];
        for (PathIterator it = pArea.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    contour = new ArrayList<>();
                    contour.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    contour.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                case PathIterator.SEG_CLOSE:
                    // Drop a last vertex that only repeats the first one.
                    if (contour.size() > 1 && contour.get(contour.size() - 1).equals(contour.get(0))) {
                        contour.remove(contour.size() - 1);
                    }
                    out.add(contour);
                    contour = null;
                    break;
            }
        }
        return out;
    }
}
