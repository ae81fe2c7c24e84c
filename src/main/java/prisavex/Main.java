/*
 * Reads command-line options with GNU Getopt into the static settings of prisavex, loads the
 * config file, and then runs a prisavex conversion. Most options are written to prisavex as soon
 * as they are parsed. The -x and -e values are held in locals and copied only after
 * loadProperties. The -c path is already stored when loadProperties is called after parsing.
 * Output goes to the writer opened by -o, or to stdout, and that writer is closed once Process
 * returns.
 */
package prisavex;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

public class Main {

    /**
     * Prints to stdout; %s takes prisavex.Version, so any other percent sign in this text must
     * be written as %%.
     */
    public static void DumpUsageInfo() {
        System.out.format("    prisavex  Copyright (C) 2011, John Example\n" +
                "    This program comes with ABSOLUTELY NO WARRANTY;\n" +
                "    This is free software, and you are welcome to redistribute it\n" +
                "    under certain conditions; \n" +
                "    usage: prisavex [options] input_freepcbfile.fpc\n" +
                "    options:\n" +
                "          (h)elp      shows this text\n" +
                "          (f)ormat f  specify output format. f can be gcode or hpgl(default).\n" +
                "          (l)ayer l   specify a copper layer to be processed. l can be top, or bottom(default).\n" +
                "          (o)utput fn specify filename to store generated output. If not specified, stdout is used\n" +
                "          (d)raw      do drawing operation - designed for HPGL output\n" +
                "          (m)ill      do milling operation, net countours are evaluated using gpc library\n" +
                "          d(r)ill     do drilling operation, implemented only for g-code output\n" +
                "          c(u)t       do cutting operation\n" +
                "          d(e)pth d   specify depth for mill, drill or cut operation. d is depth in mm (i.e -e 0.25)\n" +
                "          (x)invert   invert x axis\n" +
                "          (c)onfig    config file path - default: ./prisavex.conf\n\n" +
                "version: %s, $Id: Main.java 678 2015-01-10 19:13:56Z  $",
                prisavex.Version);
    }

     /**
      * Options are handled in the order given. Help, an unsupported -l value or an unparsable -e
      * ends the run before any conversion. Other bad values only print a message to stderr, and
      * parsing goes on.
      */
     public static void main(String[] args) {
        String fpcFilePath = "";

        /**
         * note: null value holds info, that this value was not initialized
         * using args
         */
        Boolean INVERT_X_AXIS = null; // if null, use value in configuration
                                      // file; if non null do not use value in
                                      // config file
        Double Z_MILL_DEPTH_IN_MM = null; // note: expecting positive value
        Double Z_DRILL_DEPTH_IN_MM = null; // note: expecting positive value
        // Long names map to the same codes as the short letters, so each case below serves both
        // forms; format and layer have only short forms.
        LongOpt[] longopts = new LongOpt[9];
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        longopts[1] = new LongOpt("output", LongOpt.REQUIRED_ARGUMENT, null, 'o');
        longopts[2] = new LongOpt("draw", LongOpt.NO_ARGUMENT, null, 'd');
        longopts[3] = new LongOpt("mill", LongOpt.NO_ARGUMENT, null, 'm');
        longopts[4] = new LongOpt("drill", LongOpt.NO_ARGUMENT, null, 'r');
        longopts[5] = new LongOpt("cut", LongOpt.NO_ARGUMENT, null, 'u');
        longopts[6] = new LongOpt("xinvert", LongOpt.NO_ARGUMENT, null, 'x');
        longopts[7] = new LongOpt("depth", LongOpt.REQUIRED_ARGUMENT, null, 'e');
        longopts[8] = new LongOpt("config", LongOpt.REQUIRED_ARGUMENT, null, 'c');

        // The leading '-' makes Getopt return each non-option argument in place with code 1. The
        // ':' after it makes a missing option argument come back as ':' rather than '?'.
        Getopt g = new Getopt("testprog", args, "-:ho:f:l:udimrnxe:c:", longopts);
        // Getopt's own error messages are turned off; the ':' and '?' cases print their own
        // instead.
        g.setOpterr(false);
        int c;
        String arg;

        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'f':
                    arg = g.getOptarg();
                    try {
                        // valueOf needs the exact enum constant name; an unknown name throws, a
                        // message is printed, and the previously selected device stays.
                        prisavex.SelectedOutputDevice = prisavex.outputDevice.valueOf(arg);
                    } catch (Exception ex) {
                        System.err.println(String.format("format %1$s is not supported", arg.toString()));
                    }
                    break;
                case 'l':
                    arg = g.getOptarg();
                    // top and bottom get " copper" appended, so -l top selects "top copper"; names
                    // that end in copper or start with inner pass unchanged.
                    boolean outerLayer = (arg.equals("top") || arg.equals("bottom"));
                    boolean innerLayer = (arg.endsWith("copper") || arg.startsWith("inner"));
                    if ( outerLayer || innerLayer ) {
                        if ( outerLayer ) {
                            prisavex.SelectedLayerName = arg + " copper";
                        } else {
                            prisavex.SelectedLayerName = arg;
                        }
                    } else {
                        System.err.println(String.format("layer %1$s is not supported", arg.toString()));
                        // Any other layer name stops the program here, before the config is loaded
                        // or any conversion runs.
                        return;
                    }
                    break;
                case 'd':
                    prisavex.JOB_DRAW = true;
                    break;
                case 'm':
                    prisavex.JOB_MILL = true;
                    break;
                case 'r':
                    prisavex.JOB_DRILL = true;
                    break;
                case 'u':
                    prisavex.JOB_CUT = true;
                    break;
                case 'x':
                    INVERT_X_AXIS = true;
                    break;
                case 'e':
                    arg = g.getOptarg();
                    double depth = 0;
                    try {
                        depth = Double.parseDouble(arg);
                    } catch (Exception ex) {
                        System.err.println(String.format("unable to parse value %1$s", arg.toString()));
                        // A depth that is not a number ends the process with status 1.
                        System.exit(1);
                    }

                    // One depth feeds both drill and mill, and a later -e overrides an earlier
                    // one; they reach prisavex only after parsing ends.
                    Z_DRILL_DEPTH_IN_MM = depth;
                    Z_MILL_DEPTH_IN_MM = depth;
                    break;
                case 'c':
                    arg = g.getOptarg();
                    try {
                        // A missing file only produces a message; the path is stored below
                        // whatever this check found.
                        File fc = new File(arg);
                        if (!fc.exists())
                            throw new FileNotFoundException();
                    } catch (Exception ex) {
                        System.err.println(String.format("config file %1$s does not exist", arg.toString()));
                    }

                    System.err.println(String.format("setting config file to %s\n", arg));
                    prisavex.CONFIG_FILE_PATH = arg;
                    break;
                case 'o':
                    arg = g.getOptarg();
                    try {
                        // If the file cannot be opened, s_buffWriter keeps its earlier value (null
                        // unless a previous -o succeeded), and WriteLine then prints to stdout.
                        prisavex.s_buffWriter = new BufferedWriter(new FileWriter(arg.toString()));
                    } catch (Exception ex) {
                        System.err.println(String.format("unable to open %1$s for writing", arg.toString()));
                    }
                    break;
                case 'h':
                    DumpUsageInfo();
                    // Help prints usage and returns at once, even when other options were given,
                    // so nothing is converted.
                    return;
                case ':':
                    System.err.println("You need an argument for option " + (char)g.getOptopt());
                    break;
                case '?':
                    System.err.println("The option '" + (char)g.getOptopt() + "' is not valid");
                    break;
                case 1:
                    // A plain argument is taken as the input file path; with several, the last one
                    // wins.
                    prisavex.FPC_FILE_PATH = g.getOptarg();
                    break;
                default:
                    System.err.println("getopt() returned " + c);
            }
        }

        // Command-line values are stored in prisavex after loadProperties runs, so they override
        // the config file.
        prisavex.loadProperties();

        // setup config values, that were set by commandline argument
        if (INVERT_X_AXIS != null)
            prisavex.INVERT_X_AXIS = INVERT_X_AXIS;

        if (Z_MILL_DEPTH_IN_MM != null)
            prisavex.Z_MILL_DEPTH_IN_MM = Z_MILL_DEPTH_IN_MM;
        if (Z_DRILL_DEPTH_IN_MM != null)
            prisavex.Z_DRILL_DEPTH_IN_MM = Z_DRILL_DEPTH_IN_MM;

        // Arguments Getopt left unconsumed are only reported here, never used.
        for (int i = g.getOptind(); i < args.length; i++) {
            System.err.println("Non option argv element: " + args[i] + "\n");
        }

        // With no arguments at all, usage is shown instead of a run; the config file has already
        // been loaded by this point.
        if (args.length < 1) {
            DumpUsageInfo();
            return;
        }

        prisavex fconv = new prisavex();

        fconv.Process();
        // Closing flushes the BufferedWriter so buffered output reaches the file; a failure to
        // close is ignored.
        if (prisavex.s_buffWriter != null) {
            try {
                prisavex.s_buffWriter.close();
            } catch (Exception ex) {

            }
        }
    }
}
