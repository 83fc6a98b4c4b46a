package com.wellelia.obcs;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for listening to the socket input stream.
 * It doesn't know anything about the client - it just notifies the
 * OBCSConnect instance of incoming data when it becomes available.
 * 
 */
class OBCSConnectSocketListenThread extends Thread
{
	/** A reference to the client that we are listening for */
	private OBCSConnect obcsConnect;
	/** The input stream that we are listening to */
	private DataInputStream sockInput;
	/** Logging object */
	private Logger logger;
	
	// Reads data from the stream into the buffer.
	private OBCSConnectMessageBuffer receiveBuffer;
	
	private boolean pendingMessageToProcess;
	
	// Objects instantiated as struct equivalents for incoming messages.
	private Msg header;
	private MsgConnectConfirm connectionConfirm;
	private TransactionIndication incomingTransaction;
	
	// Types to identify message types
	private final short MAGIC_CODE = (short) 0xFACC;					// our magical number
	private final int mtConnect_Confirm				= 1;
	private final int mtDisconnect_Request			= 2;
	private final int mtTransaction_Indication		= 3;
	private final int mtTransaction_Refused			= 4;
	private final int mt_Error 						= 5;
	private final int mt_None 						= 6;

	public boolean stopFlag = false;
	
	/**
	 * Class constructor.
	 * 
	 * @param aArsConn The client that we notify when we receive messages
	 * @param inStream The input stream that we listen for messages on
	 */
	public OBCSConnectSocketListenThread(OBCSConnect aArsConn, InputStream inStream)
	{
		super();
		setName("OBCSClientSocket");
		this.obcsConnect = aArsConn;
		this.sockInput = new DataInputStream(inStream);
		this.logger = obcsConnect.getLogger();
		this.receiveBuffer = new OBCSConnectMessageBuffer(sockInput);
		this.stopFlag = false;
		header = new Msg();
		connectionConfirm = new MsgConnectConfirm();
		incomingTransaction = new TransactionIndication();
		// Thread starts as the last step, so every field above is set before run() can read it.
		start();
	}
	
	
	/**
	 * Checks stopFlag only once on entry, then runs the receive loop. Every way out ends with the
	 * final SEVERE "exited" log line.
	 */
	public void run() 
	{
		try
		{
			if (stopFlag)
			{
				logLine(Level.SEVERE, "Socket is NOT Connected. Exiting Socket listen thread " + this.getName());
				return;
			}
			listen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logLine(Level.SEVERE, "Socket listen thread " + this.getName() + " exited with exception.\n" + e.toString());
		}
		logLine(Level.SEVERE, "Socket listen thread " + this.getName() + " exited.");
	}
	
	/**
	 * Reads incoming data into the buffer and processes complete messages
	 * until the thread is stopped or an error occurs.
	 * 
	 * @throws Exception
	 */
	private void listen() throws Exception
	{
		// Each pass pulls new bytes into receiveBuffer, then parses as many whole messages as it
		// can.
		while (! stopFlag)
		{
			try 
			{
				receiveBuffer.recieveDataToBufferStream();
				// Only this assignment depends on the if. The inner while runs on every pass.
				if (receiveBuffer.available() > 0)
					pendingMessageToProcess = true;

					// Connect_Confirm and Transaction_Indication leave the flag true, so parsing
					// goes straight on to the next header.
					while (pendingMessageToProcess && getHeaderFromBufferStream())
					{
						int dataBeingProcessed = processIncomingMessage(getMessageTypeFromStream());
	
						if(dataBeingProcessed == mt_None || dataBeingProcessed == mt_Error)
						{
							// Failed or unknown messages continue only while bytes remain, and not
							// after a transaction indication that waits for the rest of its payload.
							// Disconnect and refusal end the inner loop for this pass.
							pendingMessageToProcess = pendingMessageToProcess && (receiveBuffer.available() > 0);
						}
						else if (dataBeingProcessed == mtDisconnect_Request || dataBeingProcessed == mtTransaction_Refused)
						{
							pendingMessageToProcess = false;
						}
					}

					// The 10 ms pause sets the polling rate between reads.
					Thread.sleep(10);
				}
				catch (Exception ie) {
					// Any exception, including a stream closed by handleDisconnectRequest, reports
					// ERR_SERVER_SHUTTINGDOWN and ends the thread.
					logLine(Level.SEVERE, ie.toString());
					obcsConnect.sendConnectError(OBCSConnect.ERR_SERVER_SHUTTINGDOWN);
					return;
				}
		}
	}
	

	

	
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//-----------------------Process Messages---------------------------------
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	
	private boolean getHeaderFromBufferStream() throws Exception
	{
		if(receiveBuffer.size() > 0)
		{
			// Five bytes is the smallest header: magic code (2), type (1) and length (2). On true
			// the position is just after the magic code. On false with a magic code found, it is
			// back at the magic code's first byte.
			while(receiveBuffer.available() >= 5)
			{
				int resultMgcCode = getMagicCode();

				if(resultMgcCode == 1)
					return true;
				
				if(resultMgcCode == 2)
					return false;
			}
			
		}
		return false;		
	}
	
	/**
	 * Returns 0 when there is no magic code (slides one byte to resync), 1 when the whole packet
	 * is present, and 2 when it is still incomplete.
	 */
	private int getMagicCode() throws Exception
	{
		// Check for magic code.
		// Will return 0 for no magic code.
		// Will return 1 for success.
		// will return 2 for packet not all received.
		
		// Throws an exception if reset is called
		// but no initial mark has been called
		if (receiveBuffer.available() >= 2)
			receiveBuffer.mark(receiveBuffer.getPosition());		

		int readCode = receiveBuffer.readShort();
		if(readCode == MAGIC_CODE)
		{
			if(checkDataExist())
			{
				receiveBuffer.reset();
				// Rewinding past checkDataExist's reads and skipping the 2 magic bytes leaves the
				// type byte next.
				receiveBuffer.skip(2);
				return 1;
			}
			else
			{
				receiveBuffer.reset();
				return 2;
			}				
		}
		else
		{
			receiveBuffer.reset();
			receiveBuffer.skip(1);
			return 0;
		}
	}

	/**
	 * Called just after the magic code. It consumes the type byte and the 2-byte length, and is
	 * true if at least length bytes follow.
	 */
	private boolean checkDataExist() throws Exception
	{
		if (receiveBuffer.available() >= 3)
		{
		   receiveBuffer.skip(1);
		   int length = receiveBuffer.readShort();
		   if(receiveBuffer.available() >= length)
			   return true;
		   else 
			   return false;
		}
		return true;
	}
	
	/**
	 * Wire codes differ from the internal mt values. For example, wire 2 maps to mtConnect_Confirm
	 * (1). Wire 1, unknown bytes and an empty buffer all give mt_Error.
	 */
	private int getMessageTypeFromStream() throws Exception 
	{
		int msgType =0;
		if(receiveBuffer.available() > 0)
		msgType = receiveBuffer.read();
				
		switch(msgType)
		{
			case 1:	
				return mt_Error;
			case 2:
				return mtConnect_Confirm;		
			case 0x09:
				return mtTransaction_Indication;
			case 0x0B:
				return mtDisconnect_Request;
			case 0x10:
				return mtTransaction_Refused;
				default:
					return mt_Error;
		}
	}
	

	/**
	 * Returns the message type on success and mt_None on failure. mt_Error takes the default
	 * branch.
	 */
	private int processIncomingMessage(int aMsgType) throws	Exception
	{
		switch (aMsgType)
		{
		case mtConnect_Confirm:
			if(handleConnectionConfirm())
				return mtConnect_Confirm;
			else
				return mt_None;
		case mtDisconnect_Request:				
			if(handleDisconnectRequest())
				return mtDisconnect_Request;
			else
				return mt_None;					
		case mtTransaction_Indication:
			if(handleTransactionIndication())
				return mtTransaction_Indication;
			else
				return mt_None;
		case mtTransaction_Refused:					
			if(handleTransactionRefused())
				return mtTransaction_Refused;
			else
				return mt_None;

		default:
			return mt_None;
		}
	}
	

	
	private boolean handleConnectionConfirm() throws Exception 
	{
		//msg_type has already been read from stream.
		header.length = receiveBuffer.readShort();
				
		// The payload is exactly 3 bytes: rC (1) and cSId (2).
		if(header.length == 3)
		{
			if (header.length <= receiveBuffer.available())
			{

				connectionConfirm.rC = (byte)receiveBuffer.read();
				connectionConfirm.cSId = receiveBuffer.readShort();
		
				switch(connectionConfirm.rC)
				{
				case 0x00:
					logLine(Level.INFO, "Recieved Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC +
							"\n\t CSID = " + connectionConfirm.cSId);
					obcsConnect.connectionConfirm(connectionConfirm.rC, connectionConfirm.cSId);
					return true;
					
				case 0x01:
					logLine(Level.SEVERE, "ERROR recieving Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC +
							" - " + "Connection already established.");
					obcsConnect.sendConnectError(OBCSConnect.ERR_CONNECTIONALREADYESTABLISHED);
					return false;												

				case 0x02:
					logLine(Level.SEVERE, "ERROR recieving Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC +
							" - " + "Server is shutting down.");
					obcsConnect.sendConnectError(OBCSConnect.ERR_SERVER_SHUTTINGDOWN);
					return false;
					
				// Unlike the other refusals, "starting up" sends no connect error.
				case 0x03:
					logLine(Level.SEVERE, "ERROR recieving Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC +
							" - " + "Server is starting up.");
					return false;
				
				case 0x04:
					logLine(Level.SEVERE, "ERROR recieving Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC + 
							" - " + "Unknown client");
					obcsConnect.sendConnectError(OBCSConnect.ERR_UNKNOWNCLIENT);
					return false;
					
				default:
					logLine(Level.SEVERE, "ERROR recieving Connect_Confirm." +
							"\n\t Request Confirmed = " + connectionConfirm.rC + 
							" - " + "Unknown error code received.");
					obcsConnect.sendConnectError(OBCSConnect.ERR_INVALIDMSG_CONNECTIONCONFIRM);
					return false;
				}
			}
			else
			{
				logLine(Level.SEVERE, "Error recieving Connect_Confirm." +
						"\n\t - Data size mismatch.");
				obcsConnect.sendConnectError(OBCSConnect.ERR_OTHER);
				return false;
			}
		}
		else
		{
			obcsConnect.sendConnectError(OBCSConnect.ERR_OTHER);
			logLine(Level.SEVERE, "Error Recieving Connect_Confirm." +
					"\n\t - Invalid message Size");
			return false;
		}
	}

	/**
	 * Closes both streams. The listen loop then stops parsing this pass.
	 */
	private boolean handleDisconnectRequest() throws Exception
	{
		sockInput.close();
		receiveBuffer.close();
		return true;
	}

	private boolean handleTransactionRefused() throws Exception
	{
		// The body is 15 bytes: cause (1), frameid (2) and six shorts (12). These overwrite the
		// shared incomingTransaction.
		header.length = receiveBuffer.readShort();
		if (header.length <= receiveBuffer.available())
		{
			byte cause = (byte)receiveBuffer.read();
			short frameid = receiveBuffer.readShort();
			incomingTransaction.sourceAppId = receiveBuffer.readShort();
			incomingTransaction.sourceCS = receiveBuffer.readShort();
			incomingTransaction.destAppId = receiveBuffer.readShort();
			incomingTransaction.destCS = receiveBuffer.readShort();
			incomingTransaction._type = receiveBuffer.readShort();
			incomingTransaction.length = receiveBuffer.readShort();

			logLine(Level.INFO,
					"Recieved Transaction_Indication failed." +
					"\n\t Cause = " + getCause(cause) +
					"\n\t frameid = " + frameid);
			return true;
		}
		else
			return false;
	}

	/**
	 * Codes outside 1 to 4 give an empty string.
	 */
	private String getCause(byte cause)
	{
		String strCause = "";
		switch(cause)
		{
			case 0x01:
				strCause = "CS is shutting down";
				break;
			case 0x02:
				strCause = "the ID is not known";
				break;
			case 0x03:
				strCause = "the message expired";
				break;
			case 0x04:
				strCause = "Unknown cause";
				break;
		}
		return strCause;

	}

	private boolean handleTransactionIndication() throws Exception
	{
		// This length covers the 15-byte transaction header: frameid (2), crc (1) and six shorts
		// (12).
		int tmpTransIndicLength = receiveBuffer.readShort();
		//if the indicated length is available
		if (tmpTransIndicLength <= receiveBuffer.available())
		{

			incomingTransaction.frameid = receiveBuffer.readShort();
			incomingTransaction.crc = (byte)receiveBuffer.read();
			incomingTransaction.sourceAppId = receiveBuffer.readShort();
			incomingTransaction.sourceCS = receiveBuffer.readShort();
			incomingTransaction.destAppId = receiveBuffer.readShort();
			incomingTransaction.destCS = receiveBuffer.readShort();
			incomingTransaction._type = receiveBuffer.readShort();
			incomingTransaction.length = receiveBuffer.readShort();

			//if incomingTransaction.length is valid
			if((incomingTransaction.length <= receiveBuffer.available()) && (incomingTransaction.length >=0))
			{
				// incomingTransaction is one reused instance, overwritten by the next message. The
				// buffer is passed positioned at the payload's first byte, and parsing resumes
				// wherever the callee leaves it.
				obcsConnect.connectionMessage(incomingTransaction, receiveBuffer);
				return true;
			}
			else if (incomingTransaction.length > receiveBuffer.available())
			{
				// The payload is only partly here: back to the magic code marked by getMagicCode,
				// to be parsed again once the rest is received.
				receiveBuffer.reset();
				pendingMessageToProcess = false;
			}
		}

		return false;

		}

	//------------------------------------------------------
	//------------------------------------------------------
	//------------------------------------------------------
	
	
	
	// Utility functions -----------------------
	


	/**
	 * Logs a message to the OBC client object's log
	 * 
	 * @param level 
	 * @param message
	 */
	private void logLine(Level level, String message)
	{
		// Only log if we have a logger
		if (logger != null) {
			// Locks the shared logger so lines from several threads don't interleave.
			synchronized (logger) {
				logger.log(level, message);
			}
		}
	}

	/**
	 * Converts a byte to a hex string
	 * 
	 * @param l The byte to be converted
	 * @return XX in String form
	 */
	public static String byteToHexString(byte l)
	{
		// The masks strip sign extension. For example, (byte)0xAB (-85) gives 0xA0>>4 = 10 → "A"
		// and 0xB = 11 → "B", so the result is "AB".
		return (hexNums[(l & 0xf0) >> 4] + hexNums[l & 0xf]);
	}

	/**
	 * Converts a byte array to a hex String
	 * 
	 * @param val The array to be converted
	 * @return String of hex bytes
	 */
	public static String byteArr2HexString(byte[] val)
	{
		if (val == null) {
			return "null";
		}
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < val.length; i++) {
			strBuffer.append(byteToHexString(val[i]));
		}
		return strBuffer.toString();
	}

	// Strings for byteToHexString()
	private static String hexNums[]  = { "0", "1", "2", "3", "4", "5", "6", "7",
		"8", "9", "A", "B", "C", "D", "E", "F" };
	private static byte hexValues[] = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
		0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
}
