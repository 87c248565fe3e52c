package priroto;

/**Optane DIMM object
 * Recording the CPU ID and the DIMM index of a DIMM
 *
 */
public class OptaneDIMM {
	int cpuID;
	int dimmIndex;
	
	
	
	public OptaneDIMM(int cpuID, int dimmIndex) {
		super();
		this.cpuID = cpuID;
		this.dimmIndex = dimmIndex;
	}
	

}
