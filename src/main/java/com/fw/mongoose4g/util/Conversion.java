/*
 * Converts between byte arrays and strings or numbers: little-endian packing and unpacking of int
 * and short, widening a byte to an unsigned value, and parsing uppercase hex text into bytes.
 */
package com.fw.mongoose4g.util;

public class Conversion {
	public static final String ByteArrayToString(byte[] data, int start,
			int length) {
		// Returns null for a non-positive length or for any range not fully inside data. Valid
		// bytes decode with the platform default charset.
		if (start < 0 || start >= data.length || start + length > data.length
				|| length <= 0) {
			return null;
		}

		byte[] ss = new byte[length];
		System.arraycopy(data, start, ss, 0, length);

		return new String(ss);
	}

	public static final int ByteArrayToInt32(byte[] data, int start) {
		// Returns 0 when fewer than four bytes remain, the same result as a stored zero.
		if (start + 4 > data.length) {
			return 0;
		}

		// Reads little-endian, so bytes 01 02 03 04 give 0x04030201. The top byte needs no mask
		// because its sign-extension bits shift out.
		return (data[start + 3] << 24) + ((data[start + 2] & 0xff) << 16)
				+ ((data[start + 1] & 0xff) << 8) + (data[start + 0] & 0xff);
	}

	public static final short ByteArrayToShort(byte[] data, int start) {
		if (start + 2 > data.length) {
			return 0;
		}

		return (short) ((data[start + 1] << 8)
				+ (data[start + 0] & 0xff));
	}
	public static byte hexStringToByte(String content){
		char[] hexs=content.toCharArray();
		int item=(toByte(hexs[0])<<4|toByte(hexs[1]));
		return (byte)item;
	}

	public static byte[] hexStringToBytes(String content){
		// Two characters make one byte; for example, "1A" gives 1<<4|10 = 26. An odd trailing
		// character is ignored.
		byte[] hex=new byte[content.length()/2];
		int j=0;
		char[] hexs=content.toCharArray();
		for(int i=0;i<hex.length;i++){
			int item=(toByte(hexs[j])<<4|toByte(hexs[j+1]));
			j=j+2;
			hex[i]=(byte)item;
		}
		return hex;
	}
	private static byte toByte(char c){
		// Only the characters 0-9 and uppercase A-F map to 0 to 15; any other character yields -1.
		byte b = (byte)"0123456789ABCDEF".indexOf(c);
		return b;
	}
	public static final int ByteToUnsigned(byte value) {
		return value & 0xff;
	}

	public static final byte[] Int32ToByteArray(int value) {
		byte[] ret = new byte[4];

		ret[0] = (byte) value;
		ret[1] = (byte) (value >>> 8);
		ret[2] = (byte) (value >>> 16);
		ret[3] = (byte) (value >>> 24);

		return ret;
	}

	public static byte[] ShortToByteArray(short s) {
		byte[] b=new byte[2];
		b[0]= (byte) s;
		b[1]= (byte) (s>>8);

		return b;
	}
}
