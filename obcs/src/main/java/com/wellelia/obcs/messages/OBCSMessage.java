package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnect;
import com.wellelia.obcs.OBCSConnectMessagesListener;

/**
 * Each subclass pairs loadStreamData with processNewMessage, and the two must use the same field
 * order and widths.
 */
public abstract class OBCSMessage implements OBCSConnectMessagesListener {

	/* Each message implementation shall have a unique "static int  ID" declared like that: "static public final int ID = 3";  */

	/** Unique ID of the message */
	protected int messageID;

	/** Name of the message type */
	protected String name;

	// reference to the main agent
	protected OBCSConnect arsConnect = null;
	/** The message header */
	protected MessageHeader msgHeader = null;
	/** Stores the text to describe the message for GUI views etc  */
	protected String msgTxt = null;

	/**
	 * Copies the addressing from the attached OBCSConnect. It does nothing if setOBCSConnect has
	 * not been called.
	 */
	public void readMessageHeader()
	{
		if (arsConnect != null && msgHeader != null)
		{
			this.msgHeader.sourceAppID = arsConnect.sourceAppId;

			this.msgHeader.sourceCS = arsConnect.sourceCS;

			this.msgHeader.destAppID = arsConnect.destAppId;

			this.msgHeader.destCS = arsConnect.destCS;
		}
	}
	
 	public void assignTransactionHeader(int SourceappId, int sourceCS, int destappId, int destCS)
	{
		// Narrowing keeps only the low 16 bits. For example, 70000 becomes 4464, and 40000 becomes
		// -25536.
		this.msgHeader.sourceAppID = (short) SourceappId;
		this.msgHeader.sourceCS = (short) sourceCS;
		this.msgHeader.destAppID = (short) destappId;
		this.msgHeader.destCS = (short) destCS;
	}

	/**
	 * Constructs a new instance of the message given the message ID and name.  
	 * 
	 * @param aMessageID
	 *            The ID of the message.
	 * @param aMessageName
	 *            The name of the message.
	 */
	protected OBCSMessage(int aMessageID, String aMessageName) {
		// The header is created here, so the getters and setters never see a null msgHeader unless
		// a subclass replaces it.
		this.msgHeader = new MessageHeader();
		messageID = aMessageID;
		name = aMessageName;
	}


	/**
	 * @return The message name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return The associated message text.
	 */
	public String getMessageText() {
		return name + " message " + "\n\tSource AppID      = " + getSourceAppID()
				+ "\n\tSource CSID       = " + getSourceCSID()
				+ "\n\tDestination AppID = " + getDestinationAppID()
				+ "\n\tDestination CSID  = " + getDestinationCSID();
	}

	// Currently returns the same name for every message type
	public static String getMessageName(int mType)
	{
		// Every type ID gets the same name, whatever mType is.
		return "Set State";

	}

	public void setOBCSConnect(OBCSConnect aArsConnect) {
		arsConnect=aArsConnect;
	}

	/**
	 * @return The ID of the message.
	 */
	public int getMessageID() {
		return messageID;
	}

	/**
	 * Gets the source AppID of the message.
	 */
	public short getSourceAppID() {
		return msgHeader.sourceAppID;
	}


	public short getSourceCSID()
	{
		return msgHeader.sourceCS;
	}

	public short getDestinationAppID()
	{
		return msgHeader.destAppID;

	}

	public short getDestinationCSID()
	{
		return msgHeader.destCS;

	}

	public void setSourceAppID(short sourceAppID)
	{
		msgHeader.sourceAppID = sourceAppID;
	}

	public void setSourceCS(short CS)
	{
		msgHeader.sourceCS = CS;
	}

	public void setDestAppID(short destAppID)
	{
		msgHeader.destAppID = destAppID;
	}

	public void setDestCS(short destCS)
	{
		msgHeader.destCS = destCS;
	}

}
