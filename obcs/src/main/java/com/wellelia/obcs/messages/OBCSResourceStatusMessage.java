/*
 * A resource status message with no body: nothing is written or read, and its text is only the
 * base header text.
 */
package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

public class OBCSResourceStatusMessage extends OBCSMessage
{

    static public final int ID = 501;

    static public final String NAME = "Resource Status";


	//----------------------Constructor------------------------

    public OBCSResourceStatusMessage()
    {
        super(ID, NAME);
    }


	//------------Overriden members of abstract(!) class----------------

    public short loadStreamData(OBCSConnectMessageBuffer outStream) throws Exception
    {
		// Writes nothing to outStream; only the ID 501 is returned.
		return (short)messageID;
    }

    /**
     * Consumes no bytes from dataStream.
     */
    public void processNewMessage(OBCSConnectMessageBuffer dataStream) throws Exception
    {

	}

	public String getMessageText()
	{
      	msgTxt = super.getMessageText();

	    return msgTxt;
    }

}
