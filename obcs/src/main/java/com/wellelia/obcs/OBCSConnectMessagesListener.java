package com.wellelia.obcs;

/**
 * Implemented by outgoing messages. sendMessage installs the message as messageHandler, and
 * sendStreamData asks it to fill the buffer and give the type.
 */
public interface OBCSConnectMessagesListener {
	//-----------------------------------------------------------------------------------------
	//----------------------------------Stream Data Handlers---------------------------------------
	//-----------------------------------------------------------------------------------------
	
	/**
	 * Used to load the outgoing data. The implementing class must return the data type to be used for
	 * this data stream and must load it in the appropriate fields. 
	 */
	public short loadStreamData(OBCSConnectMessageBuffer dataBuffer) throws Exception;
	public void processNewMessage(OBCSConnectMessageBuffer dataBuffer) throws Exception;

}
