/*
 * Runs OBCSClientImpl as an application would, against OBCSServerStub on a port the system picks.
 * Each test connects clients under distinct app ids so the server routes frames between them. Each
 * Client pairs an impl with its own Assist and receive queue. Requests that reach a client are
 * answered by hand through confirm, and an Acks records whether each request sent with it was
 * acked or timed out. The @After method disconnects every client made through client and then
 * stops the server.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.OBCSConnectMessageBuffer;
import com.wellelia.obcs.messages.OBCSConfirmStateMessage;
import com.wellelia.obcs.messages.OBCSMessage;
import com.wellelia.obcs.messages.OBCSResourceIndicationMessage;
import com.wellelia.obcs.messages.OBCSResourceStatusMessage;
import com.wellelia.obcs.messages.OBCSSetStateMessage;
import com.wellelia.stubs.OBCSServerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.Assert.*;

/** OBCSClientImpl run as an application runs it, against the stand-in server. */
public class OBCSClientImplTest {
	/**
	 * CS id used by every client unless a test passes its own.
	 */
	private static final short CS = 1;
	/**
	 * Counted in seconds, as the timing assertions multiply it by 1000.
	 */
	private static final int ACK_TIMEOUT = 1;
	/**
	 * Resends after the first send, so a request that is never acked goes out four times.
	 */
	private static final int RESEND_COUNT = 3;
	/** Longer than ACK_TIMEOUT, so an unanswered loop-back times out before the next one is queued. */
	private static final int CONNECT_INTERVAL = 2;

	/** The application's part: 301 and 501 are requests, acked by 303 and 502. */
	private static class Assist implements OBCSClientAssistInterface {
		/**
		 * Released on each connectionError call; tests wait on it with tryAcquire.
		 */
		final Semaphore connectionErrors = new Semaphore(0);

		public boolean isReqestNAcknowledement(OBCSMessage reqMessage, OBCSMessage ackMessage) {
			return reqMessage.getMessageID() == OBCSSetStateMessage.ID && ackMessage.getMessageID() == OBCSConfirmStateMessage.ID
					|| reqMessage.getMessageID() == OBCSResourceStatusMessage.ID && ackMessage.getMessageID() == OBCSResourceIndicationMessage.ID;
		}

		public OBCSMessage createOBCSMessage(short messageID) {
			switch (messageID) {
			case OBCSSetStateMessage.ID:
				return new OBCSSetStateMessage(OBCSSetStateMessage.ID, OBCSSetStateMessage.NAME);
			case OBCSConfirmStateMessage.ID:
				return new OBCSConfirmStateMessage();
			case OBCSResourceStatusMessage.ID:
				return new OBCSResourceStatusMessage();
			case OBCSResourceIndicationMessage.ID:
				return new OBCSResourceIndicationMessage();
			default:
				return null;
			}
		}

		public boolean isRequestMessage(int messageID) {
			return messageID == OBCSSetStateMessage.ID || messageID == OBCSResourceStatusMessage.ID;
		}

		public void connectionError() {
			connectionErrors.release();
		}
	}

	private static class Client {
		final Assist assist = new Assist();
		/**
		 * Ordered by message id, like the application's receive queue.
		 */
		final PriorityBlockingQueue<OBCSMessage> received =
				new PriorityBlockingQueue<OBCSMessage>(11, Comparator.comparingInt(OBCSMessage::getMessageID));
		final OBCSClientImpl impl;

		Client(short appId, short cs, int port) {
			// An anonymous logger set to OFF keeps the library's log output out of the test run.
			Logger logger = Logger.getAnonymousLogger();
			logger.setLevel(Level.OFF);
			impl = new OBCSClientImpl(assist, received, logger);
			// Connects to the loopback server; connectedClient then polls until isConnected turns
			// true.
			impl.initialize(appId, cs, "127.0.0.1", port, ACK_TIMEOUT, RESEND_COUNT, CONNECT_INTERVAL);
			impl.start();
		}

		OBCSSetStateMessage nextRequest(long millis) throws InterruptedException {
			// Returns null after the wait; the cast holds because these tests send clients only
			// Set State requests.
			return (OBCSSetStateMessage) received.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	/** Records the outcome of each request sent with it. */
	private static class Acks implements OBCSAckListner {
		final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

		public void ackReceived(OBCSMessage obcsReq, OBCSMessage obcsAck) {
			// The cast holds because every ack in these tests is a Confirm State.
			outcomes.add("ack " + obcsAck.getMessageID() + " state " + ((OBCSConfirmStateMessage) obcsAck).state);
		}

		public void reqTimedOut(OBCSMessage obcsReq) {
			outcomes.add("timed out");
		}

		String next(long seconds) throws InterruptedException {
			return outcomes.poll(seconds, TimeUnit.SECONDS);
		}
	}

	private final List<Client> clients = new ArrayList<Client>();
	private OBCSServerStub server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a port, which getPort then reports.
		server = new OBCSServerStub(0);
		server.start();
	}

	@After
	public void stop() {
		for (Client client : clients) {
			client.impl.disConnect();
		}
		server.stop();
	}

	private Client client(int appId, int port) {
		return client(appId, CS, port);
	}

	private Client client(int appId, short cs, int port) {
		Client client = new Client((short) appId, cs, port);
		clients.add(client);
		return client;
	}

	private Client connectedClient(int appId) throws InterruptedException {
		return connectedClient(appId, CS);
	}

	private Client connectedClient(int appId, short cs) throws InterruptedException {
		Client client = client(appId, cs, server.getPort());
		waitUntilConnectedIs(client, true);
		return client;
	}

	/** The listen thread tells the assist of a connection error before it clears the connected flag. */
	private static void waitUntilConnectedIs(Client client, boolean connected) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about five seconds, before the assertion reports the final
		// state.
		for (int i = 0; i < 100 && client.impl.isConnected() != connected; i++) {
			Thread.sleep(50);
		}
		assertEquals(connected, client.impl.isConnected());
	}

	private static OBCSSetStateMessage setState(int state) {
		OBCSSetStateMessage message = new OBCSSetStateMessage(OBCSSetStateMessage.ID, OBCSSetStateMessage.NAME);
		message.state = (byte) state;
		return message;
	}

	private static void confirm(Client from, OBCSSetStateMessage request) {
		OBCSConfirmStateMessage confirm = new OBCSConfirmStateMessage();
		confirm.state = request.state;
		// No ack listener, since a Confirm is an ack and nothing waits on it; it goes back to the
		// source app and CS that the request carried.
		from.impl.sendMessage(confirm, request.getSourceAppID(), request.getSourceCSID(), null, 30);
	}

	@Test
	public void requestReachesItsDestinationAndItsAckTheSender() throws Exception {
		Client a = connectedClient(11);
		Client b = connectedClient(12);
		Acks acks = new Acks();
		a.impl.sendMessage(setState(2), (short) 12, CS, acks, 30);

		OBCSSetStateMessage request = b.nextRequest(5000);
		assertEquals(11, request.getSourceAppID());
		assertEquals(CS, request.getSourceCSID());
		assertEquals(2, request.state);
		confirm(b, request);
		assertEquals("ack 303 state 2", acks.next(5));
	}

	@Test
	public void secondRequestToADestinationWaitsForTheFirstAck() throws Exception {
		Client a = connectedClient(21);
		Client b = connectedClient(22);
		Acks acks = new Acks();
		a.impl.sendMessage(setState(1), (short) 22, CS, acks, 30);
		a.impl.sendMessage(setState(2), (short) 22, CS, acks, 30);

		OBCSSetStateMessage first = b.nextRequest(5000);
		assertEquals(1, first.state);
		// While the first request is unacked, nothing more reaches b within half a second.
		assertNull(b.nextRequest(500));
		confirm(b, first);
		assertEquals("ack 303 state 1", acks.next(5));
		// Acking the first request releases the second.
		assertEquals(2, b.nextRequest(5000).state);
	}

	/**
	 * The destinations' ids join to the same digits, since 12 with 3 and 1 with 23 both give 123,
	 * and each destination must still get its request without waiting on the other.
	 */
	@Test
	public void destinationsWhoseIdsJoinToTheSameDigitsKeepTheirOwnQueues() throws Exception {
		Client a = connectedClient(81);
		Client b = connectedClient(12, (short) 3);
		Client c = connectedClient(1, (short) 23);
		Acks toB = new Acks();
		Acks toC = new Acks();
		a.impl.sendMessage(setState(1), (short) 12, (short) 3, toB, 30);
		a.impl.sendMessage(setState(2), (short) 1, (short) 23, toC, 30);

		OBCSSetStateMessage forB = b.nextRequest(5000);
		OBCSSetStateMessage forC = c.nextRequest(5000);
		// The request to app 1 did not wait for the one to app 12 to time out.
		assertNull(toB.outcomes.peek());
		confirm(c, forC);
		assertEquals("ack 303 state 2", toC.next(5));
		confirm(b, forB);
		assertEquals("ack 303 state 1", toB.next(5));
	}

	@Test
	public void refusedRequestIsResentThenTimesOutOnceOrExpiresSooner() throws Exception {
		Client a = connectedClient(31);
		Acks acks = new Acks();
		long start = System.currentTimeMillis();
		// App 99 never connects, so the server refuses every send and no ack comes.
		a.impl.sendMessage(setState(3), (short) 99, CS, acks, 60);
		assertEquals("timed out", acks.next(10));
		// One send and RESEND_COUNT resends, each waiting ACK_TIMEOUT.
		assertTrue(System.currentTimeMillis() - start >= (RESEND_COUNT + 1) * ACK_TIMEOUT * 1000 - 200);
		// The timeout is reported once, not once per resend.
		assertNull(acks.next(2));

		start = System.currentTimeMillis();
		// Expiry 1 must end the request before the 3000 ms the resends would take.
		a.impl.sendMessage(setState(3), (short) 99, CS, acks, 1);
		assertEquals("timed out", acks.next(10));
		assertTrue(System.currentTimeMillis() - start < RESEND_COUNT * ACK_TIMEOUT * 1000);
	}

	@Test
	public void messageTypeTheAssistCannotCreateIsDropped() throws Exception {
		Client a = connectedClient(41);
		Client b = connectedClient(42);
		// Id 999 is not one the Assist creates; its body is a four-byte int.
		OBCSMessage unknown = new OBCSMessage(999, "Unknown") {
			public short loadStreamData(OBCSConnectMessageBuffer dataBuffer) throws Exception {
				dataBuffer.writeInt(123456);
				return (short) messageID;
			}

			public void processNewMessage(OBCSConnectMessageBuffer dataBuffer) {
			}
		};
		a.impl.sendMessage(unknown, (short) 42, CS, null, 30);
		// Sent to the same app after the unknown message, so its arrival shows that the link still
		// carries frames.
		a.impl.sendMessage(setState(4), (short) 42, CS, new Acks(), 30);
		assertEquals(4, b.nextRequest(5000).state);
		// The unknown message never reached b's queue.
		assertTrue(b.received.isEmpty());
	}

	@Test
	public void connectionErrorsReachTheAssistAndTheClientReconnects() throws Exception {
		// Binding and then closing yields a port with nothing listening on it.
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		Client alone = client(51, unused.getLocalPort());
		assertTrue(alone.assist.connectionErrors.tryAcquire(5, TimeUnit.SECONDS));
		assertFalse(alone.impl.isConnected());

		Client a = connectedClient(52);
		// Uses the same app id as a, which the server refuses with a Connect_Confirm of code 1
		// before closing the socket.
		Client twin = client(52, server.getPort());
		assertTrue(twin.assist.connectionErrors.tryAcquire(5, TimeUnit.SECONDS));
		assertFalse(twin.impl.isConnected());
		twin.impl.disConnect();

		int port = server.getPort();
		// stop sends a Disconnect_Request to every client and closes its socket.
		server.stop();
		assertTrue(a.assist.connectionErrors.tryAcquire(5, TimeUnit.SECONDS));
		// The error is reported before the connected flag clears, so the state is polled.
		waitUntilConnectedIs(a, false);
		// A new server on the same port, which a must reach again on its own within the
		// five-second poll.
		server = new OBCSServerStub(port);
		server.start();
		waitUntilConnectedIs(a, true);
	}

	@Test
	public void disConnectTakesTheLinkDownAndEndsTheResendThread() throws Exception {
		Client a = connectedClient(61);
		a.impl.disConnect();
		assertFalse(a.impl.isConnected());
		// No thread named after app 61 may still be alive.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("OBCSClientFrmk-61") && thread.isAlive());
		}
		// The server has forgotten the link, so the same app id connects again.
		connectedClient(61);
	}

	@Test
	public void unansweredLoopBackHeartbeatMakesTheClientReconnect() throws Exception {
		// This server accepts and confirms but never forwards anything, so the client's loop-back
		// goes unanswered.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Each accept fails after five seconds instead of hanging the test.
			silent.setSoTimeout(5000);
			client(71, silent.getLocalPort());
			Socket first = silent.accept();
			DataInputStream in = new DataInputStream(first.getInputStream());
			byte[] connectRequest = new byte[7];
			in.readFully(connectRequest);
			// A Connect_Confirm with return code 0 and CS id 1.
			first.getOutputStream().write(new byte[] { (byte) 0xFA, (byte) 0xCC, 2, 0, 3, 0, 0, 1 });

			// The 302 loop-back, addressed to the client itself, which this server leaves unanswered.
			byte[] heartbeat = new byte[20];
			// Twenty bytes: a data frame whose body is only the 15-byte transaction header, with
			// no payload.
			in.readFully(heartbeat);
			assertEquals(9, heartbeat[2]);
			// Offsets 9 and 13 hold the low bytes of the source and destination app ids; 71 fits
			// in one byte.
			assertEquals(71, heartbeat[9]);
			assertEquals(71, heartbeat[13]);
			// The message id is big-endian at offsets 16 and 17.
			assertEquals(302, (heartbeat[16] & 0xFF) << 8 | heartbeat[17] & 0xFF);

			// A second accept means the client dropped the link and sent a new Connect_Request.
			Socket second = silent.accept();
			new DataInputStream(second.getInputStream()).readFully(connectRequest);
			assertEquals(1, connectRequest[2]);
		}
	}
}
