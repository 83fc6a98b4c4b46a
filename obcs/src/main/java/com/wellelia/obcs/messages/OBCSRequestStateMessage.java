/*
 * Defines the "Request State" message, ID 302, whose encoding writes no bytes and only reports the
 * message ID, whose decoding reads nothing, and whose text adds the source app and CS ids to the
 * base class text.
 */
package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

/**
 * Carries no payload: nothing is written or read beyond the header.
 */
public class OBCSRequestStateMessage extends OBCSMessage
{
    static public final int ID = 302;

    static public final String NAME = "Request State";

    public OBCSRequestStateMessage()
    {
        super(ID, NAME);
    }

    /**
     * Returns messageID as a short without writing to outStream; 302 fits in a short's range.
     */
    public short loadStreamData(OBCSConnectMessageBuffer outStream) throws Exception
    {
        return (short)messageID;
    }

    public void processNewMessage(OBCSConnectMessageBuffer dataStream) throws Exception
    {
    }

    /**
     * Stores the built text in msgTxt as well as returning it.
     */
    public String getMessageText()
    {
	    msgTxt = super.getMessageText() + 
	  		"\n\t--------Message Data --------- " +
	  		"\n\tSource AppID = " + getSourceAppID() +
	  		"\n\tSource CS    = " + getSourceCSID() + "\n";
	  		
	 
	    return msgTxt;
    }

	/**
	 * Static, so the type can be read without an instance.
	 */
	static public int getType()
	{
	    return ID;
	}
}
