/* Stand-in for the ni.ipmilib IPMI library's answer (the library is not available here): the completion code
 * and the data after it, which for Node Manager commands begins with the 3 IANA bytes 57 01 00. */
package ni.ipmilib.utils;

public class IpmiPayloadResponse {
	public int completionCode;
	private final byte[] addData;

	public IpmiPayloadResponse(int completionCode, byte[] addData) {
		this.completionCode = completionCode;
		this.addData = addData;
	}

	public byte[] getAddData() {
		return addData;
	}

	public int getAddDataLength() {
		return addData.length;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("IpmiPayloadResponse cc=" + completionCode + " data=");
		for (byte b : addData) {
			sb.append(String.format("%02x ", b));
		}
		return sb.toString();
	}
}
