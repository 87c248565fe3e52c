/*
 * Carries a command template and a list of terms; isValid requires only the template, so a null
 * list still passes.
 */
package priroto.SDPTool;

import java.util.List;

public class SDPToolCommandUpdate {
    String commandTemplate;
    List<String> termList;

    public SDPToolCommandUpdate() {}
    public SDPToolCommandUpdate(String commandTemplate, List<String> termList) {
        this.commandTemplate = commandTemplate;
        this.termList = termList;
    }
    public boolean isValid() {
        if(commandTemplate == null){
            return false;
        }
        return true;
    }
}
