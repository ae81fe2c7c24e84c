package prisavex;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [footprints] section: the footprints by name, each with its pins and their pads. Numbers
 * are kept as read and converted to nanometres with the footprint's units when asked for.
 */
public class footprints implements IHPGL {

    private HashMap<String, footprint> _footprints = new LinkedHashMap<String, footprint>();
    private footprint _currentFootprint = null;

    private enum padShapes {
        none, round, square, rectangle, roundedRectangle, oval, octagon
    }

    public static class footprint {

        /**
         * Pin name to pin, in file order.
         */
        public HashMap<String, Pin> Pins = new LinkedHashMap<String, Pin>();
        private String _units;

        public HashMap<String, Pin> GetPins() {
            return Pins;
        }

        private Long toNM(double pValue) {
            return export.ToNM(pValue, export.Units.valueOf(_units));
        }

        /**
         * One pad line: shape, width, length 1, length 2, radius, in the footprint's units.
         */
        private class Pad {

            private padShapes _shape;
            private double _width;
            private double _length1;
            private double _length2;
            private double _radius;

            Pad(int pShape, double pWidth, double pLength1, double pLength2, double pRadius) {
                _shape = padShapes.values()[pShape];
                _width = pWidth;
                _length1 = pLength1;
                _length2 = pLength2;
                _radius = pRadius;
            }

            double GetWidth() {
                return toNM(_width);
            }

            double GetLength1() {
                return toNM(_length1);
            }

            double GetLength2() {
                return toNM(_length2);
            }

            double GetRadius() {
                return toNM(_radius);
            }

            /**
             * The pad's size along the pin's axis, towards +axis (length 1) and -axis (length 2).
             * Round, square and octagonal pads reach half their width both ways.
             */
            double GetPlusAxis() {
                return (_shape == padShapes.rectangle || _shape == padShapes.roundedRectangle || _shape == padShapes.oval) ? GetLength1() : GetWidth() / 2;
            }

            double GetMinusAxis() {
                return (_shape == padShapes.rectangle || _shape == padShapes.roundedRectangle || _shape == padShapes.oval) ? GetLength2() : GetWidth() / 2;
            }
        }

        public class Pin {

            private double _holeDiameter;
            private double _x;
            private double _y;
            private double _angle;
            private Pad _topPad = null;
            private Pad _innerPad = null;
            private Pad _bottomPad = null;

            private Pin(double pHoleDiameter, double pX, double pY, double pAngle) {
                _holeDiameter = pHoleDiameter;
                _x = pX;
                _y = pY;
                _angle = pAngle;
            }

            public Long GetHoleDiameter() {
                return toNM(_holeDiameter);
            }

            public Long GetX() {
                return toNM(_x);
            }

            public Long GetY() {
                return toNM(_y);
            }

            /**
             * The pin's centre on the board: its offset mirrored and turned with the part, added
             * to the part's position.
             */
            public Point2D.Double GetBoardPosition(parts.PartPosition pPosition) {
                Point<Long> offset = new Point<Long>(GetX(), GetY(), pPosition.isSideChanged(), pPosition.getAngle());
                return new Point2D.Double(pPosition.GetPosition().getX() + offset.getX(), pPosition.GetPosition().getY() + offset.getY());
            }

            /**
             * The pad for a board layer: top pad on the top copper, bottom pad on the bottom
             * copper, inner pad on any other layer; top and bottom swapped when pSwap. null when
             * the pin has no pad there.
             */
            private Pad getPad(int pLayerIdx, boolean pSwap) {
                Pad pad;
                if (Integer.valueOf(pLayerIdx).equals(options.sCopperLayers.get("top copper"))) {
                    pad = pSwap ? _bottomPad : _topPad;
                } else if (Integer.valueOf(pLayerIdx).equals(options.sCopperLayers.get("bottom copper"))) {
                    pad = pSwap ? _topPad : _bottomPad;
                } else {
                    pad = _innerPad;
                }
                return (pad == null || pad._shape == padShapes.none) ? null : pad;
            }

            /**
             * A point given relative to the pin centre along the pin's axis, turned by the pin
             * angle, mirrored for a bottom part, turned by the part angle (all clockwise) and
             * moved to pCentre.
             */
            private Point2D.Double toBoard(double pX, double pY, Point2D.Double pCentre, parts.PartPosition pPosition) {
                Point<Long> turned = new Point<Long>(Math.round(pX), Math.round(pY), false, _angle);
                Point<Long> offset = new Point<Long>(turned.getX(), turned.getY(), pPosition.isSideChanged(), pPosition.getAngle());
                return new Point2D.Double(pCentre.x + offset.getX(), pCentre.y + offset.getY());
            }

            /**
             * The larger size of the pad on that layer (top and bottom swapped for a bottom
             * part), 0 when there is no pad.
             */
            public double GetPadSize(int pLayerIdx, parts.PartPosition pPosition) {
                Pad pad = getPad(pLayerIdx, pPosition.isSideChanged());
                if (pad == null) {
                    return 0;
                }
                return Math.max(pad.GetWidth(), pad.GetPlusAxis() + pad.GetMinusAxis());
            }

            /**
             * The pad on that board layer as one closed contour, grown on every side by
             * ADDED_PAD_RADIUS_IN_NM and half the milling tool, so it is the path of the milling
             * tool's centre. null when the pin has no pad there.
             */
            public List<List<Point2D.Double>> GetPoly(int pLayerIdx, parts.PartPosition pPosition) {
                Pad pad = getPad(pLayerIdx, pPosition.isSideChanged());
                if (pad == null) {
                    return null;
                }
                double grow = prisavex.ADDED_PAD_RADIUS_IN_NM + prisavex.MILLING_TOOL_WIDTH_IN_NM / 2.0;
                Point2D.Double centre = GetBoardPosition(pPosition);
                double halfWidth = pad.GetWidth() / 2 + grow;
                double plus = pad.GetPlusAxis() + grow;
                double minus = pad.GetMinusAxis() + grow;
                List<Point2D.Double> local = new LinkedList<Point2D.Double>();
                List<Point2D.Double> contour = new LinkedList<Point2D.Double>();

                switch (pad._shape) {
                    case round:
                        contour = GetCircle(centre, halfWidth);
                        break;
                    case square:
                    case rectangle:
                        local.add(new Point2D.Double(-minus, -halfWidth));
                        local.add(new Point2D.Double(plus, -halfWidth));
                        local.add(new Point2D.Double(plus, halfWidth));
                        local.add(new Point2D.Double(-minus, halfWidth));
                        break;
                    case roundedRectangle:
                        // The grown corners keep their centres, so their radius grows too.
                        double radius = pad.GetRadius() + grow;
                        int n = Math.max(1, prisavex.N_VERT_CIRCLE_APPROX / 4);
                        double[][] corners = {
                            {plus - radius, -halfWidth + radius},
                            {plus - radius, halfWidth - radius},
                            {-minus + radius, halfWidth - radius},
                            {-minus + radius, -halfWidth + radius}};
                        for (int c = 0; c < 4; c++) {
                            for (int i = 0; i <= n; i++) {
                                double angle = -Math.PI / 2 + c * Math.PI / 2 + i * Math.PI / 2 / n;
                                local.add(new Point2D.Double(corners[c][0] + radius * Math.cos(angle), corners[c][1] + radius * Math.sin(angle)));
                            }
                        }
                        break;
                    case oval:
                        double halfPad = pad.GetWidth() / 2;
                        local = GetStroke(new Point2D.Double(-pad.GetMinusAxis() + halfPad, 0), new Point2D.Double(pad.GetPlusAxis() - halfPad, 0), halfWidth);
                        break;
                    case octagon:
                        // The width is across the flats; the corners lie 22.5 degrees off the axes.
                        double corner = halfWidth / Math.cos(Math.PI / 8);
                        for (int i = 0; i < 8; i++) {
                            double angle = Math.PI / 8 + i * Math.PI / 4;
                            local.add(new Point2D.Double(corner * Math.cos(angle), corner * Math.sin(angle)));
                        }
                        break;
                    default:
                        break;
                }

                for (Point2D.Double point : local) {
                    contour.add(toBoard(point.x, point.y, centre, pPosition));
                }
                List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
                out.add(contour);
                return out;
            }

            /**
             * Fills the pad on pLayerIdx with the drawing tool. The layer is already the one for
             * the part's side, so top and bottom are not swapped here. With pDrawHoles the hole is
             * left open.
             */
            public void Draw(export pExport, int pLayerIdx, parts.PartPosition pPosition, boolean pDrawHoles) {
                Pad pad = getPad(pLayerIdx, false);
                if (pad == null) {
                    return;
                }
                Point2D.Double centre = GetBoardPosition(pPosition);
                double tool = pExport.GetToolWidthInNM();
                double holeRadius = GetHoleDiameter() / 2.0;

                switch (pad._shape) {
                    case round:
                        FillCircle(pExport, centre, pad.GetWidth() / 2, pDrawHoles ? holeRadius : 0);
                        return;
                    case square:
                    case rectangle:
                    case roundedRectangle:
                    case oval:
                        // Two opposite corners placed on the board give the corner and the signed
                        // sizes, so a pad turned by 90 or 270 degrees has its sizes swapped.
                        Point2D.Double from = toBoard(-pad.GetMinusAxis(), -pad.GetWidth() / 2, centre, pPosition);
                        Point2D.Double to = toBoard(pad.GetPlusAxis(), pad.GetWidth() / 2, centre, pPosition);
                        pExport.RR(from, to.x - from.x, to.y - from.y);
                        break;
                    case octagon:
                        pExport.Octagon(new Point<Long>(Math.round(centre.x), Math.round(centre.y)), Math.round((pad.GetWidth() / 2 - tool / 2) / Math.cos(Math.PI / 8)));
                        break;
                    default:
                        return;
                }
                if (pDrawHoles && GetHoleDiameter() > 0) {
                    pExport.Ntagon(prisavex.N_VERT_CIRCLE_APPROX, centre, holeRadius);
                }
            }
        }
    }

    /**
     * Fills a circle of pRadius with the drawing tool: rings one tool width apart, from the edge
     * inwards; the innermost one touches pHoleRadius, which stays open, or covers the centre when
     * pHoleRadius is 0.
     */
    public static void FillCircle(export pExport, Point2D.Double pCenter, double pRadius, double pHoleRadius) {
        double tool = pExport.GetToolWidthInNM();
        double innerRadius = pHoleRadius + tool / 2;
        for (double radius = pRadius - tool / 2; radius > innerRadius; radius -= tool) {
            pExport.Ntagon(prisavex.N_VERT_CIRCLE_APPROX, pCenter, radius);
        }
        pExport.Ntagon(prisavex.N_VERT_CIRCLE_APPROX, pCenter, innerRadius);
    }

    /**
     * N_VERT_CIRCLE_APPROX vertices on the circle, counter-clockwise from +x.
     */
    public static List<Point2D.Double> GetCircle(Point2D.Double pCenter, double pRadius) {
        List<Point2D.Double> out = new LinkedList<Point2D.Double>();
        for (int i = 0; i < prisavex.N_VERT_CIRCLE_APPROX; i++) {
            double angle = i * 2 * Math.PI / prisavex.N_VERT_CIRCLE_APPROX;
            out.add(new Point2D.Double(pCenter.x + pRadius * Math.cos(angle), pCenter.y + pRadius * Math.sin(angle)));
        }
        return out;
    }

    /**
     * One closed contour, counter-clockwise, around the segment pFrom-pTo at pHalfWidth, with
     * semicircular ends.
     */
    public static List<Point2D.Double> GetStroke(Point2D.Double pFrom, Point2D.Double pTo, double pHalfWidth) {
        List<Point2D.Double> out = new LinkedList<Point2D.Double>();
        int n = Math.max(1, prisavex.N_VERT_CIRCLE_APPROX / 2);
        double angle = Math.atan2(pTo.y - pFrom.y, pTo.x - pFrom.x);
        for (int i = 0; i <= n; i++) {
            double subAngle = angle - Math.PI / 2 + i * Math.PI / n;
            out.add(new Point2D.Double(pTo.x + pHalfWidth * Math.cos(subAngle), pTo.y + pHalfWidth * Math.sin(subAngle)));
        }
        for (int i = 0; i <= n; i++) {
            double subAngle = angle + Math.PI / 2 + i * Math.PI / n;
            out.add(new Point2D.Double(pFrom.x + pHalfWidth * Math.cos(subAngle), pFrom.y + pHalfWidth * Math.sin(subAngle)));
        }
        return out;
    }

    public HashMap<String, footprint> GetFootprints() {
        return _footprints;
    }

    // name: "DIP8"
    private static Pattern sPatternName = Pattern.compile("^\\s*name:\\s\"(.*?)\"");
    // units: MIL
    private static Pattern sPatternUnits = Pattern.compile("^\\s*units:\\s(\\w+)");
    // pin: "1" 32 0 0 0
    private static Pattern sPatternPin = Pattern.compile("^\\s*pin:\\s\"(.*?)\"\\s([-\\d.]+)\\s([-\\d.]+)\\s([-\\d.]+)\\s([-\\d.]+)");
    // top_pad: 1 60 0 0 0
    private static Pattern sPatternPad = Pattern.compile("^\\s*(top_pad|inner_pad|bottom_pad):\\s(\\d+)\\s([-\\d.]+)\\s([-\\d.]+)\\s([-\\d.]+)\\s([-\\d.]+)");

    private footprint.Pin _currentPin = null;

    public void Add(String pLine) {
        Matcher m;
        if ((m = sPatternName.matcher(pLine)).find()) {
            _currentFootprint = new footprint();
            _currentPin = null;
            _footprints.put(m.group(1), _currentFootprint);
        } else if ((m = sPatternUnits.matcher(pLine)).find()) {
            _currentFootprint._units = m.group(1);
        } else if ((m = sPatternPin.matcher(pLine)).find()) {
            _currentPin = _currentFootprint.new Pin(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5)));
            _currentFootprint.Pins.put(m.group(1), _currentPin);
        } else if ((m = sPatternPad.matcher(pLine)).find()) {
            footprint.Pad pad = _currentFootprint.new Pad(Integer.parseInt(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5)), Double.parseDouble(m.group(6)));
            switch (m.group(1)) {
                case "top_pad":
                    _currentPin._topPad = pad;
                    break;
                case "inner_pad":
                    _currentPin._innerPad = pad;
                    break;
                default:
                    _currentPin._bottomPad = pad;
                    break;
            }
        }
    }

    public void Commit() {
    }

    public Boolean IsFilled() {
        return !_footprints.isEmpty();
    }
}
