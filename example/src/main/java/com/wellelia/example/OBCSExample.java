/*
 * Runs one OBCS client that both answers and sends requests. main builds an OBCSClientImpl with
 * this class as its assist, which is the message factory and the request/ack pairing, and gives it
 * a receive queue ordered by priority. A daemon responder thread takes each queued request and
 * sends back its answer, while the main thread turns typed commands into requests whose outcome
 * returns through ackReceived or reqTimedOut. The client is initialized and started before either
 * thread sends, and disConnect runs once input ends or "quit" is typed.
 */
package com.wellelia.example;

import com.wellelia.obcs.client.OBCSAckListner;
import com.wellelia.obcs.client.OBCSClientAssistInterface;
import com.wellelia.obcs.client.OBCSClientImpl;
import com.wellelia.obcs.messages.OBCSConfirmStateMessage;
import com.wellelia.obcs.messages.OBCSMessage;
import com.wellelia.obcs.messages.OBCSResourceIndicationMessage;
import com.wellelia.obcs.messages.OBCSResourceStatusMessage;
import com.wellelia.obcs.messages.OBCSSetStateMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An application of the library: it answers the Set State and Resource Status requests that reach
 * its receive queue, and sends its own from the commands typed on standard input.
 * Usage: OBCSExample HOST PORT APP_ID CS_ID
 */
public class OBCSExample implements OBCSClientAssistInterface, OBCSAckListner
{
	/**
	 * Expiry passed with every send, both for answers and for typed requests.
	 */
	private static final int EXPIRY_TIME = 30;
	/**
	 * Bytes in a mebibyte; resource figures are sent as whole mebibytes, truncated by integer
	 * division.
	 */
	private static final long MB = 1024 * 1024;
	private static final String COMMANDS = "Commands: state APP CS N | resources APP CS | quit";

	public boolean isReqestNAcknowledement(OBCSMessage reqMessage, OBCSMessage ackMessage)
	{
		// A request and an ack match only as Set State with Confirm State, or Resource Status with
		// Resource Indication; && binds tighter than ||, so each pair is tested as a unit.
		return reqMessage.getMessageID() == OBCSSetStateMessage.ID && ackMessage.getMessageID() == OBCSConfirmStateMessage.ID
				|| reqMessage.getMessageID() == OBCSResourceStatusMessage.ID && ackMessage.getMessageID() == OBCSResourceIndicationMessage.ID;
	}

	public OBCSMessage createOBCSMessage(short messageID)
	{
		// Gives an empty message of the received id for the client to fill from the bytes; any
		// other id gives null.
		switch (messageID)
		{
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

	public boolean isRequestMessage(int messageID)
	{
		// Only Set State and Resource Status count as requests; Confirm State and Resource
		// Indication are their acks.
		return messageID == OBCSSetStateMessage.ID || messageID == OBCSResourceStatusMessage.ID;
	}

	public void connectionError()
	{
		System.out.println("Connection error; the client tries again every connect interval.");
	}

	public void ackReceived(OBCSMessage obcsReq, OBCSMessage obcsAck)
	{
		System.out.println(obcsAck.getMessageText());
	}

	public void reqTimedOut(OBCSMessage obcsReq)
	{
		System.out.println(obcsReq.getName() + " to app " + obcsReq.getDestinationAppID() + " timed out.");
	}

	/** The answer to a request from the receive queue, addressed by the caller. */
	private static OBCSMessage answer(OBCSMessage request, short appId, short csId)
	{
		// Any request that is not a Set State is answered with a Resource Indication.
		if (request.getMessageID() == OBCSSetStateMessage.ID)
		{
			OBCSConfirmStateMessage confirm = new OBCSConfirmStateMessage();
			confirm.systemID = csId;
			confirm.appID = appId;
			// The Confirm echoes the requested state back, carrying this application's own ids.
			confirm.state = ((OBCSSetStateMessage) request).state;
			return confirm;
		}
		OBCSResourceIndicationMessage indication = new OBCSResourceIndicationMessage();
		Runtime runtime = Runtime.getRuntime();
		// Heap in use is total minus free, and available is measured against the maximum heap:
		// total 256 MB, free 64 MB and max 1024 MB give used 192 and available 832.
		long ramUsed = runtime.totalMemory() - runtime.freeMemory();
		File disk = new File(System.getProperty("user.dir"));
		indication.msgResourceStruct.ramUsed = (int) (ramUsed / MB);
		indication.msgResourceStruct.ramAvailable = (int) ((runtime.maxMemory() - ramUsed) / MB);
		// Disk figures are for the volume holding the working directory; available uses usable
		// space, which can be less than free space.
		indication.msgResourceStruct.hdUSed = (int) ((disk.getTotalSpace() - disk.getFreeSpace()) / MB);
		indication.msgResourceStruct.hdAvailable = (int) (disk.getUsableSpace() / MB);
		return indication;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 4)
		{
			System.err.println("Usage: OBCSExample HOST PORT APP_ID CS_ID");
			System.exit(2);
		}
		// Both ids must fit a signed short; a bad value throws NumberFormatException out of main.
		final short appId = Short.parseShort(args[2]);
		final short csId = Short.parseShort(args[3]);
		OBCSExample example = new OBCSExample();
		// Queued messages leave lowest message id first, not in arrival order; 11 is only the
		// initial capacity.
		final PriorityBlockingQueue<OBCSMessage> receiveQueue =
				new PriorityBlockingQueue<OBCSMessage>(11, Comparator.comparingInt(OBCSMessage::getMessageID));
		Logger logger = Logger.getLogger("OBCSExample");
		logger.setLevel(Level.WARNING);
		final OBCSClientImpl client = new OBCSClientImpl(example, receiveQueue, logger);
		// After host and port come the ack timeout (2), the resend count (2) and the connect
		// interval (10).
		client.initialize(appId, csId, args[0], Integer.parseInt(args[1]), 2, 2, 10);
		client.start();

		Thread responder = new Thread(() -> {
			try
			{
				while (true)
				{
					OBCSMessage request = receiveQueue.take();
					System.out.println("Answering a " + request.getName() + " from app " + request.getSourceAppID());
					// The answer goes to the request's source app and CS with no ack listener,
					// since an answer is itself an ack and nothing waits on it.
					client.sendMessage(answer(request, appId, csId), request.getSourceAppID(), request.getSourceCSID(), null, EXPIRY_TIME);
				}
			}
			catch (InterruptedException e)
			{
			}
		}, "OBCSExample-responder");
		// Daemon, so this thread, blocked in take, does not keep the JVM alive after main returns.
		responder.setDaemon(true);
		responder.start();

		System.out.println(COMMANDS);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Stops at end of input or at a line that reads "quit" once trimmed.
		while ((line = input.readLine()) != null && !line.trim().equals("quit"))
		{
			// An empty line gives words[0] as "", which matches no command and prints the command
			// list.
			String[] words = line.trim().split("\\s+");
			try
			{
				if (words[0].equals("state") && words.length == 4)
				{
					OBCSSetStateMessage setState = new OBCSSetStateMessage(OBCSSetStateMessage.ID, OBCSSetStateMessage.NAME);
					// The state must fit a byte, -128 to 127; "state 7 1 300" fails parsing and
					// prints the command list.
					setState.state = Byte.parseByte(words[3]);
					// This object is the ack listener, so the outcome is printed by ackReceived or
					// reqTimedOut.
					client.sendMessage(setState, Short.parseShort(words[1]), Short.parseShort(words[2]), example, EXPIRY_TIME);
				}
				else if (words[0].equals("resources") && words.length == 3)
				{
					client.sendMessage(new OBCSResourceStatusMessage(), Short.parseShort(words[1]), Short.parseShort(words[2]), example, EXPIRY_TIME);
				}
				else
				{
					System.out.println(COMMANDS);
				}
			}
			catch (NumberFormatException e)
			{
				System.out.println(COMMANDS);
			}
		}
		client.disConnect();
	}
}
