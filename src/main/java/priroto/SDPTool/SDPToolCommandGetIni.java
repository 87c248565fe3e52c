/*
 * Holds a command template, a list of terms and a parser string for one command, and isValid
 * accepts any instance whose template is set.
 */
package priroto.SDPTool;

import java.util.List;

public class SDPToolCommandGetIni {
    String commandTemplate;
    List<String> termList;
    String parser;

    public SDPToolCommandGetIni() {}
    public SDPToolCommandGetIni(String commandTemplate, List<String> termList,String parser) {
        this.commandTemplate = commandTemplate;
        this.termList = termList;
        this.parser = parser;
    }
    public boolean isValid() {
        if(commandTemplate == null){
            return false;
        }
        return true;
    }
}
