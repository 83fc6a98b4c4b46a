/*
 * Extends the set-state message with a system ID and an application ID. On both write and read the
 * two shorts come first and the inherited state byte follows. The order in loadStreamData and
 * processNewMessage must stay the same for both sides to agree on the layout.
 */
package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

public class OBCSConfirmStateMessage extends OBCSSetStateMessage
{

    static public final int ID = 303;

    static public final String NAME = "Confirm State";

    public short systemID;
    public short appID;

    public OBCSConfirmStateMessage()
    {
        super(ID, NAME);
    }

    public short loadStreamData(OBCSConnectMessageBuffer outStream) throws Exception
    {
        outStream.writeShort(systemID);
        outStream.writeShort(appID);
        super.loadStreamData(outStream);

        // The ID returned is 303, narrowed to a short; the fields themselves go into outStream.
        return (short)messageID;
    }

    public void processNewMessage(OBCSConnectMessageBuffer dataStream) throws Exception
    {
    	systemID = dataStream.readShort();
    	appID = dataStream.readShort();
        // The state byte is read only after both shorts.
        super.processNewMessage(dataStream);
    }

	public String getMessageText()
	{
		msgTxt = getMessageName(messageID) + " message received from " +
				"\n\tSource AppID = " + getSourceAppID() +
		  		"\n\tSource CS    = " + getSourceCSID() +
		  		"\n\tSystemId = " + systemID +
		  		"\n\tApp-ID = " + appID +
		  		"\n\tState = " + GetStateMsgString(state) + "\n";
		return msgTxt;
	}
}
