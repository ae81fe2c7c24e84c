/*
 * Parses text lines from the input file into text records, grouped in a map by layer index, and
 * turns each record into geometry in nanometres. GetTextAsPoly builds stroke outlines of a chosen
 * width: each character comes from the static GetCharAsPoly, which draws every stroke segment as a
 * round-ended band and unites the bands with Gpc, caching the result. GetTextAsDirtyPoly returns
 * only the stroke centre lines. Both place characters one after another along the rotated
 * baseline, using the width each character reports.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smfont.smfont_2;

import utils.cHolder;
import utils.cSimpleLinkedListContainer;

public class texts implements IHPGL {

    /**
     * Keyed by the layer index (regex group 5); each list keeps texts in the order Add met them.
     */
    public HashMap<Integer, LinkedList<text>> Texts;

    public enum mainElements {

        text
    }

    /**
     * Jeste je to rozparkovane tak jak to vypada v infile.
     */
    public class text {

        private String _label;
        private Long _X;
        private Long _Y;
        private int _angle;
        private Boolean _mirror;
        private Boolean _negative;
        private Long _fontSize;
        private Long _strokeWidth;
        public Boolean isNegative() { return _negative;}

        public text(String pLabel, Long pX, Long pY, int pAngle, Boolean pMirror, Long pFontSize, Long pStrokeWidth, Boolean pNegative) {
            _label = pLabel;
            _X = pX;
            _Y = pY;
            // Stored in degrees; both geometry methods convert it to radians, so text is rotated
            // opposite to the angle in the file.
            _angle = -pAngle; // uhel se uklada s opacnym znamenkem
            _mirror = pMirror;
            _negative = pNegative;
            _fontSize = pFontSize;
            _strokeWidth = pStrokeWidth;
        }

        public String GetLabel() {
            return _label;
        }

        public Long GetStrokeWidth() {
            return _strokeWidth;
        }

        /**
         * Vrati text jako polygony tahu, tloustka tahu je rozsirena o pAddedWidth na kazdou stranu.
         * @param pAddedWidth
         */
        public List<List<Point2D.Double>> GetTextAsPoly(long pAddedWidth) {
            List<List<Point2D.Double>> out = new LinkedList<>();
            cHolder<Double> outRealWidth = new cHolder<>(new Double(0.0));
            // Extra width is added on both sides, e.g. stroke 10000 and pAddedWidth 500 give
            // 11000, a half width of 5500 in GetCharAsPoly.
            Long totalWidth = this._strokeWidth + 2 * pAddedWidth;
            long charShiftLength = 0;
            char[] charArray = _label.toCharArray();
            double angle = Math.PI * _angle / 180;
            double sinVal = Math.sin(angle);
            double cosVal = Math.cos(angle);

            // A mirrored label is walked from its last character to its first, so the reversed
            // order runs from the origin outward.
            for (int i = _mirror ? charArray.length - 1 : 0; (!_mirror && i < charArray.length) || (_mirror && i >= 0); i += _mirror ? -1 : +1) {

                for (List<Point2D.Double> ll : texts.GetCharAsPoly(charArray[i], totalWidth, angle, _fontSize, _mirror, outRealWidth)) {
                    List<Point2D.Double> outCurrentList = new LinkedList<>();
                    out.add(outCurrentList);
                    for (Point2D.Double point : ll) {
                        // Character-local points are moved to the text origin plus the distance
                        // already used, along the rotated baseline: with a first character 700
                        // wide and angle 0, the second starts 700 further along x.
                        outCurrentList.add(new Point2D.Double(point.x + _X + cosVal * charShiftLength, point.y + _Y + sinVal * charShiftLength));
                    }
                }

                // GetCharAsPoly sets outRealWidth on a cache hit, a cache miss and an unknown
                // character alike, so the advance is always that character's own width.
                charShiftLength += outRealWidth.get();
            }
            return out;
        }

        /**
         * Vrati text jen jako lomene cary stredem tahu (bez tloustky).
         * @param pAddedWidth
         */
        public List<List<Point2D.Double>> GetTextAsDirtyPoly(long pAddedWidth) {
            List<List<Point2D.Double>> out = null;
            cHolder<Double> outRealWidth = new cHolder<Double>(new Double(0));
            List<Point2D.Double> outCurrentList;
            out = new LinkedList<List<Point2D.Double>>();
            smfont_2.SMCharacter smchar;
            long charShiftLength = 0;
            char[] charArray = _label.toCharArray();
            double angle = (Math.PI * this._angle / 180);
            double sinVal = Math.sin(angle);
            double cosVal = Math.cos(angle);

            for (int i = _mirror ? charArray.length - 1 : 0; (!_mirror && i < charArray.length) || (_mirror && i >= 0); i += _mirror ? -1 : +1) {
                try {
                    // An unknown character throws IndexOutOfBoundsException, caught below.
                    smchar = smFont.GetChar(smfont_2.FONT_TYPE.SIMPLEX.ordinal(), charArray[i]);
                    for (LinkedList<Point2D.Double> l : smchar.GetVerticesRealSize2(angle, _fontSize, _mirror, outRealWidth)) {
                        outCurrentList = new LinkedList<Point2D.Double>();
                        out.add(outCurrentList);
                        for (Point2D.Double point : l) {
                            outCurrentList.add(new Point2D.Double(point.x + _X + cosVal * charShiftLength, point.y + _Y + sinVal * charShiftLength));
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // An unknown character here advances by the full font size, not the 16/22
                    // estimate GetCharAsPoly uses.
                    outRealWidth.set((double) _fontSize);
                }
                charShiftLength += outRealWidth.get();
            }
            return out;
        }
    } // ////// class text

    public texts() {
        this.Texts = new HashMap<Integer, LinkedList<text>>();
    }
    private text _CurrentText = null;
    /**
     * One shared font instance; both geometry paths read only its SIMPLEX glyphs.
     */
    private static smfont_2 smFont = new smfont_2("Hershey");

    /**
     * Memoizer pro metodu GetCharAsPoly()
     */
    private static HashMap<String, cSimpleLinkedListContainer> sCachedCharPolynomsMemoizer = new HashMap<String, cSimpleLinkedListContainer>();

    /**
     * Vrati znak jako sjednoceni polygonu jednotlivych tahu o tloustce pTotalWidth.
     * Vysledky se ukladaji do memoizeru.
     */
    private static List<List<Point2D.Double>> GetCharAsPoly(int character, long pTotalWidth, double pAngle, double pFontSize, boolean pMirror, cHolder<Double> outRealWidth) {
        // %f keeps six decimals, so angles or sizes differing below that share one cache entry.
        // Cached lists are handed out as is; GetTextAsPoly copies their points into new lists
        // rather than changing them.
        String memoizerKey = String.format("%d_%d_%f_%f_%s", character, pTotalWidth, pAngle, pFontSize, pMirror);
        if (sCachedCharPolynomsMemoizer.containsKey(memoizerKey)) {
            outRealWidth.set(sCachedCharPolynomsMemoizer.get(memoizerKey).realWidth);
            return sCachedCharPolynomsMemoizer.get(memoizerKey).polynom;
        }

        List<List<Point2D.Double>> out = null;
        smfont_2.SMCharacter smchar;
        try {
            smchar = smFont.GetChar(smfont_2.FONT_TYPE.SIMPLEX.ordinal(), character);
        } catch (IndexOutOfBoundsException ex) {
            // This width is not cached, so each unknown character repeats the lookup; e.g. font
            // size 22000 gives 16000.
            outRealWidth.set(16 * pFontSize / 22); // odhad sirky pro neznamy znak
            return new LinkedList<List<Point2D.Double>>(); // neznamy znak nema zadne tahy
        }
        // pTotalWidth / 2 is long division, so an odd width such as 11001 gives a half width of
        // 5500.
        Double modThickHalf = new Double(pTotalWidth / 2);

        for (LinkedList<Point2D.Double> ll : smchar.GetVerticesRealSize2(pAngle, pFontSize, pMirror, outRealWidth)) {

            int cnt = 0;
            Point2D.Double previousPoint = null;
            for (Point2D.Double point : ll) {
                if (cnt++ == 0) {
                    previousPoint = point;
                    continue;
                }

                List<List<Point2D.Double>> tmp = new LinkedList<List<Point2D.Double>>();
                List<Point2D.Double> tmpCurrContour = new LinkedList<Point2D.Double>();

                // Direction from the current point back to the previous one; the two arcs below
                // are built around it.
                double angle = Math.atan2(previousPoint.y - point.y, previousPoint.x - point.x);

                // usecka s pulkruhovymi konci
                for (int i = 0; i <= prisavex.N_VERT_POLYGON_LINE_EDGES; i++) {
                    double subAngle = angle - Math.PI / 2 - i * Math.PI / prisavex.N_VERT_POLYGON_LINE_EDGES;
                    tmpCurrContour.add(new Point2D.Double(point.x + modThickHalf * Math.cos(subAngle), point.y + modThickHalf * Math.sin(subAngle)));
                }
                for (int i = 0; i <= prisavex.N_VERT_POLYGON_LINE_EDGES; i++) {
                    double subAngle = angle + Math.PI / 2 - i * Math.PI / prisavex.N_VERT_POLYGON_LINE_EDGES;
                    tmpCurrContour.add(new Point2D.Double(previousPoint.x + modThickHalf * Math.cos(subAngle), previousPoint.y + modThickHalf * Math.sin(subAngle)));
                }
                tmp.add(tmpCurrContour);

                // The first band starts the outline and each later band is united into it, so
                // overlapping strokes become one contour set.
                if (out == null) {
                    out = tmp;
                } else {
                    out = Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out, tmp);
                }
                previousPoint = point;
            }
        }
        // A stroke with fewer than two points adds no band, so a glyph made only of such strokes
        // ends up here with no contours.
        if (out == null) out = new LinkedList<List<Point2D.Double>>(); // a character without strokes, such as the space
        // The width is cached together with the outline, because a cache hit does not call the
        // font.
        sCachedCharPolynomsMemoizer.put(memoizerKey, new cSimpleLinkedListContainer(out, outRealWidth.get()));
        return out;
    }

    /**
     * 
     * @param pLine 
     */
    public void Add(String pLine) {
        // Blank lines are skipped; other lines that fail the pattern or name an unknown element
        // are dropped silently below.
        if (pLine.trim().isEmpty()) {
            return;
        }
        utils.enumMan<mainElements> emMainElements = new utils.enumMan<mainElements>(mainElements.text);
        // find() needs no full match, so numbers after the tenth group, as in the samples, are
        // ignored.
        Matcher m = sPattrern.matcher(pLine);
        if (m.find()) {

            String elem = m.group(1);
            if (emMainElements.isDefined(elem)) {

                mainElements el = mainElements.valueOf(elem);


                switch (el) {
                    case text:
                        String label = m.group(2);
                        int idxLayer = Integer.parseInt(m.group(5));

                        LinkedList<text> _llText = null;
                        // The list for a layer is created the first time that layer appears.
                        if (!Texts.containsKey(idxLayer)) {
                            _llText = new LinkedList<text>();
                            Texts.put(idxLayer, _llText);
                        }
                        _llText = Texts.get(idxLayer);
                        // Mirror and negative are true for any value but "0". A field such as "-"
                        // fits the pattern yet makes the number parsing throw
                        // NumberFormatException to the caller.
                        _llText.add(new text(label, Long.parseLong(m.group(3)), Long.parseLong(m.group(4)), Integer.parseInt(m.group(6)), !m.group(7).equals("0"), Long.parseLong(m.group(8)), Long.parseLong(m.group(9)), !m.group(10).equals("0")));
                        break;
                }
            }
        }
    }

    // text: "Top layer" 233699 5699301 0 1 2 0 0 1 0 25401 0 0
    // text: "Version 003"  5650131 1675963 0 1 2 0 0 80000 0 10000000
    // text: "," 247177 5733737 0 1 1 0 0 80000 0 10000000

    private static Pattern sPattrern = Pattern.compile("(\\w+):\\s\"(.+?)\"\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)");

    /**
     * Nothing is buffered, so there is nothing to commit.
     */
    public void Commit() {
    }

    /**
     * Always true.
     */
    public Boolean IsFilled() {
        return true;
    }
}
