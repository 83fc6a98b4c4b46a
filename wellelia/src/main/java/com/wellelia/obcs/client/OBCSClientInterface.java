/*
 * Client operations: initialize identity, server address and timing, start the sender thread,
 * queue messages to a destination with an optional ack listener, and connect or disconnect.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.messages.OBCSMessage;

public interface OBCSClientInterface 
{
	public boolean connect();
	public void sendMessage(OBCSMessage message, short destAppId,short destCS, OBCSAckListner ackListner,int expiryTime);
	public void initialize(short srcAppID, short srcCSID, String host,int port, int ackTimeout,int resendCount,int connectInterval);
	public boolean disConnect();
	public void start();
	public boolean isConnected();
}
