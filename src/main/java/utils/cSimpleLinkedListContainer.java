package utils;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * A character's polygon together with its advance width, as texts' memoizer keeps them.
 */
public class cSimpleLinkedListContainer {
    public List<List<Point2D.Double>> polynom;
    public Double realWidth;

    public cSimpleLinkedListContainer(List<List<Point2D.Double>> pPolynom, Double pRealWidth) {
        polynom = pPolynom;
        realWidth = pRealWidth;
    }
}
