/*
 * Checks that bytes written through an OBCSConnectMessageBuffer read back unchanged. Each test
 * writes into a buffer that has no stream, takes its getDataBytes, and feeds them to a second
 * buffer over a DataInputStream, which must load them with recieveDataToBufferStream before any
 * read. Values are read in the order they were written. The last two tests cover socket reads
 * shorter than requested and reads past the end.
 */
package com.wellelia.obcs;

import com.wellelia.obcs.messages.OBCSConfirmStateMessage;
import com.wellelia.obcs.messages.OBCSResourceIndicationMessage;
import com.wellelia.obcs.messages.OBCSSetStateMessage;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.*;

/** What is written through OBCSConnectMessageBuffer reads back, as a received buffer. */
public class OBCSConnectMessageBufferTest {

	private static OBCSConnectMessageBuffer readBack(OBCSConnectMessageBuffer written) throws Exception {
		// The bytes come only from the written buffer, so one receive call loads all of them.
		OBCSConnectMessageBuffer received = new OBCSConnectMessageBuffer(
				new DataInputStream(new ByteArrayInputStream(written.getDataBytes())));
		received.recieveDataToBufferStream();
		return received;
	}

	@Test
	public void messagesReadBackWhatTheyWrote() throws Exception {
		OBCSSetStateMessage setState = new OBCSSetStateMessage();
		setState.state = 5;
		OBCSConfirmStateMessage confirm = new OBCSConfirmStateMessage();
		confirm.systemID = 3;
		confirm.appID = -4;
		confirm.state = 7;
		OBCSResourceIndicationMessage indication = new OBCSResourceIndicationMessage();
		indication.msgResourceStruct.cpuUsage = 12;
		// 100000 is outside the range of a short, so ramUsed must travel in more than two bytes;
		// the negative values check that the sign survives.
		indication.msgResourceStruct.ramUsed = 100000;
		indication.msgResourceStruct.ramAvailable = 2;
		indication.msgResourceStruct.vramUsed = 3;
		indication.msgResourceStruct.vramAvailable = 4;
		indication.msgResourceStruct.hdUSed = -5;
		indication.msgResourceStruct.hdAvailable = 6;

		// No stream: this buffer is only written to, then copied out.
		OBCSConnectMessageBuffer out = new OBCSConnectMessageBuffer(null);
		// loadStreamData returns the id of the message it wrote: 301, 303 and 502.
		assertEquals(301, setState.loadStreamData(out));
		assertEquals(303, confirm.loadStreamData(out));
		assertEquals(502, indication.loadStreamData(out));

		OBCSConnectMessageBuffer in = readBack(out);
		OBCSSetStateMessage setStateRead = new OBCSSetStateMessage();
		setStateRead.processNewMessage(in);
		OBCSConfirmStateMessage confirmRead = new OBCSConfirmStateMessage();
		confirmRead.processNewMessage(in);
		OBCSResourceIndicationMessage indicationRead = new OBCSResourceIndicationMessage();
		indicationRead.processNewMessage(in);

		assertEquals(5, setStateRead.state);
		assertEquals(3, confirmRead.systemID);
		assertEquals(-4, confirmRead.appID);
		assertEquals(7, confirmRead.state);
		assertEquals(12, indicationRead.msgResourceStruct.cpuUsage);
		assertEquals(100000, indicationRead.msgResourceStruct.ramUsed);
		assertEquals(2, indicationRead.msgResourceStruct.ramAvailable);
		assertEquals(3, indicationRead.msgResourceStruct.vramUsed);
		assertEquals(4, indicationRead.msgResourceStruct.vramAvailable);
		assertEquals(-5, indicationRead.msgResourceStruct.hdUSed);
		assertEquals(6, indicationRead.msgResourceStruct.hdAvailable);
		// Nothing is left over, so each processNewMessage read exactly the bytes its
		// loadStreamData wrote.
		assertEquals(0, in.available());
	}

	@Test
	public void lengthPrefixedStringsAndStreamsReadBack() throws Exception {
		// 40000 is above 32767, so this length prefix only reads back if its two bytes are taken
		// as unsigned.
		char[] longText = new char[40000];
		Arrays.fill(longText, 'x');
		OBCSConnectMessageBuffer out = new OBCSConnectMessageBuffer(null);
		out.writeStringWithShortLength(new String(longText));
		out.writeStringWithShortLength("state");
		out.writeStringWithByteLength("CS");
		out.writeStreamWithLength(new byte[] { 1, -2, 3 });
		// Three big-endian bytes, 01 02 03, read back as 66051.
		out.write3Bytes(0x010203);
		out.writeShort(-2);

		OBCSConnectMessageBuffer in = readBack(out);
		assertEquals(40000, in.readStringWithShortLength().length());
		assertEquals("state", in.readStringWithShortLength());
		assertEquals("CS", in.readStringWithByteLength());
		assertArrayEquals(new byte[] { 1, -2, 3 }, in.readStreamWithLength());
		assertEquals(0x010203, in.read3Bytes());
		assertEquals(-2, in.readShort());
	}

	@Test
	public void socketReadsShorterThanAvailableKeepOnlyTheBytesRead() throws Exception {
		InputStream threeAtATime = new ByteArrayInputStream(new byte[] { 0, 0, 1, 2, 0, 0, 0, 7 }) {
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most three bytes, so the eight bytes arrive as 3, 3 and 2,
				// and the buffer must hold 8 rather than the sizes it asked for.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		OBCSConnectMessageBuffer in = new OBCSConnectMessageBuffer(new DataInputStream(threeAtATime));
		in.recieveDataToBufferStream();
		assertEquals(8, in.available());
		// Bytes 00 00 01 02 give 1*256 + 2 = 258.
		assertEquals(258, in.readInt());
		assertEquals(7, in.readInt());
	}

	@Test
	public void readersGiveZeroOrNullWhenTooFewBytesAreLeft() throws Exception {
		OBCSConnectMessageBuffer out = new OBCSConnectMessageBuffer(null);
		// A single byte, too few for every multi-byte reader.
		out.write(5);
		OBCSConnectMessageBuffer in = readBack(out);
		assertEquals(0, in.readInt());
		assertEquals(0, in.read3Bytes());
		assertEquals(0, in.readShort());
		assertNull(in.readStringWithShortLength());
		// Still one byte left, so the four failed reads above consumed nothing.
		assertEquals(1, in.available());
		assertNull(in.readStringWithByteLength());
		assertNull(in.readStreamWithLength());
		assertNull(in.readString(1));
		// An empty buffer reads as 0, not -1.
		assertEquals(0, in.read());
	}
}
