// Stand-in for the smfont stroke font library: gives the strokes of a Hershey Roman simplex
// character, read from Debian's hershey-fonts-data file rowmans.jhf.
package smfont;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class smfont_2 {

    public enum FONT_TYPE { SIMPLEX }

    private static final String FONT_FILE = "/usr/share/hershey-fonts/rowmans.jhf";
    private static final int FIRST_CHAR = 32;
    private static final int LAST_CHAR = 126;

    /** Glyph k of the file is character FIRST_CHAR + k. */
    private final List<SMCharacter> _chars = new ArrayList<>();

    /** Loads the font file; pFontName is not used, there is only the one font. */
    public smfont_2(String pFontName) {
        Path file = Paths.get(FONT_FILE);
        if (!Files.exists(file)) {
            throw new RuntimeException("Font file " + FONT_FILE + " is missing; the Debian package hershey-fonts-data is needed");
        }
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // A record may be wrapped over several lines: join until all pairs are there.
                StringBuilder record = new StringBuilder(line);
                int count = Integer.parseInt(line.substring(5, 8).trim());
                while (record.length() < 8 + 2 * count && (line = reader.readLine()) != null) {
                    record.append(line);
                }
                _chars.add(new SMCharacter(record.toString(), count));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read font file " + FONT_FILE, ex);
        }
    }

    /** Returns the character; pFontType is not used (only SIMPLEX exists). */
    public SMCharacter GetChar(int pFontType, int pCharacter) {
        if (pCharacter < FIRST_CHAR || pCharacter > LAST_CHAR) {
            throw new IndexOutOfBoundsException("No glyph for character " + pCharacter);
        }
        return _chars.get(pCharacter - FIRST_CHAR);
    }

    public static class SMCharacter {
        private final int _left;
        private final int _right;
        /** Strokes in Hershey units as {x, y} pairs. */
        private final List<List<int[]>> _strokes = new ArrayList<>();

        /** Parses one JHF record of pCount pairs (the first pair being the margins). */
        SMCharacter(String pRecord, int pCount) {
            _left = pRecord.charAt(8) - 'R';
            _right = pRecord.charAt(9) - 'R';
            List<int[]> stroke = null;
            for (int i = 1; i < pCount; i++) {
                char cx = pRecord.charAt(8 + 2 * i);
                char cy = pRecord.charAt(9 + 2 * i);
                if (cx == ' ' && cy == 'R') {
                    stroke = null;
                    continue;
                }
                if (stroke == null) {
                    stroke = new ArrayList<>();
                    _strokes.add(stroke);
                }
                stroke.add(new int[] { cx - 'R', cy - 'R' });
            }
        }

        /**
         * Returns the strokes in nm from the origin (left edge, baseline), y upward, one font
         * unit being pFontSize/22; mirrored within the advance width if pMirror, then turned by
         * pAngle radians counter-clockwise. The advance width in nm goes into pOutRealWidth.
         */
        public List<LinkedList<Point2D.Double>> GetVerticesRealSize2(double pAngle, double pFontSize, boolean pMirror, utils.cHolder<Double> pOutRealWidth) {
            double unit = pFontSize / 22;
            double width = (_right - _left) * unit;
            double cos = Math.cos(pAngle);
            double sin = Math.sin(pAngle);
            List<LinkedList<Point2D.Double>> out = new ArrayList<>();
            for (List<int[]> stroke : _strokes) {
                LinkedList<Point2D.Double> points = new LinkedList<>();
                for (int[] vertex : stroke) {
                    double x = (vertex[0] - _left) * unit;
                    double y = (9 - vertex[1]) * unit;
                    if (pMirror) {
                        x = width - x;
                    }
                    points.add(new Point2D.Double(x * cos - y * sin, x * sin + y * cos));
                }
                out.add(points);
            }
            pOutRealWidth.set(width);
            return out;
        }
    }
}
