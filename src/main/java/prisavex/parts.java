package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [parts] section: the parts by reference, each with its footprint name and its place on the
 * board.
 */
public class parts implements IHPGL {

    /**
     * Part reference to part, in file order.
     */
    public HashMap<String, part> Parts = new LinkedHashMap<String, part>();
    private part _currentPart = null;

    /**
     * Where a part lies: its position in nm, its side and its angle in degrees, clockwise.
     */
    public static class PartPosition {

        private Point<Long> _position;
        private boolean _sideChanged;
        private int _angle;

        public PartPosition(Point<Long> pPosition, boolean pSideChanged, int pAngle) {
            _position = pPosition;
            _sideChanged = pSideChanged;
            _angle = pAngle;
        }

        public Point<Long> GetPosition() {
            return _position;
        }

        /**
         * True for a part on the bottom side.
         */
        public boolean isSideChanged() {
            return _sideChanged;
        }

        public int getAngle() {
            return _angle;
        }
    }

    public class part {

        private String _ref;
        private String _shape = null;
        private PartPosition _position = null;

        private part(String pRef) {
            _ref = pRef;
        }

        public String GetRef() {
            return _ref;
        }

        /**
         * The name of the part's footprint.
         */
        public String GetShape() {
            return _shape;
        }

        /**
         * null when no footprint of that name was loaded.
         */
        public footprints.footprint GetFootprint() {
            return prisavex.GetFootprints().get(_shape);
        }

        public PartPosition GetPartPosition() {
            return _position;
        }

        /**
         * For a part on the bottom side the top and bottom copper are swapped; any other layer
         * stays as it is.
         */
        public int GetFinalLayerIdx(int pLayerIdx) {
            if (!_position.isSideChanged()) {
                return pLayerIdx;
            }
            Integer top = options.sCopperLayers.get("top copper");
            Integer bottom = options.sCopperLayers.get("bottom copper");
            if (Integer.valueOf(pLayerIdx).equals(top)) {
                return bottom;
            }
            if (Integer.valueOf(pLayerIdx).equals(bottom)) {
                return top;
            }
            return pLayerIdx;
        }
    }

    public HashMap<String, part> GetParts() {
        return Parts;
    }

    /**
     * The union of the pads on that layer of every pin that no net lists; null when there is
     * none.
     */
    public List<List<Point2D.Double>> GetUnconnectedPinsAsPoly(int pLayerIdx) {
        // part reference to the names of its pins that a net lists
        HashMap<String, HashSet<String>> connected = new HashMap<String, HashSet<String>>();
        for (nets.net currentNet : prisavex.s_nets.Nets.values()) {
            for (nets.net.PinInTermsOfNet pin : currentNet.GetPins()) {
                if (!connected.containsKey(pin._PartRef)) {
                    connected.put(pin._PartRef, new HashSet<String>());
                }
                connected.get(pin._PartRef).add(pin._PartPinName);
            }
        }

        List<List<Point2D.Double>> out = null;
        for (part currentPart : Parts.values()) {
            HashSet<String> connectedPins = connected.get(currentPart.GetRef());
            for (java.util.Map.Entry<String, footprints.footprint.Pin> entry : currentPart.GetFootprint().GetPins().entrySet()) {
                if (connectedPins != null && connectedPins.contains(entry.getKey())) {
                    continue;
                }
                List<List<Point2D.Double>> pol = entry.getValue().GetPoly(pLayerIdx, currentPart.GetPartPosition());
                if (pol == null) {
                    continue;
                }
                out = (out == null) ? pol : Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out, pol);
            }
        }
        return out;
    }

    /**
     * For each pin with a pad on that layer whose centre lies in a copper area of its net, the
     * four open arcs of a ring around the pad that leave the thermal spokes; null when there is
     * none.
     */
    public List<List<Point2D.Double>> GetThermalPadsAsDirtyPoly(int pLayerIdx) {
        List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
        for (nets.net currentNet : prisavex.s_nets.Nets.values()) {
            List<List<Point2D.Double>> areas = currentNet.getAreasAsPoly(pLayerIdx);
            if (areas == null) {
                continue;
            }
            for (nets.net.PinInTermsOfNet netPin : currentNet.GetPins()) {
                part currentPart = netPin.GetPart();
                footprints.footprint.Pin pin = currentPart.GetFootprint().GetPins().get(netPin._PartPinName);
                if (pin.GetPoly(pLayerIdx, currentPart.GetPartPosition()) == null) {
                    continue;
                }
                Point2D.Double centre = pin.GetBoardPosition(currentPart.GetPartPosition());
                if (!IsInside(areas, centre)) {
                    continue;
                }
                double radius = pin.GetPadSize(pLayerIdx, currentPart.GetPartPosition()) / 2
                        + prisavex.ADDED_PAD_ISOLATION_WIDTH_IN_NM + prisavex.MILLING_TOOL_WIDTH_IN_NM / 2.0;
                out.addAll(GetThermalArcs(centre, radius));
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * The ring around pCenter at pRadius as four open arcs, counter-clockwise, leaving gaps
     * THERMAL_CONNECTIONS_WIDTH_IN_NM wide centred at 0, 90, 180 and 270 degrees. Each arc starts
     * and ends at the edges of its gaps.
     */
    public static List<List<Point2D.Double>> GetThermalArcs(Point2D.Double pCenter, double pRadius) {
        List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
        // half the angle a gap of that width takes on the ring
        double gapHalfAngle = Math.asin(Math.min(1.0, prisavex.THERMAL_CONNECTIONS_WIDTH_IN_NM / 2.0 / pRadius));
        double span = Math.PI / 2 - 2 * gapHalfAngle;
        if (span <= 0) {
            return out;
        }
        int n = Math.max(1, (int) Math.ceil(prisavex.N_VERT_CIRCLE_APPROX * span / (2 * Math.PI)));
        for (int quarter = 0; quarter < 4; quarter++) {
            List<Point2D.Double> arc = new LinkedList<Point2D.Double>();
            double start = quarter * Math.PI / 2 + gapHalfAngle;
            for (int i = 0; i <= n; i++) {
                double angle = start + i * span / n;
                arc.add(new Point2D.Double(pCenter.x + pRadius * Math.cos(angle), pCenter.y + pRadius * Math.sin(angle)));
            }
            out.add(arc);
        }
        return out;
    }

    /**
     * Whether pPoint lies inside pPoly, by the even-odd rule over all its contours.
     */
    public static boolean IsInside(List<List<Point2D.Double>> pPoly, Point2D.Double pPoint) {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (List<Point2D.Double> contour : pPoly) {
            boolean first = true;
            for (Point2D.Double point : contour) {
                if (first) {
                    path.moveTo(point.x, point.y);
                    first = false;
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            if (!first) {
                path.closePath();
            }
        }
        return path.contains(pPoint);
    }

    // part: U1
    private static Pattern sPatternPart = Pattern.compile("^\\s*part:\\s(\\S+)");
    // shape: "DIP8"
    private static Pattern sPatternShape = Pattern.compile("^\\s*shape:\\s\"(.*?)\"");
    // pos: 10000000 15000000 0 90 0
    private static Pattern sPatternPos = Pattern.compile("^\\s*pos:\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)");

    public void Add(String pLine) {
        Matcher m;
        if ((m = sPatternPart.matcher(pLine)).find()) {
            _currentPart = new part(m.group(1));
            Parts.put(m.group(1), _currentPart);
        } else if ((m = sPatternShape.matcher(pLine)).find()) {
            _currentPart._shape = m.group(1);
        } else if ((m = sPatternPos.matcher(pLine)).find()) {
            _currentPart._position = new PartPosition(new Point<Long>(Long.parseLong(m.group(1)), Long.parseLong(m.group(2))),
                    m.group(3).equals("1"), Integer.parseInt(m.group(4)));
        }
    }

    public void Commit() {
    }

    public Boolean IsFilled() {
        return !Parts.isEmpty();
    }
}
