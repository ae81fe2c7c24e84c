package prisavex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the program as a user does: Main in a JVM of its own, beside prisavex.conf with some keys
 * set otherwise, on the example board. Points come back in board millimetres.
 */
final class ProgramRun {

    static final String BOARD = "examples/board.fpc";

    final String out;
    final String err;
    final int exitCode;

    private ProgramRun(String pOut, String pErr, int pExitCode) {
        out = pOut;
        err = pErr;
        exitCode = pExitCode;
    }

    /**
     * pSettings are prisavex.conf lines that replace the shipped ones, e.g. "N_CONTOURS=2"; with
     * null the program gets no -c and reads ./prisavex.conf.
     */
    static ProgramRun Main(List<String> pSettings, String... pArgs) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "prisavex.Main"));
        if (pSettings != null) {
            Path conf = Files.createTempFile("prisavex", ".conf");
            List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("prisavex.conf")));
            lines.addAll(pSettings);
            Files.write(conf, lines);
            cmd.addAll(List.of("-c", conf.toString()));
        }
        cmd.addAll(Arrays.asList(pArgs));
        File outFile = File.createTempFile("prisavex", ".out");
        File errFile = File.createTempFile("prisavex", ".err");
        Process process = new ProcessBuilder(cmd).redirectOutput(outFile).redirectError(errFile).start();
        int exitCode = process.waitFor();
        return new ProgramRun(Files.readString(outFile.toPath()), Files.readString(errFile.toPath()), exitCode);
    }

    static ProgramRun Main(String... pArgs) throws Exception {
        return Main(List.of(), pArgs);
    }

    private static final Pattern sGcodeMove = Pattern.compile("^(G0[01]) X(-?[\\d.]+) Y(-?[\\d.]+)$", Pattern.MULTILINE);
    private static final Pattern sHpglMove = Pattern.compile("^(P[UD]) (-?\\d+),(-?\\d+);$", Pattern.MULTILINE);

    /**
     * The points of the moves with that command word (G00, G01, PU, PD), shifted back by the
     * default working-area corner (-50 mm, 0).
     */
    List<double[]> Points(String pCommand) {
        List<double[]> points = new ArrayList<>();
        boolean hpgl = pCommand.startsWith("P");
        Matcher m = (hpgl ? sHpglMove : sGcodeMove).matcher(out);
        while (m.find()) {
            if (!m.group(1).equals(pCommand)) continue;
            double scale = hpgl ? 0.025 : 1;
            points.add(new double[] {Double.parseDouble(m.group(2)) * scale + 50, Double.parseDouble(m.group(3)) * scale});
        }
        return points;
    }

    /**
     * How many of the points lie pRadius (within pTolerance) from the centre.
     */
    static long CountAround(List<double[]> pPoints, double pX, double pY, double pRadius, double pTolerance) {
        return pPoints.stream().filter(p -> Math.abs(Math.hypot(p[0] - pX, p[1] - pY) - pRadius) <= pTolerance).count();
    }

    /**
     * How many of the points lie closer than pRadius to the centre.
     */
    static long CountWithin(List<double[]> pPoints, double pX, double pY, double pRadius) {
        return pPoints.stream().filter(p -> Math.hypot(p[0] - pX, p[1] - pY) < pRadius).count();
    }
}
