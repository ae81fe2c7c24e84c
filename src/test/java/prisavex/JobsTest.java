/*
 * Runs each job a user can ask for (help, draw, mill, drill, cut) through ProgramRun, which starts
 * Main in a JVM of its own, and checks the text the job prints. Move coordinates come back in
 * board millimetres, so they can be compared with the places listed below. Most geometric checks
 * count points on a ring of a given radius (CountAround) or inside a disc (CountWithin) instead of
 * matching exact lines. That way small changes in step size still pass, while a missing ring, gap
 * or stray stroke fails. Settings beside the shipped prisavex.conf go in as extra config lines.
 */
package prisavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prisavex.ProgramRun.BOARD;
import static prisavex.ProgramRun.CountAround;
import static prisavex.ProgramRun.CountWithin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each job run through Main on examples/board.fpc. Board places in mm: J1 pins (8, 15),
 * (10.54, 15), (13.08, 15); J2, on the bottom side turned by 90 degrees, (32, 15), (32, 17.54),
 * (32, 20.08); R1's SMD pads (19, 24), (21, 24) on top; vias (20, 6) and (28, 23); the GND area
 * covers J2.3 and the via (28, 23). Pads 1.524 mm, holes 0.8128 mm; tools 0.1 (draw), 0.15 (mill).
 */
class JobsTest {

    /**
     * The six through-hole pin centres of J1 and J2 in mm, each with a 0.8128 mm hole, so draw and
     * mill checks can loop over them alike.
     */
    static final double[][] BOTTOM_PADS = {{8, 15}, {10.54, 15}, {13.08, 15}, {32, 15}, {32, 17.54}, {32, 20.08}};
    /**
     * Expected G-code of the outline cut: the board corners (0, 0), (40, 0), (40, 30), (0, 30)
     * moved by the -50 mm working-area X corner, one plunge to the 2.8 mm cutting depth, travel at
     * Z 35 and a lift to Z 1.5 at the end.
     */
    static final String CUT = "F100\nG00 Z35.0000\nG00 X-50.0000 Y0.0000\nG01 Z-2.8000\nG01 X-10.0000 Y0.0000\n"
            + "G01 X-10.0000 Y30.0000\nG01 X-50.0000 Y30.0000\nG01 X-50.0000 Y0.0000\nG00 Z1.5000\n";

    @Test
    void usageWithVersion() throws Exception {
        assertTrue(ProgramRun.Main("-h").out.contains("version: 2.0"));
        // Null settings pass no -c, and with no board argument either Main prints its usage.
        assertTrue(ProgramRun.Main((List<String>) null).out.contains("usage: prisavex [options] input_freepcbfile.fpc"));
    }

    @Test
    void drawOutlineTracksViasPadsTexts() throws Exception {
        // Without -f the draw job writes HPGL, whose unit is 0.025 mm: PU -2000,0 is board (0, 0)
        // and PD -400,1200 is (40, 30).
        ProgramRun run = ProgramRun.Main("-d", BOARD);
        assertTrue(run.out.startsWith("IN;\nSP1;\n"));
        assertTrue(run.out.contains("PU -2000,0;\nPD;\nPD -400,0;\nPD -400,1200;\nPD -2000,1200;\nPD -2000,0;\n"));
        assertTrue(run.out.endsWith("SP0;\n"));
        List<double[]> pd = run.Points("PD");
        for (double[] pad : BOTTOM_PADS) {
            // 0.712 mm is the 0.762 mm pad radius less half the 0.1 mm drawing tool, so the pen
            // stays inside the copper; nothing within 0.38 mm means the 0.4064 mm hole radius is
            // left undrawn.
            assertTrue(CountAround(pd, pad[0], pad[1], 0.712, 0.03) >= 10, "pad ring");
            assertEquals(0, CountWithin(pd, pad[0], pad[1], 0.38), "hole left open");
        }
        // The default layer is the bottom, so R1's top SMD pad and the top text must leave no
        // strokes.
        assertEquals(0, CountWithin(pd, 19, 24, 1.0), "top SMD pad");
        // 0.45 + 0.05 puts the via's edge at 0.5 mm, the same edge the milling test reaches as
        // 0.575 - 0.075.
        assertTrue(CountAround(pd, 20, 6, 0.45, 0.03) >= 10, "via ring");
        // (14, 10.5) is the midpoint of J1.1 (8, 15) and the via (20, 6), so strokes there show
        // the track between them is filled.
        assertTrue(CountWithin(pd, 14, 10.5, 0.2) > 0, "ladder of the track J1.1 - via");
        assertTrue(CountWithin(pd, 12.5, 3.7, 2.5) > 20, "bottom text");
        assertEquals(0, CountWithin(pd, 26, 5.7, 1.5), "top text");
    }

    @Test
    void millNetContoursUnconnectedPadsThermalsTextsResidualCopper() throws Exception {
        ProgramRun run = ProgramRun.Main("-m", "-f", "gcode", BOARD);
        List<double[]> g01 = run.Points("G01");
        // The mill job only scores the outline at the 0.65 mm milling depth; it does not cut at
        // 2.8 mm.
        assertTrue(run.out.contains("G00 X-50.0000 Y0.0000\nG01 Z-0.6500\nG01 X-10.0000 Y0.0000\n"), "outline");
        // The 0.15 mm mill runs with its centre 0.075 mm outside the 0.762 mm pad edge, which
        // gives rings of 0.837 mm.
        assertTrue(CountAround(g01, 8, 15, 0.837, 0.01) >= 5, "SIG contour around J1.1");
        assertTrue(CountAround(g01, 32, 17.54, 0.837, 0.01) >= 20, "unconnected pad J2.2");
        assertTrue(CountAround(g01, 28, 23, 0.575, 0.01) >= 8, "thermal arcs around the area's via");
        // (28.575, 23) is the 0.575 mm ring at 0 degrees; no cut near it leaves copper joining the
        // via to the GND area.
        assertEquals(0, CountWithin(g01, 28.575, 23, 0.2), "thermal spoke left at 0 degrees");
        assertTrue(CountAround(g01, 32, 20.08, 0.837, 0.01) >= 8, "thermal arcs around J2.3");
        assertTrue(CountWithin(g01, 12.5, 3.7, 2.5) > 20, "text outline");
        // Each G-code program opens with G21, so from the last G21 on is the residual-copper
        // program; over 100 straight G01 X moves show it clears in rows.
        String residual = run.out.substring(run.out.lastIndexOf("G21"));
        assertTrue(residual.split("\nG01 X").length > 100, "residual copper milled row by row");
        assertTrue(run.out.endsWith("M5\nM2\n"));
    }

    @Test
    void millPadsOnly() throws Exception {
        ProgramRun run = ProgramRun.Main(List.of("PROCESS_PADS_ONLY=true"), "-m", "-f", "gcode", BOARD);
        List<double[]> g01 = run.Points("G01");
        for (double[] pad : BOTTOM_PADS) {
            // A 0.001 mm tolerance admits only points on the pad contour itself.
            assertTrue(CountAround(g01, pad[0], pad[1], 0.837, 0.001) >= 25);
        }
        // The 0.837 mm rings lie at least 2.54 mm apart and cannot overlap, so the six counts sum
        // to 1 for a point on a pad contour and to 0 for any outline, track or text move. Every
        // G01 point must therefore belong to a pad.
        assertEquals(g01.size(), g01.stream().filter(p -> CountAround(List.of(p), 8, 15, 0.837, 0.001)
                + CountAround(List.of(p), 32, 15, 0.837, 0.001) + CountAround(List.of(p), 10.54, 15, 0.837, 0.001)
                + CountAround(List.of(p), 13.08, 15, 0.837, 0.001) + CountAround(List.of(p), 32, 17.54, 0.837, 0.001)
                + CountAround(List.of(p), 32, 20.08, 0.837, 0.001) == 1).count());
    }

    @Test
    void drillByBitInNearestNeighbourOrder() throws Exception {
        ProgramRun run = ProgramRun.Main("-r", "-f", "gcode", BOARD);
        // The 0.60 mm bit takes the vias before the 0.80 mm bit takes the pins.
        assertTrue(run.out.indexOf("M06 (drill 0.60)") < run.out.indexOf("M06 (drill 0.80)"));
        String holes = String.join(" ", run.Points("G00").stream().map(p -> String.format(java.util.Locale.US, "%.2f,%.2f", p[0], p[1])).toList());
        // Each bit's tour starts anew. After the via (28, 23), J2.3 lies only 4.95 mm off, yet the
        // 0.80 mm bit begins at J1.1. It then takes the nearest hole each time: 2.54 mm steps
        // along J1, 18.92 mm on to J2.1, then along J2.
        assertEquals("20.00,6.00 28.00,23.00 8.00,15.00 10.54,15.00 13.08,15.00 32.00,15.00 32.00,17.54 32.00,20.08", holes);
        // Eight plunges to 2.8 mm, one for each of the two vias and six pins.
        assertEquals(8, run.out.split("G01 Z-2.8000").length - 1);
    }

    @Test
    void cutAlongTheOutline() throws Exception {
        ProgramRun run = ProgramRun.Main("-u", "-f", "gcode", BOARD);
        // The whole output is the failure message, so a failing run shows what was cut.
        assertTrue(run.out.contains(CUT), run.out);
    }

    @Test
    void outputFormats() throws Exception {
        // G-code opens with mm units, absolute coordinates and the spindle on; an unknown format
        // is named on standard error.
        assertTrue(ProgramRun.Main("-u", "-f", "gcode", BOARD).out.startsWith("G21\nG90\nM3 S3000\n"));
        assertTrue(ProgramRun.Main("-u", "-f", "hpgl", BOARD).out.contains("PU -2000,0;\nPD;\nPD -400,0;"));
        ProgramRun unknown = ProgramRun.Main("-u", "-f", "pdf", BOARD);
        assertTrue(unknown.err.contains("format pdf is not supported"));
    }

    @Test
    void layers() throws Exception {
        // On the top layer R1's pad and the top text appear and the bottom text does not, while
        // through-hole pads such as J2.2 are drawn there too.
        List<double[]> top = ProgramRun.Main("-d", "-l", "top", BOARD).Points("PD");
        assertTrue(CountWithin(top, 19, 24, 0.8) > 5, "R1's pad");
        assertTrue(CountWithin(top, 26, 5.7, 1.5) > 10, "top text");
        assertEquals(0, CountWithin(top, 12.5, 3.7, 2.5), "bottom text");
        assertTrue(CountAround(top, 32, 17.54, 0.712, 0.03) >= 10, "the bottom part's far pad");
        // An inner layer keeps J1.1's pad ring but has neither R1's SMD pad nor the J1.1-to-via
        // track.
        List<double[]> inner = ProgramRun.Main("-d", "-l", "inner 1", BOARD).Points("PD");
        assertTrue(CountAround(inner, 8, 15, 0.712, 0.03) >= 10, "inner pad");
        assertEquals(0, CountWithin(inner, 19, 24, 1.0) + CountWithin(inner, 14, 10.5, 0.2));
        ProgramRun unknown = ProgramRun.Main("-d", "-l", "middle", BOARD);
        assertTrue(unknown.err.contains("layer middle is not supported"));
        // An unknown layer name gives an error and no output at all.
        assertEquals("", unknown.out);
    }

    @Test
    void machineSettings() throws Exception {
        // -x turns X -50 and -10 into 50 and 10, and -e 0.25 makes the plunge 0.25 mm instead of
        // the 2.8 mm cutting depth.
        String mirroredShallow = ProgramRun.Main("-u", "-x", "-e", "0.25", "-f", "gcode", BOARD).out;
        assertTrue(mirroredShallow.contains("G00 X50.0000 Y0.0000\nG01 Z-0.2500\nG01 X10.0000 Y0.0000\n"), mirroredShallow);
        // The shifts add 5 mm to X and 2 mm to Y before Y is inverted: board (0, 0) becomes X -45
        // Y -2 and (40, 30) becomes X -5 Y -32.
        String shifted = ProgramRun.Main(List.of("X_SHIFT=5mm", "Y_SHIFT=2mm", "INVERT_Y_AXIS=true"), "-u", "-f", "gcode", BOARD).out;
        assertTrue(shifted.contains("G00 X-45.0000 Y-2.0000\nG01 Z-2.8000\nG01 X-5.0000 Y-2.0000\nG01 X-5.0000 Y-32.0000\n"), shifted);
        String turned = ProgramRun.Main(List.of("CLOCKWISE_ROTATION=true"), "-u", "-f", "gcode", BOARD).out;
        // Turned clockwise, one 30 mm side of the outline runs along X at Y -10.
        assertTrue(turned.contains("G01 X0.0000 Y-10.0000\nG01 X30.0000 Y-10.0000\n"), turned);

        // NEGATIVE_WORKING_AREA_WIDTH_HALF keeps the corner's X at -50, and the 2 mm Y lifts the
        // outline by 2 mm.
        String raised = ProgramRun.Main(List.of("WORKING_AREA_LEFT_BOTTOM_POINT=NEGATIVE_WORKING_AREA_WIDTH_HALF,2mm"), "-u", "-f", "gcode", BOARD).out;
        assertTrue(raised.contains("G00 X-50.0000 Y2.0000\nG01 Z-2.8000\nG01 X-10.0000 Y2.0000\n"), raised);

        for (String option : List.of("-o", "--output")) {
            Path file = Files.createTempFile("prisavex", ".nc");
            // Both spellings of the output option write the program to the file and leave standard
            // output empty.
            assertEquals("", ProgramRun.Main("-u", "-f", "gcode", option, file.toString(), BOARD).out, option);
            assertTrue(Files.readString(file).contains(CUT), option);
        }
    }

    @Test
    void badInputIsReported() throws Exception {
        ProgramRun badDepth = ProgramRun.Main("-u", "-e", "deep", BOARD);
        // An unparsable depth makes Main exit with code 1; a missing config, a missing board and a
        // malformed unit are each reported on standard error.
        assertEquals(1, badDepth.exitCode);
        assertTrue(badDepth.err.contains("unable to parse value deep"));
        assertTrue(ProgramRun.Main("-u", "-c", "missing.conf", BOARD).err.contains("config file missing.conf does not exist"));
        assertTrue(ProgramRun.Main("-u", "missing.fpc").err.contains("file missing.fpc does not exist!"));
        assertTrue(ProgramRun.Main(List.of("Z_MILL_DEPTH=1.2.3mm"), "-u", BOARD).err.contains("UnitsException: Cannot parse 1.2.3mm"));
    }

    @Test
    void rasterizedMillingRowByRow() throws Exception {
        ProgramRun run = ProgramRun.Main(List.of("USE_RASTERIZATION=true"), "-m", "-f", "gcode", BOARD);
        // A rasterized mill is a single G-code program with one G21, where the plain mill adds a
        // separate residual-copper program.
        assertEquals(1, run.out.split("G21").length - 1);
        assertTrue(CountWithin(run.Points("G01"), 8, 15, 0.9) > 0, "net contours in the bitmap");
        // GND's area ends at 39.98 mm, so a run of the inverted bitmap opens in the last column
        Path board = Files.createTempFile("board", ".fpc");
        // In the board file 36000000 nm is the GND area's 36 mm edge; 39980000 moves it to 39.98
        // mm.
        Files.writeString(board, Files.readString(Path.of(BOARD)).replace("36000000", "39980000"));
        ProgramRun edge = ProgramRun.Main(List.of("USE_RASTERIZATION=true", "RASTERIZATION_FILL_POLYGONS=true",
                "RASTERIZATION_INVERT=true", "MILL_ORDER=NETS"), "-m", "-f", "gcode", board.toString());
        for (ProgramRun rows : List.of(run, edge)) {
            List<double[]> g00 = rows.Points("G00");
            List<double[]> g01 = rows.Points("G01");
            assertTrue(g01.size() > 100);
            // In both runs every G01 follows its own G00 on the same Y, so each cut is one
            // horizontal run within its row, the run opening at the last column included.
            assertEquals(g00.size(), g01.size());
            for (int i = 0; i < g01.size(); i++) {
                assertEquals(g00.get(i)[1], g01.get(i)[1], 1e-9, "a cut stays in its row");
            }
        }
    }

    @Test
    void panelization() throws Exception {
        ProgramRun run = ProgramRun.Main(List.of("USE_PANELIZATION=true"), "-u", "-f", "gcode", BOARD);
        // Four panels are marked; their origins lie 43 mm apart in X and 33 mm in Y, which is the
        // 40 x 30 mm board plus a 3 mm gap.
        assertEquals(4, run.out.split("PANELIZATION").length - 1);
        for (String corner : List.of("X-50.0000 Y0.0000", "X-7.0000 Y0.0000", "X-50.0000 Y33.0000", "X-7.0000 Y33.0000")) {
            assertTrue(run.out.contains("G00 " + corner + "\nG01 Z-2.8000\n"), corner);
        }
        // each panel's nets at the milling depth, though the panel before was cut through: one
        // plunge to the cutting depth a panel
        String millAndCut = ProgramRun.Main(List.of("USE_PANELIZATION=true", "MILL_ORDER=NETS"), "-m", "-u", "-f", "gcode", BOARD).out;
        assertEquals(4, millAndCut.split("G01 Z-2.8000").length - 1);
        // A 30 mm working width cannot hold the 40 mm board, and the error names both sizes.
        ProgramRun tooLarge = ProgramRun.Main(List.of("WORKING_AREA_WIDTH=30mm"), "-u", "-f", "gcode", BOARD);
        assertTrue(tooLarge.err.contains("Can not fit PCB outline (40.00x30.00) to the working area (30.00x75.00)"));
    }
}
