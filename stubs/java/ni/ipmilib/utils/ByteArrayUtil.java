/* Stand-in for the ni.ipmilib IPMI library's byte helpers (the library is not available here). */
package ni.ipmilib.utils;

public class ByteArrayUtil {
	public static int int1FromByteArray(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
		return int2FromByteArrayLsbFirst(data, offset) | int2FromByteArrayLsbFirst(data, offset + 2) << 16;
	}
}
