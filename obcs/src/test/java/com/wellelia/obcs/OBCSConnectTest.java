/*
 * Exercises OBCSConnect against a ServerSocket that the test owns, reading the exact bytes the
 * connect writes and writing exact server frames back. The anonymous listener turns each callback
 * into a string on a blocking queue, and nextEvent waits up to five seconds for the next one, so a
 * missing callback shows up as null. connectClient must run before read or write, because it opens
 * the peer socket and consumes the seven-byte Connect_Request.
 */
package com.wellelia.obcs;

import com.wellelia.obcs.messages.OBCSSetStateMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** OBCSConnect against a ServerSocket in the test that plays the server's end and writes the exact bytes. */
public class OBCSConnectTest {
	/** A Set State (state 2) from app 3, CS 4 to app 0x0102, CS 5, frame id 7. */
	private static final byte[] DATA_FRAME = bytes(0xFA, 0xCC, 9, 0, 16, 0, 7, 0, 0, 3, 0, 4, 1, 2, 0, 5, 0x01, 0x2D, 0, 1, 2);

	/**
	 * Filled on whichever thread runs the listener callbacks and drained by the test thread.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final OBCSConnectEventListener listener = new OBCSConnectEventListener() {
		public void connectionConfirm(byte rC, int cSId) {
			events.add("confirm " + cSId);
		}

		// Every data frame is decoded as a Set State, so only such frames are sent to the connect
		// here.
		public void connectionMessage(short sourceApp, short sourceData, short msgType, OBCSConnectMessageBuffer data) {
			try {
				OBCSSetStateMessage message = new OBCSSetStateMessage();
				message.processNewMessage(data);
				events.add("message " + sourceApp + " " + sourceData + " " + msgType + " state " + message.state);
			} catch (Exception e) {
				events.add(e.toString());
			}
		}

		public void connectionError(int errorCode) {
			events.add("error " + errorCode);
		}
	};
	private ServerSocket server;
	private OBCSConnect connect;
	private Socket peer;
	private DataInputStream fromClient;

	@Before
	public void listen() throws Exception {
		// Port 0 lets the system pick a free port; it is bound to loopback only, with a backlog of
		// 5.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void close() throws Exception {
		// Null when a test fails before creating a connect; only the most recent connect is
		// disconnected.
		if (connect != null) {
			connect.disConnect();
		}
		server.close();
	}

	/**
	 * Takes ints so that values like 0xFA need no casts; each value keeps only its low 8 bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** Connects a new OBCSConnect as app 0x0102, accepts it and reads its Connect_Request. */
	private byte[] connectClient() throws Exception {
		connect = new OBCSConnect(null, listener);
		connect.host = "127.0.0.1";
		connect.port = server.getLocalPort();
		connect.sourceAppId = 0x0102;
		// connect can return before accept, because the connection waits in the backlog.
		assertTrue(connect.connect());
		peer = server.accept();
		// A missing byte fails the read after five seconds instead of hanging the test.
		peer.setSoTimeout(5000);
		fromClient = new DataInputStream(peer.getInputStream());
		return read(7);
	}

	private byte[] read(int count) throws Exception {
		byte[] bytes = new byte[count];
		fromClient.readFully(bytes);
		return bytes;
	}

	private void write(byte[]... parts) throws Exception {
		for (byte[] part : parts) {
			peer.getOutputStream().write(part);
		}
		peer.getOutputStream().flush();
	}

	private String nextEvent() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	private static int frameId(byte[] frame) {
		// The frame id is big-endian at offsets 5 and 6; bytes 00 07 give 7.
		return (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
	}

	@Test
	public void connectSendsConnectRequestAndConfirmConnects() throws Exception {
		// Magic FA CC, type 1, body length 2, then app id 0x0102 as 01 02.
		assertArrayEquals(bytes(0xFA, 0xCC, 1, 0, 2, 1, 2), connectClient());
		// An open socket alone is not enough; the connect counts as connected only after a
		// Connect_Confirm.
		assertFalse(connect.isOBCSConnected());
		// A three-byte Confirm body: return code 0, then CS id 00 2A, which is reported as 42.
		write(bytes(0xFA, 0xCC, 2, 0, 3, 0, 0, 42));
		assertEquals("confirm 42", nextEvent());
		assertTrue(connect.isOBCSConnected());
	}

	@Test
	public void connectConfirmRefusalsRaiseTheirErrors() throws Exception {
		// Each pair holds a return code and the error code the listener must receive for it.
		int[][] rcAndError = { { 1, 6 }, { 2, 7 }, { 4, 5 }, { 9, 4 } };
		for (int[] refusal : rcAndError) {
			connectClient();
			write(bytes(0xFA, 0xCC, 2, 0, 3, refusal[0], 0, 1));
			assertEquals("rc " + refusal[0], "error " + refusal[1], nextEvent());
			assertFalse(connect.isOBCSConnected());
		}
		connectClient();
		// A two-byte body, one byte short of a full Confirm, must give error 999.
		write(bytes(0xFA, 0xCC, 2, 0, 2, 0, 1));
		assertEquals("error 999", nextEvent());

		// rc 3, the server starting up: no error, still unconnected, and the frame after it is read.
		connectClient();
		write(bytes(0xFA, 0xCC, 2, 0, 3, 3, 0, 1), DATA_FRAME);
		assertEquals("message 3 4 301 state 2", nextEvent());
		assertFalse(connect.isOBCSConnected());
	}

	@Test
	public void connectWhereNothingListensFails() throws Exception {
		server.close();
		connect = new OBCSConnect(null, listener);
		connect.host = "127.0.0.1";
		connect.port = server.getLocalPort();
		assertFalse(connect.connect());
		assertEquals("error 2", nextEvent());
	}

	@Test
	public void sendMessageWritesTheFrameWithCrcAndConsecutiveFrameIds() throws Exception {
		connectClient();
		OBCSSetStateMessage message = new OBCSSetStateMessage();
		message.state = 2;
		// The four ids appear in order just after the crc, as 01 02, 00 03, 00 04 and 00 05.
		message.assignTransactionHeader(0x0102, 3, 4, 5);
		connect.sendMessage(message);
		byte[] frame = read(21);
		assertArrayEquals(bytes(0xFA, 0xCC, 9, 0, 16), Arrays.copyOf(frame, 5));
		assertArrayEquals(bytes(1, 2, 0, 3, 0, 4, 0, 5, 0x01, 0x2D, 0, 1, 2), Arrays.copyOfRange(frame, 8, 21));
		// The crc at offset 7 is the XOR of every byte after it; for this body it works out to
		// 0x2E.
		byte crc = 0;
		for (int i = 8; i < frame.length; i++) {
			crc ^= frame[i];
		}
		assertEquals(crc, frame[7]);

		connect.sendMessage(message);
		// Sending the same message again must use the next frame id.
		assertEquals(frameId(frame) + 1, frameId(read(21)));
	}

	@Test
	public void splitDataFrameBehindNoiseReachesTheListener() throws Exception {
		connectClient();
		// The noise 01 FA 00 and a lone FA come before the frame, which is cut after ten bytes;
		// the pause makes the rest arrive as a separate read.
		write(bytes(1, 0xFA, 0), bytes(0xFA), Arrays.copyOf(DATA_FRAME, 10));
		Thread.sleep(100);
		write(Arrays.copyOfRange(DATA_FRAME, 10, DATA_FRAME.length));
		assertEquals("message 3 4 301 state 2", nextEvent());

		// A frame length that counts only the 15-byte transaction header, with the payload late.
		byte[] headerLength = DATA_FRAME.clone();
		// Length 15 instead of 16, so the last payload byte lies outside the counted body and is
		// sent after a pause.
		headerLength[4] = 15;
		write(Arrays.copyOf(headerLength, 20));
		Thread.sleep(100);
		write(Arrays.copyOfRange(headerLength, 20, 21));
		assertEquals("message 3 4 301 state 2", nextEvent());
	}

	@Test
	public void refusedFrameIsOnlyLoggedAndDisconnectRequestRaisesError7() throws Exception {
		connectClient();
		// A type 0x10 frame with a 15-byte body raises no event; the next event comes from the
		// data frame behind it.
		write(bytes(0xFA, 0xCC, 0x10, 0, 15, 2, 0, 7, 0, 3, 0, 4, 1, 2, 0, 5, 0x01, 0x2D, 0, 1), DATA_FRAME);
		assertEquals("message 3 4 301 state 2", nextEvent());
		// Type 0x0B with an empty body.
		write(bytes(0xFA, 0xCC, 0x0B, 0, 0));
		assertEquals("error 7", nextEvent());
	}
}
