/*
 * Collects the board outline from [board] lines and reports its bounding box. Add keeps only lines
 * that match the corner pattern and takes the two numbers after the corner index as x and y, so
 * "corner: 1 0 0 0" adds (0, 0). The min and delta getters scan every corner each time they are
 * called.
 */
package prisavex;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [board] section: the corners of the board outline in file order.
 */
public class board implements IHPGL {

    public List<Point<Long>> QPoints = new LinkedList<Point<Long>>();

    // corner: 1 0 0 0
    private static Pattern sPattern = Pattern.compile("^\\s*corner:\\s\\d+\\s([-\\d]+)\\s([-\\d]+)");

    public void Add(String pLine) {
        Matcher m = sPattern.matcher(pLine);
        if (m.find()) {
            QPoints.add(new Point<Long>(Long.parseLong(m.group(1)), Long.parseLong(m.group(2))));
        }
    }

    public void Commit() {
    }

    public Boolean IsFilled() {
        return !QPoints.isEmpty();
    }

    public Long GetMinX() {
        // With no corners each getter falls back to 0, so an empty board gives a 0 by 0 box at the
        // origin.
        return QPoints.stream().mapToLong(Point::getX).min().orElse(0);
    }

    public Long GetMinY() {
        return QPoints.stream().mapToLong(Point::getY).min().orElse(0);
    }

    public Long GetDeltaX() {
        return QPoints.stream().mapToLong(Point::getX).max().orElse(0) - GetMinX();
    }

    public Long GetDeltaY() {
        return QPoints.stream().mapToLong(Point::getY).max().orElse(0) - GetMinY();
    }
}
