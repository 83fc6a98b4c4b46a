/*
 * Packs a frame header into five big-endian bytes (two-byte magic, one-byte type, two-byte length)
 * ready to write to a stream.
 */
package com.wellelia.obcs;

class Msg {
	short magic;
	byte _type;
	short length;

	
	public byte[] getHeaderByteArray() {
		byte[] headerArray = new byte[5];
		headerArray[0] = (byte)((magic >>> 8) & 0xFF);
		headerArray[1] = (byte)((magic >>> 0) & 0xFF);
		headerArray[2] = _type;
		headerArray[3] = (byte)((length >>> 8) & 0xFF);
		headerArray[4] = (byte)((length >>> 0) & 0xFF);
		return headerArray;
	}

}
