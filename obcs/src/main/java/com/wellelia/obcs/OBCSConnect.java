/*
 * Manages one client socket session for exchanging framed messages with a server. connect opens
 * the socket, writes a type 1 header followed by sourceAppId, and creates a listener thread over
 * the input stream; that thread reports back through connectionConfirm, connectionMessage and
 * sendConnectError. The connected flag turns true only in connectionConfirm, so it tracks server
 * confirmation rather than the socket. For outgoing data, sendMessage copies routing IDs from the
 * message and makes it the messageHandler. sendStreamData then lets the handler fill a buffer, and
 * sendHeaderData writes a type 9 header and a 15-byte transaction indication with an XOR checksum
 * before the payload. Sending needs a prior successful connect, because sockOutput is created only
 * there.
 */
package com.wellelia.obcs;

import com.wellelia.obcs.messages.OBCSMessage;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

//--------------------------------------------------------------------------------------------------------------------
//------------------------------------------CLASS OBCSConnect-----------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
public class OBCSConnect {
	/**
	 * Set true only by connectionConfirm and cleared by disconnects and send failures; a true
	 * result from connect alone does not set it.
	 */
	private boolean connected = false;
	private Socket socket;
	public String host;
	public int port;
	public short destAppId;
	public short destCS;
	public short sourceCS;
	public short sourceAppId;
	public short incomingDestAppId;
	public short incomingDestCS;
	public short incomingSourceCS;
	public short incomingSourceAppId;
	public Logger logger;
	/**
	 * Supplies the outgoing payload and its type to sendStreamData; sendMessage replaces it on
	 * every call, and while it is null sendStreamData writes nothing.
	 */
	public OBCSConnectMessagesListener messageHandler = null;
	
	private OBCSConnectEventListener eventHandler;
	private OBCSConnectSocketListenThread listenerThread;
	private DataOutputStream sockOutput;
	/**
	 * A single instance reused for every outgoing frame, so the frame counter carries over from
	 * one send to the next and the other fields are overwritten per send.
	 */
	private TransactionIndication transIndication;

	/**
	 * Codes passed to the event handler's connectionError through sendConnectError.
	 */
	public static final int ERR_DISCONNECTED = 1;
	public static final int ERR_SOCKETCONNECT = 2;
	public static final int ERR_TRANSACTIONREFUSED = 3; 
	public static final int ERR_INVALIDMSG_CONNECTIONCONFIRM = 4; 
	public static final int ERR_UNKNOWNCLIENT = 5;
	public static final int ERR_CONNECTIONALREADYESTABLISHED = 6;
	public static final int ERR_SERVER_SHUTTINGDOWN = 7;
	public static final int ERR_OTHER = 999;

	/**
	 * Written as the first two header bytes of every frame this class sends.
	 */
	private final short MAGIC_CODE=-1332;		//0xFACC;
	
	//-----------------------------------------------------------------------------------------
	//----------------------------------constructor--------------------------------------------
	//-----------------------------------------------------------------------------------------
	public OBCSConnect(Logger _logger, OBCSConnectEventListener _handler) {
		logger = _logger;
		eventHandler = _handler;
		transIndication = new TransactionIndication();
		// sendHeaderData increments before writing, so the first data frame goes out with frame ID
		// 2.
		transIndication.frameid = 1;	//Initialize frame ID = 1.
	}

	//-----------------------------------------------------------------------------------------
	//-------------------------------------connect---------------------------------------------
	//-----------------------------------------------------------------------------------------
	public boolean connect() throws Exception{
		//If already connected return.
		try{
			if (connected){
				logLine(Level.WARNING, "------Already connected-----");
				return true;
			}
			//Close any existing socket listeners
			if(!connected && listenerThread !=null){
				finishSocketListenThread();
			}

			//if not connected, connect to a socket
			socket = new Socket(host, port);

			//Send a connect message
			Msg connectMsg = new Msg();
			connectMsg.magic = MAGIC_CODE;
			connectMsg._type = 1;	//connect request
			// Length counts only the bytes after the five-byte header, here the two-byte
			// sourceAppId written next, so sourceAppId must be set before calling connect.
			connectMsg.length = 2;
	
			
			// The only place sockOutput is created; sendHeaderData, sendStreamData and disConnect
			// all depend on it.
			sockOutput = new DataOutputStream(socket.getOutputStream());
			sockOutput.write(connectMsg.getHeaderByteArray());
			sockOutput.writeShort(sourceAppId);
			logLine(Level.WARNING, "Created socket. Connect_Request sent.");
			//Start another thread which will wait on incoming data from the socket
			listenerThread = new OBCSConnectSocketListenThread(this, socket.getInputStream());
			logLine(Level.WARNING,"Socket Listening thread "+listenerThread.getName()+" started." );
			// Returns as soon as the request is written; confirmation arrives later on the
			// listener thread.
			return true;
		}catch(Exception eX){
			// Any failure here, such as an unreachable host or a failed write, is reported as a
			// socket error; sendConnectError also flags the listener to stop, closes the socket
			// and drops the socket and listener references.
			sendConnectError(ERR_SOCKETCONNECT);	//Socket Error. so disconnect from server.
			connected = false;
			logLine(Level.WARNING, eX.toString());
			return false;
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------------disConnect----------------------------------------
	//-----------------------------------------------------------------------------------------
	public boolean disConnect() throws Exception {
		//finish the sockt listen thread.
		try{
			// The listener is stopped first, then the output stream and the socket are closed. If
			// sockOutput or socket is null, the resulting exception is reported as
			// ERR_DISCONNECTED and false is returned.
			finishSocketListenThread();
			sockOutput.close();
			if(socket.isConnected()){
				socket.close();
			}

			if (connected){
				connected = false;
				logLine(Level.WARNING, "--DISCONNECT SUCESSS--\n");
			}
		}catch(Exception eX){
			sendConnectError(ERR_DISCONNECTED); 	//Disconnected from the server.
			return false;
		}
		// When this line is reached, connected has just been cleared or was already false, so this
		// path returns true.
		return !connected;
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------------getConnected()------------------------------------
	public boolean getConnected() {
		if(!connected){
			try{
				// A live listener means a request is still outstanding, so the method returns
				// false instead of opening a second socket. With no listener, or a finished one,
				// it reconnects.
				if(listenerThread == null || !listenerThread.isAlive()){
					// connect() is true once the Connect_Request is sent. Use isOBCSConnected() to
					// see whether the server confirmed.
					return connect();
				}else{
					return false;
				}
			}catch(Exception e){
				logLine(Level.WARNING,e.getMessage());
				return false;
			}
		}else{
			return true;
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------IsOBCSConnected()-------------------------------------
	public boolean isOBCSConnected(){
		return connected;
	}
	
	//-----------------------------------------------------------------------------------------
	//--------------------------------------sendHeaderData-------------------------------------
	//-----------------------------------------------------------------------------------------
	private void sendHeaderData(short msgType, OBCSConnectMessageBuffer buffer) throws Exception {
		Msg dataMsg = new Msg();
		
		//Add Magic,type and length to the message
		dataMsg.magic = MAGIC_CODE;
		dataMsg._type = 9;	//bidirectional data
		// Fifteen bytes are the frame ID (2), the checksum (1) and six two-byte fields (12). For
		// example, a 10-byte payload gives a header length of 25.
		dataMsg.length = (short)(15+buffer.size());	//15 bytes of transaction indication plus the payload
		sockOutput.write(dataMsg.getHeaderByteArray());
		
		// Incremented before use; the frame ID is not part of the checksum.
		transIndication.frameid++;
		transIndication.sourceAppId = sourceAppId;
		transIndication.sourceCS = sourceCS;
		transIndication.destAppId = destAppId;
		transIndication.destCS = destCS;
		transIndication._type = msgType;
		transIndication.length = (short)buffer.size();	//this becomes the data buffer size
	
		//calculate the crc
		transIndication.crc = calculateCRC(transIndication, buffer.getDataBytes());
		// Write order defines the wire layout: the checksum byte comes right after the frame ID
		// even though it is computed last.
		sockOutput.writeShort(transIndication.frameid);
		sockOutput.writeByte(transIndication.crc);
		sockOutput.writeShort(transIndication.sourceAppId);
		sockOutput.writeShort(transIndication.sourceCS);
		sockOutput.writeShort(transIndication.destAppId);
		sockOutput.writeShort(transIndication.destCS);
		sockOutput.writeShort(transIndication._type);
		sockOutput.writeShort(transIndication.length);	//length of the payload data
	}
	
	//-----------------------------------------------------------------------------------------
	//-------------------------------------sendStreamData--------------------------------------
	//-----------------------------------------------------------------------------------------
	public void sendStreamData() throws Exception{
		try{
			// Created with no input stream because it is only written to.
			OBCSConnectMessageBuffer buffer = new OBCSConnectMessageBuffer(null);
			if (messageHandler != null) {
				// The handler writes its fields into the buffer and returns the type that goes
				// into the transaction indication.
				short msgType = messageHandler.loadStreamData(buffer);
				sendHeaderData(msgType, buffer);
				// Nothing is written to the buffer between the checksum call and this one, so the
				// payload sent is the same bytes the checksum covered.
				sockOutput.write(buffer.getDataBytes());
			}
		}catch (Exception e){
			// After any send failure the connection is marked down and the listener, if any, is
			// stopped, then the exception is passed to the caller.
			connected = false;
			if (listenerThread != null) {
				finishSocketListenThread();
			}
			throw e;
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//-------------------------------------sendMessage--------------------------------------
	//-----------------------------------------------------------------------------------------
	public void sendMessage(OBCSMessage message) throws Exception {
		// These shared routing fields stay set after the call, so a later direct sendStreamData
		// reuses this message's IDs and handler.
		destAppId = message.getDestinationAppID();
		destCS = message.getDestinationCSID();
		sourceAppId = message.getSourceAppID();
		sourceCS = message.getSourceCSID();
		messageHandler = message;
		sendStreamData();
		logLine(Level.INFO, "Sent a " + message.getMessageText());
	}
	
	//-----------------------------------------------------------------------------------------
	//---------------------------------------logLine-------------------------------------------
	//-----------------------------------------------------------------------------------------
	private void logLine( Level level, String message){
		// With no logger set, messages are dropped.
		if(logger != null) {
			logger.log(level, "OBCSClient: " + message);
		}
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------------sendConnectError----------------------------------
	//-----------------------------------------------------------------------------------------
	void sendConnectError(int errorCode) {
		//Raise the ERROR event to the main application
		//Disconnect from the server.
		try{
		//Stop the listener thread.
			if(listenerThread != null){ 
				// Only raises the stop flag and does not wait for the thread, unlike
				// finishSocketListenThread, which joins it.
				listenerThread.stopFlag=true;
			}
			if (eventHandler != null) {
				eventHandler.connectionError(errorCode);
				
				//-- Also disconnect from the server
				connected = false;
		}else{
			logLine(Level.SEVERE,"Event handler not assigned."); 
		}
		// With or without an event handler the socket is closed before the finally block drops
		// the reference.
		if (socket != null && socket.isConnected()) {
			// Runs whether or not an event handler is set.
			socket.close();
		} 
	}catch(Exception eX){ 
			logLine(Level.SEVERE,eX.toString()); 
		}finally{ 
				// Clearing the references lets getConnected see no listener and lets a later
				// connect build a fresh socket and thread.
				connected = false; 
				socket = null; 
				listenerThread = null; 
		} 
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------------connectionConfirm---------------------------------
	//-----------------------------------------------------------------------------------------
	void connectionConfirm(byte rC, short cSId) {
		// Set before the handler is called, whatever the response code, so the handler already
		// sees isOBCSConnected as true.
		connected = true;
		if(eventHandler != null) {
			// Locking on the handler serialises these callbacks with any other code that
			// synchronises on the same handler object.
			synchronized (eventHandler){
				eventHandler.connectionConfirm(rC, cSId);
			}
		}
		logLine(Level.INFO, "--CONNECT SUCCESS--");
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------------connectionMessage---------------------------------
	//-----------------------------------------------------------------------------------------
	void connectionMessage(TransactionIndication incomingTrans, OBCSConnectMessageBuffer receiveBuffer) {
		if (eventHandler != null) {
			synchronized (eventHandler){
				// Only the sender IDs, the type and the payload reach the handler; the destination
				// fields of the incoming indication are not passed on.
				eventHandler.connectionMessage(incomingTrans.sourceAppId, incomingTrans.sourceCS, incomingTrans._type ,receiveBuffer);
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	//---------------------------------------getLogger-----------------------------------------
	//-----------------------------------------------------------------------------------------
	Logger getLogger() {
		return logger;
	}

	//-----------------------------------------------------------------------------------------
	//-----------------------------------------getSocketConnected------------------------------
	//-----------------------------------------------------------------------------------------
	boolean getSocketConnected() {
		// Needs a socket from connect that has not been cleared by sendConnectError.
		return socket.isConnected();
	}

	//-----------------------------------------------------------------------------------------
	//----------------------------------------finishSocketListenThread-------------------------
	//-----------------------------------------------------------------------------------------
	private void finishSocketListenThread() {
		try{
			// Only a live thread is flagged, joined and dropped; a finished thread's reference is
			// kept.
			if(listenerThread.isAlive()){
				logLine(Level.ALL,"Socket Listen thread " + listenerThread.getName() + " is alive. Waiting to finish it..");
				listenerThread.stopFlag = true;
				// Blocks until the listener loop sees stopFlag. If interrupted, the reference
				// stays set and the exception is logged.
				listenerThread.join();
				listenerThread = null;
			}
		}catch (InterruptedException ie){
			logLine(Level.SEVERE,"Exception raised while stopping socket listen thread.\n\t "+ie.toString());
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//--------------------------------------CalculateCRC---------------------------------------
	//-----------------------------------------------------------------------------------------
	public byte calculateCRC(TransactionIndication transIndication, byte[] payloadChars){
		// XOR of both bytes of each of the six fields plus every payload byte. For example,
		// sourceAppId 0x0102 with every other field zero and an empty payload gives 0x01 ^ 0x02 =
		// 0x03. Sign extension from the shift does not matter, because the cast keeps only the low
		// 8 bits.
		byte crc=0;
		crc = (byte) (crc ^ (transIndication.sourceAppId >> 8));
		crc = (byte) (crc ^ (transIndication.sourceAppId >> 0));
		crc = (byte) (crc ^ (transIndication.sourceCS >> 8));
		crc = (byte) (crc ^ (transIndication.sourceCS >> 0));
		crc = (byte) (crc ^ (transIndication.destAppId >> 8));
		crc = (byte) (crc ^ (transIndication.destAppId >> 0));
		crc = (byte) (crc ^ (transIndication.destCS >> 8));
		crc = (byte) (crc ^ (transIndication.destCS >> 0));
		crc = (byte) (crc ^ (transIndication._type >> 8));
		crc = (byte) (crc ^ (transIndication._type >> 0));
		crc = (byte) (crc ^ (transIndication.length >> 8));
		crc = (byte) (crc ^ (transIndication.length >> 0));

		// An empty payload leaves the header-only checksum unchanged.
		for (int i = 0; i < payloadChars.length; i++) {
			crc = (byte) (crc ^ payloadChars[i]);
		}
		return crc;
	}

	
} 	//End of class OBCSConnect
