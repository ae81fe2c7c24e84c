/*
 * Builds the net list from [nets] lines and turns each net's copper into the polygons that milling
 * follows. Add keeps cursors on the latest net, connection and area contour, so each later line
 * attaches to whatever was opened last. Commit sorts the nets and, on each copper layer, unites
 * every net's grown tracks, vias, pads and areas through Gpc into StoredPoly, adding further
 * contours with grow. GetThermalViasAsDirtyPoly reuses the parsed vias and areas to place arcs
 * around vias.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [nets] section: each net's pins, connections (tracks and vias) and copper areas, and the
 * contours that milling isolates each net by.
 */
public class nets implements IHPGL {

    /**
     * Keyed by net name in file order; a second net line with the same name replaces the earlier
     * net in this map.
     */
    public HashMap<String, net> Nets = new LinkedHashMap<String, net>();
    /**
     * Empty until Commit rebuilds it from Nets, so read it only after Commit.
     */
    public List<net> NetListByDrawPriority = new LinkedList<net>();

    /**
     * Keywords of the numeric lines; Add checks the keyword through utils.enumMan before calling
     * valueOf, and lines with any other keyword are dropped.
     */
    public enum mainElements {
        net, pin, connect, vtx, seg, area, corner
    }

    public class net {

        private String _name;
        private List<PinInTermsOfNet> _pins = new ArrayList<PinInTermsOfNet>();
        private List<Connection> _connections = new ArrayList<Connection>();
        /**
         * Layer index to the contours of the net's copper areas on that layer.
         */
        private HashMap<Integer, List<List<Point2D.Double>>> _areas = new HashMap<Integer, List<List<Point2D.Double>>>();
        /**
         * Layer index to the net's milling contours on that layer, filled by Commit.
         */
        public HashMap<Integer, List<List<Point2D.Double>>> StoredPoly = new HashMap<Integer, List<List<Point2D.Double>>>();

        public net(String pName) {
            _name = pName;
        }

        public Connection[] GetConnections() {
            return _connections.toArray(new Connection[0]);
        }

        public List<PinInTermsOfNet> GetPins() {
            return _pins;
        }

        /**
         * Compared with the configured name, so a net of that name counts as a copper pour over
         * the whole board even without area lines.
         */
        private boolean isGlobalAreaNet() {
            return _name.equals(prisavex.GLOBAL_AREA_COPPER_NET_NAME);
        }

        /**
         * Nets with copper areas come first, so pours are rasterized before signal nets.
         */
        public int GetPrio() {
            return (!_areas.isEmpty() || isGlobalAreaNet()) ? 0 : 50;
        }

        /**
         * Returns the net's contours on the layer, plus the board outline as one more contour for
         * the global area net once the board was read. It gives null rather than an empty list, so
         * callers test for null.
         */
        public List<List<Point2D.Double>> getAreasAsPoly(int pLayerIdx) {
            List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
            if (_areas.containsKey(pLayerIdx)) {
                out.addAll(_areas.get(pLayerIdx));
            }
            if (isGlobalAreaNet() && prisavex.s_board != null) {
                List<Point2D.Double> outline = new LinkedList<Point2D.Double>();
                for (Point<Long> p : prisavex.s_board.QPoints) {
                    outline.add(p.ToPoint2D());
                }
                out.add(outline);
            }
            return out.isEmpty() ? null : out;
        }

        /**
         * The union of the net's tracks, pads, vias and areas on the layer, each grown by the
         * configured margin and half the milling tool; null when the net has no copper there.
         */
        private List<List<Point2D.Double>> evaluatePoly(int pLayerIdx) {
            // Growing every item by half the tool makes the union the path of the tool's centre,
            // not the copper edge.
            double toolHalf = prisavex.MILLING_TOOL_WIDTH_IN_NM / 2.0;
            List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
            // each item is one polygon: a track, a via, a pad or the net's areas
            List<List<List<Point2D.Double>>> items = new LinkedList<List<List<Point2D.Double>>>();

            // Segment i of a connection runs from vertex i to vertex i + 1, so each connection
            // needs one more vertex than it has segments. With a 254000 nm track, a margin of 0
            // and a 200000 nm tool the stroke's half width is 127000 + 0 + 100000 = 227000 nm.
            for (Connection conn : _connections) {
                for (int segIdx = 0; segIdx < conn._segments.size(); segIdx++) {
                    Connection.segment seg = conn._segments.get(segIdx);
                    if (seg.GetIdxLayer() != pLayerIdx) continue;
                    items.add(List.of(footprints.GetStroke(conn._vertexes.get(segIdx).GetPoint().ToPoint2D(),
                            conn._vertexes.get(segIdx + 1).GetPoint().ToPoint2D(),
                            seg.GetThickness() / 2.0 + prisavex.ADDED_CONN_WIDTH_HALF_IN_NM + toolHalf)));
                }
                // Vias are taken on every layer, because the vertex check is on via size only, not
                // on the layer index.
                for (Connection.vertex vtx : conn._vertexes) {
                    if (vtx.GetViaDrillHoleDiameter() > 0) {
                        items.add(List.of(footprints.GetCircle(vtx.GetPoint().ToPoint2D(), vtx._viaWidth / 2.0 + prisavex.ADDED_VIA_RADIUS_IN_NM + toolHalf)));
                    }
                }
            }
            // The part reference and pin name must exist in the parts and footprints, since both
            // lookups are chained; GetPoly handles the swap for parts on the bottom side.
            for (PinInTermsOfNet pin : _pins) {
                parts.part part = pin.GetPart();
                List<List<Point2D.Double>> pad = part.GetFootprint().GetPins().get(pin._PartPinName).GetPoly(pLayerIdx, part.GetPartPosition());
                if (pad != null) items.add(pad);
            }
            // All area contours of the layer go in as a single item.
            if (_areas.containsKey(pLayerIdx)) {
                items.add(_areas.get(pLayerIdx));
            }

            for (List<List<Point2D.Double>> item : items) {
                // The union starts from an empty polygon and absorbs one item at a time, so
                // touching or overlapping copper merges into one contour.
                out = Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out, item);
            }
            // No copper on this layer: null tells Commit to store nothing for it.
            if (out.isEmpty()) return null;

            // Further contours lie around the first, each one gap and one tool width further out.
            List<List<Point2D.Double>> result = new LinkedList<List<Point2D.Double>>(out);
            // With N_CONTOURS = 3, a gap g and a tool width t, the grown copies lie g + t and 2(g
            // + t) outside the base union; with N_CONTOURS = 1 only the base union is returned.
            for (int i = 1; i < prisavex.N_CONTOURS; i++) {
                result.addAll(grow(out, i * (prisavex.GAP_WIDTH_BETWEEN_CONTOURS_IN_NM + prisavex.MILLING_TOOL_WIDTH_IN_NM)));
            }
            return result;
        }

        /**
         * The polygon grown by pDistance on every side: united with a round-ended stroke along
         * each of its edges.
         */
        private List<List<Point2D.Double>> grow(List<List<Point2D.Double>> pPoly, double pDistance) {
            // Starting from the polygon itself keeps its interior in the result. The index (i + 1)
            // % size closes each contour from its last vertex back to its first, and round-ended
            // strokes give rounded outer corners.
            List<List<Point2D.Double>> out = pPoly;
            for (List<Point2D.Double> contour : pPoly) {
                for (int i = 0; i < contour.size(); i++) {
                    out = Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out,
                            List.of(footprints.GetStroke(contour.get(i), contour.get((i + 1) % contour.size()), pDistance)));
                }
            }
            return out;
        }

        /**
         * Filled from a pin line such as "pin: 1 U1.1": the reference is the text before the first
         * dot, the pin name everything after it.
         */
        public class PinInTermsOfNet {
            public String _PartRef;
            public String _PartPinName;

            public PinInTermsOfNet(String pPartRef, String pPartPinName) {
                _PartRef = pPartRef;
                _PartPinName = pPartPinName;
            }

            /**
             * Looked up again on every call, so the parts must already be loaded when evaluatePoly
             * runs.
             */
            public parts.part GetPart() {
                return prisavex.GetParts().get(_PartRef);
            }
        }

        /**
         * Source and destination indices come from fields 1 and 2 of the connect line.
         */
        public class Connection {

            private int _sourcePinIdx;
            private int _destinationPinIdx;
            private List<segment> _segments = new ArrayList<segment>();
            private List<vertex> _vertexes = new ArrayList<vertex>();

            public Connection(int pSourcePinIdx, int pDestinationPinIdx) {
                _sourcePinIdx = pSourcePinIdx;
                _destinationPinIdx = pDestinationPinIdx;
            }

            /**
             * Returns a new array, so changing it does not change the connection's segment list.
             */
            public segment[] GetSegments() {
                return _segments.toArray(new segment[0]);
            }

            public vertex[] GetVertexes() {
                return _vertexes.toArray(new vertex[0]);
            }

            public int GetSourcePinIdx() {
                return _sourcePinIdx;
            }

            public int GetDestinationPinIdx() {
                return _destinationPinIdx;
            }

            public class segment {
                private int _idxLayer;
                private Long _thickness;

                public segment(int pIdxLayer, Long pThickness) {
                    _idxLayer = pIdxLayer;
                    _thickness = pThickness;
                }

                public int GetIdxLayer() {
                    return _idxLayer;
                }

                public Long GetThickness() {
                    return _thickness;
                }
            }

            public class vertex {
                private Point<Long> _point;
                private int _layerIdx;
                private long _viaWidth;
                private long _viaHole;

                public vertex(Point<Long> pPoint, int pLayerIdx, long pViaWidth, long pViaHole) {
                    _point = pPoint;
                    _layerIdx = pLayerIdx;
                    _viaWidth = pViaWidth;
                    _viaHole = pViaHole;
                }

                public Point<Long> GetPoint() {
                    return _point;
                }

                /**
                 * The layer of the pad the vertex sits on, 0 for none.
                 */
                public int GetLayerIdx() {
                    return _layerIdx;
                }

                public Long GetViaDrillHoleDiameter() {
                    // A vertex is a via only when both width and hole are positive; width 600000
                    // with hole 0 gives 0.
                    return (_viaWidth > 0 && _viaHole > 0) ? _viaHole : 0L;
                }

                /**
                 * Fills the via's pad with the drawing tool, leaving its hole open when
                 * pDrawHoles; nothing when the vertex is no via.
                 */
                public void DrawVia(export pExport, boolean pDrawHoles) {
                    // Returns early for plain track vertices, whose width or hole is 0.
                    if (GetViaDrillHoleDiameter() == 0) return;
                    // A hole radius of 0 lets FillCircle cover the centre, so the via is drawn
                    // solid when holes are not wanted.
                    footprints.FillCircle(pExport, _point.ToPoint2D(), _viaWidth / 2.0, pDrawHoles ? _viaHole / 2.0 : 0);
                }
            }
        }
    }

    /**
     * Parser cursors shared by successive Add calls: a connect line must come before its vtx and
     * seg lines, and an area line before its corners.
     */
    private net _currentNet = null;
    private net.Connection _currentConnection = null;
    private List<Point2D.Double> _currentContour = null;
    /**
     * Layer of the last area line; corners read before any area line go to layer 0.
     */
    private int _currentAreaLayer = 0;

    // net: "SIG" 2 1 0 0 0 0 1
    private static Pattern sPatternNet = Pattern.compile("^\\s*net:\\s\"(.*?)\"");
    // pin: 1 U1.1
    private static Pattern sPatternPin = Pattern.compile("^\\s*pin:\\s\\d+\\s([^.\\s]+)\\.(\\S+)");
    // connect: 1 0 1 2 0 ; vtx: 1 x y layer forced viaW viaHole tee ; seg: 1 layer width viaW viaHole ;
    // area: 1 4 13 0 ; corner: 1 x y style end
    private static Pattern sPatternNumbers = Pattern.compile("^\\s*(\\w+):((?:\\s[-\\d]+)+)");

    public void Add(String pLine) {
        Matcher m = sPatternNet.matcher(pLine);
        if (m.find()) {
            _currentNet = new net(m.group(1));
            Nets.put(m.group(1), _currentNet);
            return;
        }
        // Lines before the first net line are ignored.
        if (_currentNet == null) return;
        m = sPatternPin.matcher(pLine);
        if (m.find()) {
            _currentNet._pins.add(_currentNet.new PinInTermsOfNet(m.group(1), m.group(2)));
            return;
        }
        m = sPatternNumbers.matcher(pLine);
        if (!m.find() || !(new utils.enumMan<mainElements>(mainElements.net)).isDefined(m.group(1))) return;
        // Group 2 holds the numbers with their leading spaces; after trim and split f[0] is the
        // item index. For "vtx: 1 100 200 1 0 600000 300000 0" x is 100, y 200, layer 1, via width
        // 600000 and hole 300000, and f[4] is skipped.
        String[] f = m.group(2).trim().split("\\s");
        switch (mainElements.valueOf(m.group(1))) {
            case connect:
                _currentConnection = _currentNet.new Connection(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                _currentNet._connections.add(_currentConnection);
                break;
            case vtx:
                _currentConnection._vertexes.add(_currentConnection.new vertex(new Point<Long>(Long.parseLong(f[1]), Long.parseLong(f[2])),
                        Integer.parseInt(f[3]), Long.parseLong(f[5]), Long.parseLong(f[6])));
                break;
            case seg:
                _currentConnection._segments.add(_currentConnection.new segment(Integer.parseInt(f[1]), Long.parseLong(f[2])));
                break;
            case area:
                // In "area: 1 4 13 0" field 2 gives layer 13; clearing the contour makes the next
                // corner open a new one.
                _currentAreaLayer = Integer.parseInt(f[2]);
                _currentContour = null;
                break;
            case corner:
                // The first corner after an area line or after a closed contour opens a new
                // contour and adds it to the layer's list at once, so later corners fill it in
                // place.
                if (_currentContour == null) {
                    _currentContour = new LinkedList<Point2D.Double>();
                    if (!_currentNet._areas.containsKey(_currentAreaLayer)) {
                        _currentNet._areas.put(_currentAreaLayer, new LinkedList<List<Point2D.Double>>());
                    }
                    _currentNet._areas.get(_currentAreaLayer).add(_currentContour);
                }
                // For "corner: 1 10 20 0 1" the point (10, 20) is added and the nonzero last field
                // closes the contour; with four fields or fewer it stays open.
                _currentContour.add(new Point2D.Double(Long.parseLong(f[1]), Long.parseLong(f[2])));
                // the last field marks the end of a contour
                if (f.length > 4 && !f[4].equals("0")) _currentContour = null;
                break;
            default:
                break;
        }
    }

    /**
     * Runs after [footprints] and [parts] were read: orders the nets and evaluates their milling
     * contours on every copper layer.
     */
    public void Commit() {
        // A copy of the nets in file order; List.sort is stable, so nets of equal priority keep
        // that order.
        NetListByDrawPriority = new LinkedList<net>(Nets.values());
        NetListByDrawPriority.sort(Comparator.comparingInt(net::GetPrio));
        for (Map.Entry<String, Integer> layer : options.sCopperLayers.entrySet()) {
            // The layer map may hold more than copper layers; only names ending in "copper" or
            // starting with "inner" get contours, so "top copper" passes.
            if (!layer.getKey().endsWith("copper") && !layer.getKey().startsWith("inner")) continue;
            for (net nt : NetListByDrawPriority) {
                List<List<Point2D.Double>> pol = nt.evaluatePoly(layer.getValue());
                // Nets without copper on a layer get no entry, so StoredPoly.get returns null for
                // that layer.
                if (pol != null) nt.StoredPoly.put(layer.getValue(), pol);
            }
        }
    }

    public Boolean IsFilled() {
        return !Nets.isEmpty();
    }

    /**
     * Four open arcs around each via of a net with a copper area on the layer that lies in that
     * area; null when there is none.
     */
    public List<List<Point2D.Double>> GetThermalViasAsDirtyPoly(int pLayerIdx) {
        List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
        for (net nt : NetListByDrawPriority) {
            List<List<Point2D.Double>> area = nt.getAreasAsPoly(pLayerIdx);
            if (area == null) continue;
            for (net.Connection conn : nt._connections) {
                for (net.Connection.vertex vtx : conn._vertexes) {
                    if (vtx.GetViaDrillHoleDiameter() > 0 && parts.IsInside(area, vtx.GetPoint().ToPoint2D())) {
                        // The arc radius equals the via circle's radius in evaluatePoly, so the
                        // arcs lie on the milled via contour.
                        out.addAll(parts.GetThermalArcs(vtx.GetPoint().ToPoint2D(),
                                vtx._viaWidth / 2.0 + prisavex.ADDED_VIA_RADIUS_IN_NM + prisavex.MILLING_TOOL_WIDTH_IN_NM / 2.0));
                    }
                }
            }
        }
        // Like getAreasAsPoly, no match gives null instead of an empty list.
        return out.isEmpty() ? null : out;
    }
}
