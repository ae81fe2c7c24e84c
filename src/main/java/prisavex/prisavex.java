/*
 * Turns a sectioned board description file into drawing, milling, cutting and drilling output,
 * driven entirely by static settings. loadProperties overwrites the defaulted static fields from a
 * properties file, and keeps each current value when its key is absent. The constructor then reads
 * the board file and hands each section's lines to a parser object stored in a static field.
 * Process reads those parsed objects and builds a Job around either the device export or a raster
 * export. It then runs the enabled jobs for each panel position that fits the working area, so the
 * constructor must run before it.
 */
package prisavex;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.cUnits;
import utils.enumMan;

/**
 * All state is static; the constructor registers the newest instance in s_prisavex.
 */
public class prisavex {

    public static String Version = "2.0";
    
    /*
     * config params
     */
    public static Boolean IS_ABSOLUTE_COORDINATES = false;
    public static int N_VERT_CIRCLE_APPROX = 25;
    public static int N_VERT_POLYGON_LINE_EDGES = 4;
    public static int N_CONTOURS = 1;
    public static int N_HOLE_DRILL_REPEAT = 0;
    /**
     * Fields ending in _IN_NM hold nanometres, so 100_000 here is 0.1 mm. loadProperties fills
     * them through cUnits.convertToNm, which is also given strings such as 0.5MM.
     */
    public static long N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM = 100_000;
    public static long N_HOLE_DRILL_REPEAT_MAX_DIAMETER_IN_NM = 1_000_000;
    public static long GAP_WIDTH_BETWEEN_CONTOURS_IN_NM = 50_000;
    public static long ADDED_CONN_WIDTH_HALF_IN_NM = 0;
    public static long ADDED_PAD_RADIUS_IN_NM = 0;
    public static long ADDED_PAD_ISOLATION_WIDTH_IN_NM = 0;
    public static long ADDED_VIA_RADIUS_IN_NM = 0;
    public static long ADDED_TEXT_WIDTH_IN_NM = 75_000;
    public static long ADDED_HOLE_DIAMETER_WIDTH_IN_NM = 0;
    public static long THERMAL_CONNECTIONS_WIDTH_IN_NM = 500_000;
    /**
     * Fields ending in _IN_MM are millimetres. loadProperties reads them as nm and multiplies by
     * 0.000001, passing the default as mm times 1_000_000; for example, 35.0 becomes the string
     * 3.5E7.
     */
    public static double Z_START_POSITION_IN_MM = 35.0;
    public static double Z_MOVING_POSITION_IN_MM = 1.5;
    public static double Z_ZERO_POSITION_IN_MM = 0;
    public static double Z_MILL_DEPTH_IN_MM = -0.65;
    public static double Z_DRILL_DEPTH_IN_MM = -2.8;
    public static double Z_TOOL_CHANGE_POSITION_IN_MM = 10;
    public static double X_TOOL_CHANGE_POSITION_IN_MM = 0;
    public static double SQRT2 = Math.sqrt(2);
    public static int FEED_RATE_DRAWING = 150;
    public static int FEED_RATE_MILLING = 150;
    public static int FEED_RATE_DRILLING = 100;
    public static int FEED_RATE_CUTTING = 100;
    public static int DWELL_PERIOD_DRILLING_IN_MS = 0;
    public static double X_SHIFT_IN_MM = 0.0;
    public static double Y_SHIFT_IN_MM = 0.0;
    public static double GAP_X_BETWEEN_PANELS_IN_MM = 3.0;
    public static double GAP_Y_BETWEEN_PANELS_IN_MM = 3.0;
    public static double WORKING_AREA_WIDTH_IN_MM = 100.0;
    public static double WORKING_AREA_HEIGHT_IN_MM = 75.0;
    /**
     * The x part of the default names a Lenghts constant instead of a length. loadProperties
     * splits this value on a comma into x and y.
     */
    public static String sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = "NEGATIVE_WORKING_AREA_WIDTH_HALF,0";
    /**
     * These two points are set only by loadProperties and stay null if loading stops before that
     * step.
     */
    public static Point2D.Double WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM;
    public static Point2D.Double WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM;
    public static Boolean INVERT_X_AXIS = false;
    public static Boolean INVERT_Y_AXIS = false;
    public static Boolean CLOCKWISE_ROTATION = false;
    public static Boolean USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING = false;
    public static Boolean USE_PANELIZATION = false;
    public static Boolean USE_RASTERIZATION = false;
    public static Boolean NETS_ONLY = false;
    public static Boolean MILL_COPPER_AREA_OUTLINE = false;
    public static Boolean DRILL_HOLES_IN_BOTTOM_CORNERS = false;
    public static long HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM = 1_200_000;
    public static Boolean DRILL_HOLE_IN_ORIGIN = false;
    public static long HOLE_IN_ORIGIN_DIAMETER_IN_NM = 500_000;
    public static String CONFIG_FILE_PATH = "./prisavex.conf";
    public static String FPC_FILE_PATH = "";
    public static String GLOBAL_AREA_COPPER_NET_NAME = "";
    /**
     * getLongArrayFromString turns this list into DRILL_BIT_DIAMETERS_IN_NM, sorted ascending.
     */
    public static String sDRILL_BIT_DIAMETERS_IN_NM = "0.5MM 0.6MM 0.7MM 0.8MM 0.9MM 1MM 1.1MM 1.2MM";
    public static Long[] DRILL_BIT_DIAMETERS_IN_NM;
    public static long DRILL_BIT_TOLERANCE_IN_NM = 50_000;
    public static long DRAWING_TOOL_WIDTH_IN_NM = 100_000;
    public static long MILLING_TOOL_WIDTH_IN_NM = 150_000;
    public static long RASTERIZATION_TOOL_WIDTH_IN_NM = 150_000;
    /**
     * SetMillOrder parses this into MILL_ORDER; each token is an orderElements name.
     */
    public static String sMILL_ORDER = "BOARD NETS UNCONNECTED_PADS THERMAL_PADS THERMAL_VIAS TEXTS RESIDUAL_COPPER";
    public static String sDRAW_ORDER = "BOARD NETS PADS TEXTS";
    /**
     * Both lists are null until SetMillOrder or SetDrawOrder runs, which loadProperties does near
     * its end.
     */
    public static List<orderElements> MILL_ORDER;
    public static List<orderElements> DRAW_ORDER;
    public static Boolean S_LASER_INTENSITY_COMMANDS = false;
    public static Boolean FILL_PADS = false;
    public static Boolean PROCESS_PADS_ONLY = false;
    public static int RASTERIZATION_DPI = 1200;
    public static int RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = 101;
    public static int RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD = 101;
    public static Boolean RASTERIZATION_INVERT = false;
    public static Boolean RASTERIZATION_FILL_POLYGONS = false;
    
    public static Boolean MILL_BOARD = true;
    public static String SelectedLayerName = "bottom copper";
    /**
     * This selects which export class GetJobProcessing builds.
     */
    public static outputDevice SelectedOutputDevice = outputDevice.hpgl;
    public static BufferedWriter s_buffWriter = null;
    /**
     * Process checks these job switches; all of them start false here.
     */
    public static Boolean JOB_DRAW = false;
    public static Boolean JOB_MILL = false;
    public static Boolean JOB_DRILL = false;
    public static Boolean JOB_CUT = false;
    // panels are stacked downwards when the board lies below the origin
    public static int yExpandDirection = 1;
    
    /**
     * These name the feature groups listed in MILL_ORDER and DRAW_ORDER.
     */
    public enum orderElements {
        NETS,
        UNCONNECTED_PADS,
        THERMAL_PADS,
        THERMAL_VIAS,
        TEXTS,
        BOARD,
        PADS,
        RESIDUAL_COPPER
    }; 

    /**
     * These are the section headers of the board file. The constructor maps a header's text to a
     * constant with valueOf, so the text must match a constant name exactly, as in [nets].
     */
    public enum Sections {
        options (1),
        footprints (2),
        board (3),
        solder_mask_cutouts (4),
        parts (5),
        nets (6),
        texts (7),
        end (8),
        none (9);

        private final int _idx;

        Sections(int pIdx) {
            this._idx = pIdx;
        }
        
        final int getIdx() {
            return _idx;
        }
    };
 
    /**
     * The value is computed once, when the enum class is first initialized, from
     * WORKING_AREA_WIDTH_IN_MM at that moment. With 100 mm, -1_000_000*100/2 gives -50_000_000 nm,
     * and later changes to the width do not update it.
     */
    public enum Lenghts {
        NEGATIVE_WORKING_AREA_WIDTH_HALF ((long) (-1_000_000 * WORKING_AREA_WIDTH_IN_MM/2));

        private final long _idx;

        Lenghts(long pIdx) {
            this._idx = pIdx;
        }
        
        final long getIdx() {
            return _idx;
        }
    }

    public enum outputDevice {
        hpgl,
        gcode
    }
    
    /**
     * The constructor sets this to the most recently created instance.
     */
    public static prisavex s_prisavex = null;
    public static footprints s_fprts = null;
    /**
     * This throws with a message, rather than returning null, when no footprints section has been
     * parsed.
     */
    public static HashMap<String, footprints.footprint> GetFootprints() { 
        if (s_fprts == null) throw new NullPointerException("Footprints were not loaded");
        return s_fprts.GetFootprints(); 
    } 
    public static parts s_parts = null;
    private static options s_opts;
    public static HashMap<String, parts.part> GetParts() { 
        if (s_parts == null) throw new NullPointerException("Parts were not loaded");
        return s_parts.GetParts(); 
    }
    public static board s_board = null;
    public static nets s_nets = null;
    public static texts s_texts = null;
    /**
     * This shared export is created lazily by GetJobProcessing.
     */
    private static export JobProcessing;

    /**
     * The stored export is reused while it matches SelectedOutputDevice and replaced when the
     * device changes, so repeated calls with the same device return the same object.
     */
    public export GetJobProcessing()
    {
        switch (SelectedOutputDevice)
        {
            case hpgl: 
            {
                if (!(JobProcessing instanceof HPGL)) JobProcessing = new HPGL();
                break;
            }
            case gcode: 
            {
                if (!(JobProcessing instanceof gcode)) JobProcessing = new gcode();
                break;
            }
            default:
                break;
        }
        return JobProcessing;
    }

    /**
     * Each key falls back to the field's current value, so a missing key keeps the default. Any
     * exception, such as a missing file or an unparsable number, is printed and ends loading,
     * leaving every later field at its previous value. If that happens early, MILL_ORDER,
     * DRAW_ORDER, the drill list and the working area point stay null.
     */
    public static void loadProperties() {
        
        Properties cfg = new Properties();
        
        try (FileInputStream fis = new FileInputStream(CONFIG_FILE_PATH)) {
        
            System.err.println(String.format("using: %s\n", CONFIG_FILE_PATH));
            
            cfg.load(fis);
            N_VERT_CIRCLE_APPROX = Integer.parseInt(cfg.getProperty("N_VERT_CIRCLE_APPROX",Integer.toString(N_VERT_CIRCLE_APPROX)));
            N_CONTOURS = Integer.parseInt(cfg.getProperty("N_CONTOURS", Integer.toString(N_CONTOURS)));
            N_HOLE_DRILL_REPEAT = Integer.parseInt(cfg.getProperty("N_HOLE_DRILL_REPEAT", Integer.toString(N_HOLE_DRILL_REPEAT)));
            // Lengths are read with convertToNm; the default is the current nm value as a plain
            // number string, such as 100000.
            N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM = cUnits.convertToNm(cfg.getProperty("N_HOLE_DRILL_REPEAT_ADDED_DIAMETER",Long.toString(N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM)));
            N_HOLE_DRILL_REPEAT_MAX_DIAMETER_IN_NM = cUnits.convertToNm(cfg.getProperty("N_HOLE_DRILL_REPEAT_MAX_DIAMETER",Long.toString(N_HOLE_DRILL_REPEAT_MAX_DIAMETER_IN_NM)));
            GAP_WIDTH_BETWEEN_CONTOURS_IN_NM = cUnits.convertToNm(cfg.getProperty("GAP_WIDTH_BETWEEN_CONTOURS",Long.toString(GAP_WIDTH_BETWEEN_CONTOURS_IN_NM)));
            // The mm panel gaps make a round trip through nm: the 3.0 mm default is passed as
            // 3000000.0, and the result is scaled back by 0.000001.
            GAP_X_BETWEEN_PANELS_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("GAP_X_BETWEEN_PANELS",Double.toString(1_000_000*GAP_X_BETWEEN_PANELS_IN_MM)));
            GAP_Y_BETWEEN_PANELS_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("GAP_Y_BETWEEN_PANELS",Double.toString(1_000_000*GAP_Y_BETWEEN_PANELS_IN_MM)));
            ADDED_CONN_WIDTH_HALF_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_CONN_WIDTH_HALF",Long.toString(ADDED_CONN_WIDTH_HALF_IN_NM)));
            ADDED_TEXT_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_TEXT_WIDTH",Long.toString(ADDED_TEXT_WIDTH_IN_NM)));
            ADDED_PAD_RADIUS_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_PAD_RADIUS",Long.toString(ADDED_PAD_RADIUS_IN_NM)));
            ADDED_PAD_ISOLATION_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_PAD_ISOLATION_WIDTH",Long.toString(ADDED_PAD_ISOLATION_WIDTH_IN_NM)));
            ADDED_VIA_RADIUS_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_VIA_RADIUS",Long.toString(ADDED_VIA_RADIUS_IN_NM)));
            ADDED_HOLE_DIAMETER_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("ADDED_HOLE_DIAMETER_WIDTH",Long.toString(ADDED_HOLE_DIAMETER_WIDTH_IN_NM)));
            THERMAL_CONNECTIONS_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("THERMAL_CONNECTIONS_WIDTH",Long.toString(THERMAL_CONNECTIONS_WIDTH_IN_NM)));
            Z_START_POSITION_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_START_POSITION",Double.toString(1_000_000*Z_START_POSITION_IN_MM)));
            Z_MOVING_POSITION_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_MOVING_POSITION",Double.toString(1_000_000*Z_MOVING_POSITION_IN_MM)));
            Z_ZERO_POSITION_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_ZERO_POSITION",Double.toString(1_000_000*Z_ZERO_POSITION_IN_MM)));
            Z_MILL_DEPTH_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_MILL_DEPTH",Double.toString(1_000_000*Z_MILL_DEPTH_IN_MM)));
            Z_DRILL_DEPTH_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_DRILL_DEPTH",Double.toString(1_000_000*Z_DRILL_DEPTH_IN_MM)));
            Z_TOOL_CHANGE_POSITION_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Z_TOOL_CHANGE_POSITION",Double.toString(1_000_000*Z_TOOL_CHANGE_POSITION_IN_MM)));
            X_TOOL_CHANGE_POSITION_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("X_TOOL_CHANGE_POSITION",Double.toString(1_000_000*X_TOOL_CHANGE_POSITION_IN_MM)));
            FEED_RATE_MILLING = Integer.parseInt(cfg.getProperty("FEED_RATE_MILLING",Integer.toString(FEED_RATE_MILLING)));
            FEED_RATE_DRAWING = Integer.parseInt(cfg.getProperty("FEED_RATE_DRAWING",Integer.toString(FEED_RATE_DRAWING)));
            FEED_RATE_DRILLING = Integer.parseInt(cfg.getProperty("FEED_RATE_DRILLING",Integer.toString(FEED_RATE_DRILLING)));
            FEED_RATE_CUTTING = Integer.parseInt(cfg.getProperty("FEED_RATE_CUTTING",Integer.toString(FEED_RATE_CUTTING)));
            DWELL_PERIOD_DRILLING_IN_MS = Integer.parseInt(cfg.getProperty("DWELL_PERIOD_DRILLING_IN_MS",Integer.toString(DWELL_PERIOD_DRILLING_IN_MS)));
            X_SHIFT_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("X_SHIFT",Double.toString(1_000_000*X_SHIFT_IN_MM)));
            Y_SHIFT_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("Y_SHIFT",Double.toString(1_000_000*Y_SHIFT_IN_MM)));
            // The width is read before Lenghts is first referenced below. So if the enum has not
            // been initialized yet, its constant is computed from this loaded width.
            WORKING_AREA_WIDTH_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("WORKING_AREA_WIDTH",Double.toString(1_000_000*WORKING_AREA_WIDTH_IN_MM)));
            WORKING_AREA_HEIGHT_IN_MM = 0.000001*cUnits.convertToNmDouble(cfg.getProperty("WORKING_AREA_HEIGHT",Double.toString(1_000_000*WORKING_AREA_HEIGHT_IN_MM)));
            sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = cfg.getProperty("WORKING_AREA_LEFT_BOTTOM_POINT",sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM);
            // Here enumMan serves only to test whether the x token names a Lenghts constant.
            enumMan<Lenghts> emLenghts = new enumMan<>(Lenghts.NEGATIVE_WORKING_AREA_WIDTH_HALF);
            // Two comma-separated tokens are expected. A value without a comma makes index 1
            // throw, and the catch prints the message and ends loading.
            String[] strTmpCoordinates = (sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM).split(",");
            // The x token may be a Lenghts name or a length, while y is always a length. With a
            // 100 mm area, the default x is -50_000_000 nm, that is -50 mm.
            WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM = new Point2D.Double(emLenghts.isDefined((strTmpCoordinates[0])) ? 
                Lenghts.valueOf(strTmpCoordinates[0]).getIdx() : 
                cUnits.convertToNmDouble(strTmpCoordinates[0]), 
                cUnits.convertToNmDouble(strTmpCoordinates[1]));
            // The mm point is derived from the nm point, not read from the file.
            WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = new Point2D.Double(0.000001*WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x,0.000001*WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.y);
            INVERT_X_AXIS = Boolean.parseBoolean(cfg.getProperty("INVERT_X_AXIS",Boolean.toString(INVERT_X_AXIS)));
            INVERT_Y_AXIS = Boolean.parseBoolean(cfg.getProperty("INVERT_Y_AXIS",Boolean.toString(INVERT_Y_AXIS)));
            CLOCKWISE_ROTATION = Boolean.parseBoolean(cfg.getProperty("CLOCKWISE_ROTATION",Boolean.toString(CLOCKWISE_ROTATION)));
            S_LASER_INTENSITY_COMMANDS = Boolean.parseBoolean(cfg.getProperty("S_LASER_INTENSITY_COMMANDS",Boolean.toString(S_LASER_INTENSITY_COMMANDS)));
            FILL_PADS = Boolean.parseBoolean(cfg.getProperty("FILL_PADS",Boolean.toString(FILL_PADS)));
            USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING = Boolean.parseBoolean(cfg.getProperty("USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING",Boolean.toString(USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING)));
            USE_PANELIZATION = Boolean.parseBoolean(cfg.getProperty("USE_PANELIZATION",Boolean.toString(USE_PANELIZATION)));
            USE_RASTERIZATION = Boolean.parseBoolean(cfg.getProperty("USE_RASTERIZATION",Boolean.toString(USE_RASTERIZATION)));
            NETS_ONLY = Boolean.parseBoolean(cfg.getProperty("NETS_ONLY",Boolean.toString(NETS_ONLY)));
            MILL_COPPER_AREA_OUTLINE = Boolean.parseBoolean(cfg.getProperty("MILL_COPPER_AREA_OUTLINE",Boolean.toString(MILL_COPPER_AREA_OUTLINE)));
            DRILL_HOLES_IN_BOTTOM_CORNERS = Boolean.parseBoolean(cfg.getProperty("DRILL_HOLES_IN_BOTTOM_CORNERS",Boolean.toString(DRILL_HOLES_IN_BOTTOM_CORNERS)));
            HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM = cUnits.convertToNm(cfg.getProperty("HOLE_IN_BOTTOM_CORNER_DIAMETER",Long.toString(HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM)));
            DRILL_HOLE_IN_ORIGIN = Boolean.parseBoolean(cfg.getProperty("DRILL_HOLE_IN_ORIGIN",Boolean.toString(DRILL_HOLE_IN_ORIGIN)));
            HOLE_IN_ORIGIN_DIAMETER_IN_NM = cUnits.convertToNm(cfg.getProperty("HOLE_IN_ORIGIN_DIAMETER",Long.toString(HOLE_IN_ORIGIN_DIAMETER_IN_NM)));
            GLOBAL_AREA_COPPER_NET_NAME = cfg.getProperty("GLOBAL_AREA_COPPER_NET_NAME",GLOBAL_AREA_COPPER_NET_NAME);
            DRILL_BIT_TOLERANCE_IN_NM = cUnits.convertToNm(cfg.getProperty("DRILL_BIT_TOLERANCE",Long.toString(DRILL_BIT_TOLERANCE_IN_NM)));
            // Unlike the other lengths, this default is the mm list string, not an nm number.
            DRILL_BIT_DIAMETERS_IN_NM = getLongArrayFromString(cfg.getProperty("DRILL_BIT_DIAMETERS",sDRILL_BIT_DIAMETERS_IN_NM));
            DRAWING_TOOL_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("DRAWING_TOOL_WIDTH",Long.toString(DRAWING_TOOL_WIDTH_IN_NM)));
            MILLING_TOOL_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("MILLING_TOOL_WIDTH",Long.toString(MILLING_TOOL_WIDTH_IN_NM)));
            RASTERIZATION_TOOL_WIDTH_IN_NM = cUnits.convertToNm(cfg.getProperty("RASTERIZATION_TOOL_WIDTH",Long.toString(RASTERIZATION_TOOL_WIDTH_IN_NM)));
            PROCESS_PADS_ONLY = Boolean.parseBoolean(cfg.getProperty("PROCESS_PADS_ONLY",Boolean.toString(PROCESS_PADS_ONLY)));
            // Both order lists are rebuilt on every load, even when their keys are absent.
            SetMillOrder(cfg.getProperty("MILL_ORDER",sMILL_ORDER));
            SetDrawOrder(cfg.getProperty("DRAW_ORDER",sDRAW_ORDER));
            RASTERIZATION_DPI = Integer.parseInt(cfg.getProperty("RASTERIZATION_DPI",Integer.toString(RASTERIZATION_DPI)));
            RASTERIZATION_INVERT = Boolean.parseBoolean(cfg.getProperty("RASTERIZATION_INVERT",Boolean.toString(RASTERIZATION_INVERT)));
            RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = Integer.parseInt(cfg.getProperty("RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD",Integer.toString(RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD))); 
            RASTERIZATION_FILL_POLYGONS = Boolean.parseBoolean(cfg.getProperty("RASTERIZATION_FILL_POLYGONS",Boolean.toString(RASTERIZATION_FILL_POLYGONS)));
            RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD = Integer.parseInt(cfg.getProperty("RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD",Integer.toString(RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD)));
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * This replaces MILL_ORDER completely, using the list that enumMan.getListFromString builds
     * from the token string.
     */
    public static void SetMillOrder(String elements) {
        enumMan<orderElements> emMillOrderElements = new enumMan<>(orderElements.NETS);
        MILL_ORDER = emMillOrderElements.getListFromString(elements);
    }

    /**
     * This replaces DRAW_ORDER the same way, from its own token string.
     */
    public static void SetDrawOrder(String elements) {
        enumMan<orderElements> emDrawOrderElements = new enumMan<>(orderElements.NETS);
        DRAW_ORDER = emDrawOrderElements.getListFromString(elements);
    }
    
    /**
     * Each token is converted with convertToNm and the array is sorted ascending, so diameters
     * come out ordered whatever the input order; for example, 1MM,0.5MM yields the 0.5 mm value
     * first. A token that fails to convert throws cUnits.UnitsException to the caller.
     */
    private static Long[] getLongArrayFromString(String pInput) throws cUnits.UnitsException
    {
        // Diameters may be separated by spaces or commas, one or more of them.
        String[] tmp = pInput.split("[ ,]+");
        Long[] res = new Long[tmp.length];
        int idx = 0;
        for (String str: tmp)
        {
            res[idx] = cUnits.convertToNm(str);
            idx++;
        }
        Arrays.sort(res);
        return res;
    }
    
    /**
     * Parses FPC_FILE_PATH line by line. A missing file throws UnknownError before any reading
     * starts. Errors inside the loop are printed together with the count of lines read so far, and
     * parsing stops there.
     */
    public prisavex () {
        
        int cnt = 0;
        
        // A second instance only prints a warning. It still replaces s_prisavex and resets the
        // static section fields it parses.
        if (s_prisavex != null) {
            System.err.println("Error: prisavex can be only once instantiated");
        }
        s_prisavex = this;

        File file = new File(FPC_FILE_PATH);
        
        if(!file.exists()){
            throw new UnknownError(String.format("file %1$s does not exist!",FPC_FILE_PATH));
        }
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;

        // Because matches() is used, a header must be the whole line, such as [parts]. The
        // captured name goes to Sections.valueOf.
        Pattern patSection = Pattern.compile("^\\[(.+)\\]");

        try {
            fis = new FileInputStream(file);

            bis = new BufferedInputStream(fis);
            br = new BufferedReader(new InputStreamReader(bis));
            
            // Lines before the first header go to this throwaway handler.
            IHPGL hp = new aHPGL();
            
            Sections actualSection = Sections.none;
            
            String line;
            while ((line = br.readLine()) != null) {
                // cnt counts every line read, headers included, and is reported when an error
                // occurs.
                cnt++;
                Matcher m = patSection.matcher(line);

                // Body lines are forwarded to the handler of the current section.
                if (! m.matches()) {
                    hp.Add(line);
                    continue;
                }
                // An unknown section name throws IllegalArgumentException, which is caught below
                // and ends the parse.
                actualSection = Sections.valueOf(m.group(1));
                
                // The previous section is committed only when the next header arrives, so the
                // [end] header is what commits the last real section.
                hp.Commit();
                // Each known section gets a fresh parser stored in its static field, where the
                // rest of the program reads it. A repeated header replaces the earlier object.
                switch (actualSection) {
                   case options:
                    {
                        hp = s_opts = new options();
                        break;
                    }
                   case footprints:
                    {
                        hp = s_fprts = new footprints();
                        break;
                    }
                   case parts:
                    {
                        hp = s_parts = new parts();
                        break;
                    }
                   case board:
                    {
                        hp = s_board = new board();
                        break;
                    }
                   case nets:
                    {
                        hp = s_nets = new nets();
                        break;
                    }
                   case texts:
                    {
                        hp = s_texts = new texts();
                        break;
                    }
                   // solder_mask_cutouts, end and none fall through to a plain handler that is
                   // held only in the local hp.
                   default:
                   {
                       hp = new aHPGL();
                       break;
                    }
                }
               // Lines after [end] are never read.
               if (actualSection == Sections.end) {
                   break;
               }
            }        
            br.close();
            // A board whose lowest Y is below zero flips panel stacking so that rows grow
            // downward. This step reads s_board unconditionally, so it needs a parsed board
            // section.
            if (s_board.GetMinY() < 0L) {
                yExpandDirection = -1;
            }
        } catch (Exception ex) {
            System.err.printf("line %1$d: %2$s", cnt, ex.getMessage());
        }        
    }

    /**
     * Returns panel origins in mm, row by row, with board extents scaled from nm by 0.000001.
     * Example: with a 100x75 mm area, a 30x20 mm board, 3 mm gaps, zero shift and upward rows, x
     * takes 0, 33 and 66 (99+30 exceeds 100) and y takes 0, 23 and 46 (69+20 exceeds 75), giving 9
     * origins.
     */
    private List<Point2D.Double> getShiftPointsForPanelization()
    {
        List<Point2D.Double> out = new LinkedList<>();
        
        double y = Y_SHIFT_IN_MM;
        
        // For downward rows y is negative, and multiplying by yExpandDirection turns it back into
        // a positive distance before the height is added. For example, y = -23 with a 20 mm board
        // height tests 43.
        while (Math.abs(yExpandDirection * y + s_board.GetDeltaY()*0.000001) <= WORKING_AREA_HEIGHT_IN_MM)
        {
            double x = X_SHIFT_IN_MM;
            // Columns depend only on X_SHIFT and the widths, so every row gets the same count.
            while (x + s_board.GetDeltaX()*0.000001 <= WORKING_AREA_WIDTH_IN_MM)
            {
                out.add(new Point2D.Double(x, y));
                x += s_board.GetDeltaX()*0.000001 + GAP_X_BETWEEN_PANELS_IN_MM;
            }
            y += yExpandDirection * (s_board.GetDeltaY()*0.000001 + GAP_Y_BETWEEN_PANELS_IN_MM);
        }
        // The list is empty only when a single board does not fit at the starting shift, in either
        // width or height.
        if (out.isEmpty()) throw new InputMismatchException(String.format("Can not fit PCB outline (%1$.2fx%2$.2f) to the working area (%3$.2fx%4$.2f). Try to increase WORKING_AREA_DIMENSIONs in config file.", 
                s_board.GetDeltaX()*0.000001, s_board.GetDeltaY()*0.000001, 
                WORKING_AREA_WIDTH_IN_MM, WORKING_AREA_HEIGHT_IN_MM));
        
        return out;
    }
    
    /**
     * Runs the enabled jobs over each panel origin, then finalizes the export. Any exception is
     * printed and Process returns normally.
     */
    public void Process() {
        
        try {
            // The configured shift is saved before the loop overwrites the static fields, because
            // the drill offset is measured from it.
            Point2D.Double presetXyShift = new Point2D.Double(X_SHIFT_IN_MM, Y_SHIFT_IN_MM);
            
            Job process;
            // The raster export is used only when drilling is not requested; with JOB_DRILL set,
            // the device export handles every job.
            if (USE_RASTERIZATION && !JOB_DRILL) process = new Job(new raster());
            else process = new Job(GetJobProcessing());
            process.GetExport().Initialize();
            
            // The origin list is computed even without panelization, so a board too large for the
            // working area fails here as well. The first origin is always the configured shift.
            for (Point2D.Double xy: getShiftPointsForPanelization())
            {
                process.GetExport().Comment(String.format("PANELIZATION: Processing panel %1$f,%2$f", xy.x, xy.y));

                // Draw, Mill and Cut read the shift from these static fields, so each must be set
                // before the call. After the loop they keep the last panel's shift.
                if (JOB_DRAW) { X_SHIFT_IN_MM = xy.x; Y_SHIFT_IN_MM = xy.y; process.Draw(); }
                if (JOB_MILL) { X_SHIFT_IN_MM = xy.x; Y_SHIFT_IN_MM = xy.y; process.Mill(s_nets); }
                if (JOB_CUT) { X_SHIFT_IN_MM = xy.x; Y_SHIFT_IN_MM = xy.y; process.Cut(s_board); }
                
                if (JOB_DRILL) { 
                    // The offset of this panel from the preset shift, in nm. Holes
                    // for all panels are gathered here, and drilling runs once after the loop.
                    Job.s_TempOffsetInNM.x = (xy.x - presetXyShift.x)*1_000_000; 
                    Job.s_TempOffsetInNM.y = (xy.y - presetXyShift.y)*1_000_000; 
                    // For example, panel (33, 23) with a preset of (0, 0) gives an offset of
                    // (33_000_000, 23_000_000) nm.
                    Job.SortHoles(s_parts); 
                }
                
                // Without panelization the loop stops after the first origin.
                if (!USE_PANELIZATION) break;
            }

            // Drilling runs once, for the holes gathered across all panels.
            if (JOB_DRILL) { process.Drill(s_parts); }

            // The shifts are zeroed before the raster result is exported into the device export
            // returned by GetJobProcessing.
            if (USE_RASTERIZATION && !JOB_DRILL) { 
                X_SHIFT_IN_MM = 0;
                Y_SHIFT_IN_MM = 0;
                
                process.GetExport().Export(GetJobProcessing());
            } 

            // Finalize runs only when nothing above threw.
            process.Finalize();
        } catch (Exception ex) {
            System.err.printf("%1$s: (%2$s)\n", ex.toString(), ex.getMessage()); 
        }
    }
}
