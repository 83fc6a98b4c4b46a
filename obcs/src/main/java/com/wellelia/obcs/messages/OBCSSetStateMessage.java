/*
 * Carries one state byte, which loadStreamData writes and processNewMessage reads back. Subclasses
 * such as the confirm-state message pass their own ID and name through the second constructor and
 * add fields ahead of the state byte.
 */
package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

public class OBCSSetStateMessage extends OBCSMessage
{

    static public final int ID = 301;

    static public final String NAME = "Set State";

    public byte state;


    public OBCSSetStateMessage()
        throws Exception
    {
        // Delegates with this class's own ID 301 and name.
        this(ID, NAME);
    }

    public OBCSSetStateMessage(int aMessageID, String aMessageName)
    {
        super(aMessageID, aMessageName);
    }


    public short loadStreamData(OBCSConnectMessageBuffer outStream) throws Exception
    {
			// A null buffer writes nothing, but the ID is still returned.
			if (outStream != null)
			{
				outStream.write(state);
			}

		return (short)messageID;
    }

    public void processNewMessage(OBCSConnectMessageBuffer dataStream) throws Exception
    {
		// The value from read() is narrowed to a byte, keeping only its low eight bits.
		state = (byte) dataStream.read();
    }



	public String getMessageText()
	{
	  	msgTxt = super.getMessageText() + 
	    	"\n\t--------Message Data --------- " +
			"\n\t State to set = " + GetStateMsgString(state) +  "\n";			    		

	    return msgTxt;
    }
    
    /**
     * Maps state codes 0 to 8 to labels; any other value, a negative byte among them, gives
     * Unknown.
     */
    public static String GetStateMsgString(int inState)
    {
    	switch (inState){
    	case 0:
    		return "Initializing";
    	case 1:
    		return "Standby";
    	case 2:
    		return "Operational";
    	case 3:
    		return "Stop";
    	case 4:
    		return "Test";
    	case 5:
    		return "Selection";
    	case 6:
    		return "initstandby";
    	case 7:
    		return "initoperational";
    	case 8:
    		return "StandbyErr";
    	default:
    		return "Unknown";
    	}
    	
    }

}
