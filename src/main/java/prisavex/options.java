package prisavex;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [options] section. Only the layer table is read: layer name to layer index.
 */
public class options implements IHPGL {

    public static HashMap<String, Integer> sCopperLayers = new HashMap<String, Integer>();

    // layer_info: "top copper" 12 0 255 0 1
    private static Pattern sPattern = Pattern.compile("^\\s*layer_info:\\s\"(.+?)\"\\s(\\d+)");

    public void Add(String pLine) {
        Matcher m = sPattern.matcher(pLine);
        if (m.find()) {
            sCopperLayers.put(m.group(1), Integer.parseInt(m.group(2)));
        }
    }

    public void Commit() {
    }

    public Boolean IsFilled() {
        return !sCopperLayers.isEmpty();
    }
}
