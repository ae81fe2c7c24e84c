/*
 * Pairs a point in Long coordinates with a Boolean absolute flag.
 */
package prisavex;

public class Hole {

    public Point<Long> point;
    public Boolean absolute;

    public Hole(Point<Long> pPoint, Boolean pAbsolute) {
        this.point = pPoint;
        this.absolute = pAbsolute;
    }

}
