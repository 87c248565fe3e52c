/*
 * Groups a command template with four parser strings for BIOS, SDR, ME and BMC versions; the
 * no-argument constructor leaves all five null.
 */
package priroto.SDPTool;

public class SDPToolCommandGetSysemInfo {
    String commandTemplate;
    String biosVerParser;
    String sdrVerParser;
    String meVerParser;
    String bmcVerParser;


    public SDPToolCommandGetSysemInfo() {}
    public SDPToolCommandGetSysemInfo(String commandTemplate,
            String biosVerParser,
            String sdrVerParser,
            String meVerParser,
            String bmcVerParser) {
        this.commandTemplate = commandTemplate;
        this.biosVerParser = biosVerParser;
        this.sdrVerParser = sdrVerParser;
        this.meVerParser = meVerParser;
        this.bmcVerParser = bmcVerParser;

    }
    /**
     * Only the template is checked, so an instance with every parser null still counts as valid.
     */
    public boolean isValid() {
        if(commandTemplate == null){
            return false;
        }
        return true;
    }
}
