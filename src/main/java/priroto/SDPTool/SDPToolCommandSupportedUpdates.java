/*
 * Holds a command template, a result parser and a map whose values isSupported matches results
 * against.
 */
package priroto.SDPTool;

import java.util.HashMap;

public class SDPToolCommandSupportedUpdates {
    String commandTemplate;
    String resultParser;
    HashMap<String,String> results;

    public SDPToolCommandSupportedUpdates() {}
    public SDPToolCommandSupportedUpdates(String commandTemplate,String resultParser,HashMap<String,String> results) {
        this.commandTemplate = commandTemplate;
        this.resultParser = resultParser;
        this.results = results;
    }
    /**
     * Matches case-insensitively against the "SupOnly", "CustomOnly" or "Both" value, so a map of
     * {Both=yes} and a result of "YES" gives true; a missing key gives null, which never matches.
     */
    public boolean isSupported(String result) {
        if ((result.equalsIgnoreCase(results.get("SupOnly"))) || result.equalsIgnoreCase(results.get("CustomOnly")) ||result.equalsIgnoreCase(results.get("Both"))) {
          return true;
        }
        return false;
    }

    public boolean isValid() {
        // Both the template and the parser must be set.
        if((commandTemplate == null) || (resultParser == null)) {
            return false;
        }
        return true;
    }
}
