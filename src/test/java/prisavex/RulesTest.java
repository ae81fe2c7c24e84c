/*
 * Checks the rules the jobs rest on, one setting or branch at a time: contour spacing, drill-bit
 * matching and repeats, pads drawn to their edges, reference holes, and texts holding a character
 * the font lacks. Each case is built through ProgramRun, either with extra prisavex.conf lines or
 * with a copy of examples/board.fpc edited by string replacement. The printed moves are then
 * measured in board millimetres.
 */
package prisavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prisavex.ProgramRun.BOARD;
import static prisavex.ProgramRun.CountAround;
import static prisavex.ProgramRun.CountWithin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The settings and branches the jobs rest on, run through Main on examples/board.fpc.
 */
class RulesTest {

    @Test
    void furtherContoursLieOneGapAndToolWidthOut() throws Exception {
        List<double[]> g01 = ProgramRun.Main(List.of("N_CONTOURS=2", "MILL_ORDER=NETS"), "-m", "-f", "gcode", BOARD).Points("G01");
        assertTrue(CountAround(g01, 8, 15, 0.837, 0.01) >= 5);
        // The second contour lies 0.2 mm beyond the first at 0.837 mm, the 0.05 mm gap plus the
        // 0.15 mm tool width, so it sits 1.037 mm from J1.1's centre.
        assertTrue(CountAround(g01, 8, 15, 0.837 + 0.05 + 0.15, 0.01) >= 5);
    }

    @Test
    void drillBitsOutsideTheToleranceAreReported() throws Exception {
        ProgramRun run = ProgramRun.Main(List.of("DRILL_BIT_DIAMETERS=1mm 1.2mm"), "-r", "-f", "gcode", BOARD);
        // 812800 is the 0.8128 mm pin hole in nanometres; with no bit fitting the holes, the
        // output holds no plunge at all.
        assertTrue(run.err.contains("No suitable drill bit found for diameter 812800"), run.err);
        assertFalse(run.out.contains("Z-2.8000"));
        // Diameters split by a comma and extra spaces still parse into the 0.60 and 0.80 mm bits,
        // and all eight holes are drilled.
        ProgramRun listed = ProgramRun.Main(List.of("DRILL_BIT_DIAMETERS=0.6mm,  0.8mm"), "-r", "-f", "gcode", BOARD);
        assertTrue(listed.out.indexOf("M06 (drill 0.60)") < listed.out.indexOf("M06 (drill 0.80)"), listed.err);
        assertEquals(8, listed.out.split("G01 Z-2.8000").length - 1);
    }

    @Test
    void padsAreDrawnToTheirEdges() throws Exception {
        // R1's pads are 1 x 1.3 mm; the 0.1 mm tool runs 0.05 mm inside each edge
        List<double[]> top = ProgramRun.Main("-d", "-l", "top", BOARD).Points("PD");
        // With R1's pad centred at (19, 24), the last row runs at 24 + 0.65 - 0.05 = 24.6 from 19
        // - 0.45 to 19 + 0.45.
        assertTrue(CountWithin(top, 18.55, 24.6, 0.01) > 0 && CountWithin(top, 19.45, 24.6, 0.01) > 0, "last row");
        Path board = Files.createTempFile("board", ".fpc");
        // Turned by 90 degrees the pad, now centred at (20, 25), is 1.3 mm wide, so it is filled
        // in columns: the last one runs at x 20.6 from y 24.55 to 25.45.
        Files.writeString(board, Files.readString(Path.of(BOARD)).replace("pos: 20000000 24000000 0 0 0", "pos: 20000000 24000000 0 90 0"));
        List<double[]> turned = ProgramRun.Main("-d", "-l", "top", board.toString()).Points("PD");
        assertTrue(CountWithin(turned, 20.6, 24.55, 0.01) > 0 && CountWithin(turned, 20.6, 25.45, 0.01) > 0, "last column");
        // Nothing may be drawn in the 0.2 mm band just below the turned pad's lower edge at y
        // 24.5.
        assertEquals(0, turned.stream().filter(p -> p[0] > 19.3 && p[0] < 20.7 && p[1] > 24.3 && p[1] < 24.5).count(), "beyond the pad");

        // Pad shape 6 instead of 1 turns J1.1's pad into an octagon; its path starts and ends at
        // the same corner, so that point appears twice.
        Files.writeString(board, Files.readString(Path.of(BOARD)).replace("_pad: 1 60", "_pad: 6 60"));
        List<double[]> octagons = ProgramRun.Main("-d", board.toString()).Points("PD");
        assertEquals(2, CountWithin(octagons, 8.3, 14.3, 0.02), "J1.1's octagon closed at its first corner");
    }

    @Test
    void referenceHolesAreDrilledUnshifted() throws Exception {
        // The origin and corner holes sit at fixed machine points and ignore X_SHIFT, while board
        // holes move: the via (20, 6) lands at 20 - 50 + 5 = -25.
        ProgramRun run = ProgramRun.Main(List.of("DRILL_HOLE_IN_ORIGIN=true", "DRILL_HOLES_IN_BOTTOM_CORNERS=true", "X_SHIFT=5mm"),
                "-r", "-f", "gcode", BOARD);
        assertTrue(run.out.contains("M06 (drill 0.50)\nM01\nM3 S3000\nG00 X0.0000 Y0.0000\n"), run.out);
        String corners = run.out.substring(run.out.indexOf("M06 (drill 1.20)"));
        assertTrue(corners.contains("G00 X-50.0000 Y0.0000\n") && corners.contains("G00 X50.0000 Y0.0000\n"), corners);
        assertTrue(run.out.contains("G00 X-25.0000 Y6.0000\n"), "a via hole takes the shift");
    }

    @Test
    void repeatedHolesAreQueuedUnderTheNextBit() throws Exception {
        // With one repeat each hole is drilled again by the next bit. The vias, first drilled at
        // 0.60 mm, come back under 0.70 mm at X -30 and X -22, and the plunges double from 8 to
        // 16.
        ProgramRun run = ProgramRun.Main(List.of("N_HOLE_DRILL_REPEAT=1"), "-r", "-f", "gcode", BOARD);
        String seven = run.out.substring(run.out.indexOf("M06 (drill 0.70)"), run.out.indexOf("M06 (drill 0.80)"));
        assertTrue(seven.contains("G00 X-30.0000 Y6.0000") && seven.contains("G00 X-22.0000 Y23.0000"), seven);
        assertEquals(16, run.out.split("G01 Z-2.8000").length - 1);
    }

    @Test
    void aCharacterOutsideTheFontLeavesTheRest() throws Exception {
        Path board = Files.createTempFile("board", ".fpc");
        // é is not in the font; drawing and milling must both carry on with B and P.
        Files.writeString(board, Files.readString(Path.of(BOARD)).replace("\"PCB 1\"", "\"P\u00e9B\""));
        for (String job : List.of("-d", "-m")) {
            ProgramRun run = ProgramRun.Main(List.of("MILL_ORDER=TEXTS"), job, "-f", "gcode", board.toString());
            assertFalse(run.err.contains("error"), run.err);
            List<double[]> g01 = run.Points("G01");
            // mirrored: B first from x = 10 mm, then the missing character's advance, then P
            assertTrue(CountWithin(g01, 10.7, 3.7, 0.8) > 5, "the B");
            // 12.1 mm falls inside the skipped character's advance, which stays empty while B and
            // P on either side are drawn.
            assertEquals(0, CountWithin(g01, 12.1, 3.7, 0.35), "no strokes where the missing character goes");
            assertTrue(CountWithin(g01, 13.5, 3.7, 0.8) > 5, "the P");
        }
    }
}
