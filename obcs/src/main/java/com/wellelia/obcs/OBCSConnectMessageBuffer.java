/*
 * A byte buffer used in two directions. The write methods append big-endian ints, shorts,
 * three-byte ints, length-prefixed strings and streams to fDataBuffer, whose bytes become an
 * outgoing payload. recieveDataToBufferStream keeps the bytes not yet consumed, appends whatever
 * the socket already has available, and exposes the result through receiveBuffer to the read
 * methods. Reads return 0 or null when too few bytes remain, rather than blocking, so a caller can
 * mark, try to parse and reset to wait for more data. After a receive, fDataBuffer is replaced by
 * a copy of the received bytes, so size and getPosition refer to that data.
 */
package com.wellelia.obcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;

public class OBCSConnectMessageBuffer {
	/**
	 * Null for buffers that are only written to; recieveDataToBufferStream needs it set.
	 */
	private DataInputStream sockInput;
	
	/**
	 * Holds the unconsumed bytes from the previous receive followed by the newly read ones;
	 * receiveBuffer reads over this array.
	 */
	private byte[] fInputBytes;
	
	protected ByteArrayInputStream receiveBuffer;
	/**
	 * Collects outgoing writes, but each receive swaps it for a copy of fInputBytes.
	 */
	private ByteArrayOutputStream fDataBuffer;
	
	//-----------------------------------------------------------------------------------------
	//----------------------------------constructor--------------------------------------------
	//-----------------------------------------------------------------------------------------
	public OBCSConnectMessageBuffer(DataInputStream socketInputStream) {
		this.sockInput = socketInputStream;
		fInputBytes = new byte[0];
		fDataBuffer = new ByteArrayOutputStream();
		receiveBuffer = new ByteArrayInputStream(fInputBytes);
	}

	//-----------------------------------------------------------------------------------------
	//----------------------------------copyNotProcessedDataToArray--------------------------------------------
	//-----------------------------------------------------------------------------------------
	private void copyNotProcessedDataToArray() throws Exception {
		int tmpRemainingBytes = 0;
		int tmpOffSet = 0;
		//The existing buffer may have some bytes reserved for next processing. Transfer them to the array start.

		tmpRemainingBytes = receiveBuffer.available();
		// For example, with 10 bytes held and 3 still unread, the offset is 7, so bytes 7 to 9
		// move to the front and the array shrinks to length 3.
		tmpOffSet = fInputBytes.length - tmpRemainingBytes;
		if(tmpRemainingBytes > 0){
			byte[] tmpArray = new byte[tmpRemainingBytes];
			System.arraycopy(this.fInputBytes, tmpOffSet, tmpArray, 0, tmpRemainingBytes);
			// resizeArray copies the first bytes, which the next copy then overwrites with the
			// saved tail.
			this.fInputBytes = (byte[]) resizeArray(this.fInputBytes, tmpRemainingBytes);
			System.arraycopy(tmpArray, 0, this.fInputBytes, 0, this.fInputBytes.length);
		}else{
			// Everything was consumed, so the array becomes empty.
			this.fInputBytes = (byte[]) resizeArray(this.fInputBytes, 0);
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//----------------------------------recieveDataToBufferStream--------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void recieveDataToBufferStream() throws Exception{
		int availableBytes = 0;
		
		copyNotProcessedDataToArray();
		//get the data from the socket
		while((availableBytes = sockInput.available()) > 0) {
			byte[] tmpDataArray = new byte[availableBytes];
			// read may return fewer bytes than available reported; only those are kept.
			availableBytes = sockInput.read(tmpDataArray, 0, availableBytes);
			// Trims the chunk to the count actually read, so the append below copies only real
			// data.
			tmpDataArray = (byte[]) resizeArray(tmpDataArray, availableBytes);

			//and the new data to the fInputBytes array.
			int prevArrayLength = this.fInputBytes.length;
			this.fInputBytes = (byte[]) resizeArray(this.fInputBytes, prevArrayLength 	+ availableBytes);
			appendArrayBytes(tmpDataArray, this.fInputBytes, prevArrayLength);

			//Set the new buffer to receive buffer
			receiveBuffer = new ByteArrayInputStream(fInputBytes);
			// Mirrors the received bytes so that size and getPosition count against them.
			fDataBuffer = new ByteArrayOutputStream();
			fDataBuffer.write(this.fInputBytes, 0, this.fInputBytes.length);
		}
	}
	
	public int getPosition() {
		// For example, 20 bytes received with 5 still unread gives position 15.
		return fDataBuffer.size() - receiveBuffer.available();
	}
	
	/**
	 * The caller must already have sized InputBytes to hold appendIndex plus the new array's
	 * length.
	 */
	private void appendArrayBytes(byte[] newReadDataArray, byte[] InputBytes, int appendIndex) {
		int iCtr=0;
		while(iCtr < newReadDataArray.length) {
			InputBytes[appendIndex] = newReadDataArray[iCtr];
			iCtr++ ;
			appendIndex++;
		}
	}
	
	//---------Protocol-------------------
	public int size() {
		return fDataBuffer.size();
	}
	
	//Reads a four byte integer from the Stream.
	// Returns 0 if there aren't enough bytes available
	public int readInt() throws Exception {
		// Returns 0 without consuming anything when fewer than 4 bytes remain, so a real value of
		// 0 cannot be told apart from a short buffer without checking available first.
		if (receiveBuffer.available() < 4) return 0;
		int ch1 = receiveBuffer.read();
		int ch2 = receiveBuffer.read();
		int ch3 = receiveBuffer.read();
		int ch4 = receiveBuffer.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// Big-endian: bytes 00 00 01 02 give 258.
		return (ch1<<24) + (ch2<<16) + (ch3<<8) + (ch4<<0);
	}
		
	//Reads a three byte integer from the Stream.
	// Returns 0 if there aren't enough bytes available
	public int read3Bytes() throws Exception {
		if (receiveBuffer.available() < 3) return 0;
		int ch1 = receiveBuffer.read();
		int ch2 = receiveBuffer.read();
		int ch3 = receiveBuffer.read();
		if ((ch1 | ch2 | ch3) < 0) {
			throw new EOFException();
		}
		// Big-endian: bytes 01 00 00 give 65536.
		return (ch1<<16) + (ch2<<8) + (ch3<<0);
	}

	//Reads a static length string from the stream. The length is set to 2 octets value in the first 2 bytes
	//If length is 0, or there are not enough bytes to read, returns null
	public String readStringWithShortLength() throws Exception {
		// If only one byte remains, readShort returns 0 without consuming it, and the zero-length
		// rule below then returns null.
		if (!(receiveBuffer.available() >= 1)) return null;
		// The length is unsigned, as writeStringWithShortLength writes it, so 40000 stays 40000.
		int strLen = readShort() & 0xFFFF;
		// When null is returned here, the length prefix has already been consumed; a caller that
		// wants to retry must mark before the call and reset.
		if ((!(receiveBuffer.available() >= strLen)) || (strLen == 0)) return null;
		return readString(strLen);
	}
	
	//Reads a static length string from the stream. The length is set to 1 octet value in the first byte
	//If length is 0, or there are not enough bytes to read, returns null
	public String readStringWithByteLength() throws Exception {
		if (!(receiveBuffer.available() >= 1)) return null;
		// One unsigned byte, so the length ranges from 0 to 255.
		int strLen = read();
		if ((!(receiveBuffer.available() >= strLen)) || (strLen == 0)) return null;
		return readString(strLen);
	}

	//Reads a static length stream from the stream. The length is set to 4 octets value in the first 4 bytes
	//If length is 0, or there are not enough bytes to read, returns null
	public byte[] readStreamWithLength() throws Exception {
		if (!(receiveBuffer.available() >= 1)) return null;
		byte[] buffer = null;
		// A value of 0 from readInt, which is also what it returns when fewer than 4 bytes remain,
		// and a negative length both lead to null.
		int length = readInt();
		if (!(receiveBuffer.available() >= length) || (length <= 0)) return null;
		buffer = new byte[length];
		for (int i=0;i < length; i++) {
			// The availability check above guarantees each read returns a real byte.
			buffer[i] = (byte)receiveBuffer.read();
		}
		return buffer;
	}

	//Reads a ccitt or short variable from the stream.
	//Returns 0 if there aren't enough bytes available
	public short readShort() throws Exception {
		if (!(receiveBuffer.available() >= 2)) return 0;
		int ch1 = receiveBuffer.read();
		int ch2 = receiveBuffer.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Bytes FF FE give the short value -2; callers needing an unsigned value mask with 0xFFFF.
		return (short)((ch1 << 8) + (ch2 << 0));
	}

	
	//-----------------------------------------------------------------------------------------
	//----------------------------------general functions----------------------------------------
	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------
	//----------------------------------resizeArray-------------------------------------------
	//-----------------------------------------------------------------------------------------
	private static Object resizeArray(Object oldArray, int newSize) {
	   // Creates a new array of the same element type, keeps the first min(old, new) elements and
	   // leaves the rest zero. For example, growing length 3 to 5 copies 3 and adds two zeros.
	   int oldSize = Array.getLength(oldArray);
	   Class elementType = oldArray.getClass().getComponentType();
	   Object newArray = Array.newInstance(elementType, newSize);
	   int preserveLength = Math.min(oldSize, newSize);
	   if (preserveLength > 0)
	      System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
	   return newArray;
	}
	
	
	//-----------------------------------------------------------------------------------------
	//-------------------------------mark-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void mark(int i){
		// ByteArrayInputStream ignores the read limit; the mark lasts only until the next receive
		// replaces receiveBuffer.
		receiveBuffer.mark(i);
	}
	//-----------------------------------------------------------------------------------------
	//-------------------------------reset-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void reset() {
		// Without an earlier mark, this returns to the start of the current receive data.
		receiveBuffer.reset();
	}

	//-----------------------------------------------------------------------------------------
	//-------------------------------available-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public int available() {
		return receiveBuffer.available();
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------read------------------------------------------
	//-----------------------------------------------------------------------------------------
	public int read() {
		// Returns 0 when empty, which looks the same as a zero byte.
		if (!(receiveBuffer.available() >= 1)) return 0;
		return receiveBuffer.read();
	}

	//-----------------------------------------------------------------------------------------
	//-------------------------------close-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void close() throws Exception{
		// Closing byte-array streams has no effect, so the buffer stays usable.
		receiveBuffer.close();
		fDataBuffer.close();
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------writeInt------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeInt(int v) throws IOException {
		// Big-endian order, matching readInt.
		fDataBuffer.write((v >>> 24) & 0xFF);
		fDataBuffer.write((v >>> 16) & 0xFF);
		fDataBuffer.write((v >>>  8) & 0xFF);
		fDataBuffer.write((v >>>  0) & 0xFF);
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------write3Bytes------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void write3Bytes(int v) throws IOException {
		fDataBuffer.write((v >>> 16) & 0xFF);
		fDataBuffer.write((v >>>  8) & 0xFF);
		fDataBuffer.write((v >>>  0) & 0xFF);
	}
	
	
	//-----------------------------------------------------------------------------------------
	//-----------------------------writeStringWithShortLength-----------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeStringWithShortLength(String msg) throws IOException {
		if (msg == null) msg = "";
		int stringLen = msg.length();
		// The length counts characters and is written as two bytes, the form
		// readStringWithShortLength expects.
		this.writeShort(stringLen);
		this.writeString(msg);
	}

	//-----------------------------------------------------------------------------------------
	//-----------------------------writeStringWithByteLength-----------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeStringWithByteLength(String msg) throws IOException {
		if (msg == null) msg = "";
		int stringLen = msg.length();
		// The length takes a single byte, so only its low 8 bits are kept.
		this.write(stringLen);
		this.writeString(msg);
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------writeString-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeString(String msg) throws IOException {
		// Null writes nothing, whereas the length-prefixed writers turn null into an empty string
		// with length 0.
		if (msg ==null) return;
		int stringLen = msg.length();
		for (int i=0; i < stringLen; i++) {
			// ByteArrayOutputStream keeps only the low 8 bits of each character, so for example
			// 'é' (0xE9) becomes one byte.
			fDataBuffer.write(msg.charAt(i));
		}
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------writeStreamWithLength-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeStreamWithLength(byte[] stream) throws IOException {
		int length = 0;
		// A null stream is sent as length 0 with no bytes, which readStreamWithLength reads back
		// as null.
		if (stream !=null) length = stream.length;
		this.writeInt(length);
		for (int i=0; i < length; i++) {
			fDataBuffer.write(stream[i]);
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------writeStream-------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeStream(byte[] stream) throws IOException {
		// No length prefix, so the reader must know the length from elsewhere.
		int length = 0;
		if (stream !=null) length = stream.length;
		for (int i=0; i < length; i++) {
			fDataBuffer.write(stream[i]);
		}
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------writeShort------------------------------------------
	//-----------------------------------------------------------------------------------------
	public final void writeShort(int v) throws IOException {
		// Keeps the low 16 bits, most significant first; for example, 40000 is written as 9C 40.
		fDataBuffer.write((v >>> 8) & 0xFF);
		fDataBuffer.write((v >>> 0) & 0xFF);
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------write------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void write(int v) throws IOException {
		fDataBuffer.write(v);
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------getPendingByteToRead------------------------------------------
	//-----------------------------------------------------------------------------------------
	public byte[] getPendingByteToRead() {
		// Returns the internal array itself, including bytes already read.
		return fInputBytes;
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------getDataBytes------------------------------------------
	//-----------------------------------------------------------------------------------------
	public byte[] getDataBytes() {
		// toByteArray returns a fresh copy on each call.
		return fDataBuffer.toByteArray();
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------readString------------------------------------------
	//-----------------------------------------------------------------------------------------
	public String readString(int length) throws Exception {
		StringBuffer msg = new StringBuffer();
		if (receiveBuffer.available() > 0){
			// Needs the whole string to be available; otherwise, or when the length is 0, nothing
			// is consumed and null is returned.
			if ((!(receiveBuffer.available() >= length)) || (length == 0)) return null;
			for( int i=0; i < length; i++) {
				// Each byte becomes a char from 0 to 255, which reverses writeString for
				// characters below 256.
				msg.append((char)receiveBuffer.read());
			}
		}else {
			return null;
		}
		return msg.toString();
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------skip----------------------------------------------------
	//-----------------------------------------------------------------------------------------
	public void skip(int position) {
		// ByteArrayInputStream skips at most the bytes that remain.
		receiveBuffer.skip(position);
	}
}
