/*
 * Tracks one queued outgoing message for the client's send loop: the message, its optional ack
 * listener, how often and when it was last sent, and its expiry in seconds. receivedTime is the
 * construction time and is the start of the expiry countdown. sentCount and sentTime stay zero
 * until updateSentStatus records a send, which the loop reads as never sent.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.messages.OBCSMessage;

public class SentMessageStatus 
{
	private int sentCount;
	private long sentTime;
	private OBCSMessage reqMessage;
	private OBCSAckListner ackListener;
	private int expiryTime;
	private long receivedTime;
	
	public SentMessageStatus(OBCSMessage reqMessage,OBCSAckListner ackListener,int expiryTime)
	{
		this.reqMessage = reqMessage;
		this.ackListener = ackListener;
		this.setExpiryTime(expiryTime);
		this.setReceivedTime(System.currentTimeMillis());
	}
	
	public OBCSMessage getReqMessage()
	{
		return	reqMessage;
	}
	public int getSentCount() 
	{
		return	sentCount;
	}
	public long getSentTime() 
	{
		return	sentTime;
	}
	public void updateSentStatus()
	{
		sentCount++;
		sentTime = System.currentTimeMillis();
	}

	public OBCSAckListner getAckListener() 
	{
		return	ackListener;
	}

	public void setExpiryTime(int expiryTime) 
	{
		this.expiryTime = expiryTime;
	}

	public int getExpiryTime() 
	{
		return	expiryTime;
	}

	public void setReceivedTime(long receivedTime) 
	{
		this.receivedTime = receivedTime;
	}

	public long getReceivedTime() 
	{
		return	receivedTime;
	}

}
