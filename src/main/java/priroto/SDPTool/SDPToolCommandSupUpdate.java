/*
 * Stores a command template plus four update parser strings named for BIOS, SDR, ME and BMC, all
 * set by the five-argument constructor or all left null by the empty one.
 */
package priroto.SDPTool;

public class SDPToolCommandSupUpdate {
    String commandTemplate;
    String biosUpdateParser;
    String sdrUpdateParser;
    String meUpdateParser;
    String bmcUpdateParser;


    public SDPToolCommandSupUpdate() {}
    public SDPToolCommandSupUpdate(String commandTemplate,
            String biosUpdateParser,
            String sdrUpdateParser,
            String meUpdateParser,
            String bmcUpdateParser) {
        this.commandTemplate = commandTemplate;
        this.biosUpdateParser = biosUpdateParser;
        this.sdrUpdateParser = sdrUpdateParser;
        this.meUpdateParser = meUpdateParser;
        this.bmcUpdateParser = bmcUpdateParser;

    }
    /**
     * Validity depends on the template alone, so any of the parser fields may be null.
     */
    public boolean isValid() {
        if(commandTemplate == null){
            return false;
        }
        return true;
    }
}
