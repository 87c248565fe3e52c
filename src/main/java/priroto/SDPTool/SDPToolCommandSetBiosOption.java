/*
 * Pairs a command template with a list of terms; the fields are package-private, so code in the
 * same package reads them directly.
 */
package priroto.SDPTool;

import java.util.List;

public class SDPToolCommandSetBiosOption {
    String commandTemplate;
    List<String> termList;

    public SDPToolCommandSetBiosOption() {}
    public SDPToolCommandSetBiosOption(String commandTemplate, List<String> termList) {
        this.commandTemplate = commandTemplate;
        this.termList = termList;
    }
    /**
     * A null termList does not make this return false.
     */
    public boolean isValid() {
        if(commandTemplate == null){
            return false;
        }
        return true;
    }
}
