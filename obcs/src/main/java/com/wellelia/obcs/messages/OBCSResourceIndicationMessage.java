/*
 * Carries a snapshot of resource usage held in an OBCSMessageResourceStruct. loadStreamData writes
 * the struct fields into a buffer, and processNewMessage reads them back in the same order.
 * getMessageText adds the values to the header text from OBCSMessage.
 */
package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

public class OBCSResourceIndicationMessage extends OBCSMessage
{

    static public final int ID = 502;

    static public final String NAME = "Resource Indication";

	public OBCSMessageResourceStruct msgResourceStruct;

	/**
	 * This field hides the inherited msgTxt, so getMessageText here sets this field and leaves
	 * OBCSMessage.msgTxt untouched.
	 */
	private String msgTxt = null;

	//----------------------Constructor------------------------

    public OBCSResourceIndicationMessage()
    {
        super(ID, NAME);
		// Created in the constructor so processNewMessage can fill it straight away; every field
		// starts at zero.
		msgResourceStruct = new OBCSMessageResourceStruct();
    }


	//------------Overriden members of abstract(!) class----------------

    public short loadStreamData(OBCSConnectMessageBuffer outStream) throws Exception
    {
		// The fields carry no tags, so this order (cpuUsage, then RAM, VRAM and disk, each used
		// before available) must match processNewMessage exactly.
		outStream.writeShort(msgResourceStruct.cpuUsage);
		outStream.writeInt(msgResourceStruct.ramUsed);
		outStream.writeInt(msgResourceStruct.ramAvailable);
		outStream.writeInt(msgResourceStruct.vramUsed);
		outStream.writeInt(msgResourceStruct.vramAvailable);
		outStream.writeInt(msgResourceStruct.hdUSed);
		outStream.writeInt(msgResourceStruct.hdAvailable);

		// Returns the message ID, 502, as a short.
		return (short)messageID;
    }

    public void processNewMessage(OBCSConnectMessageBuffer dataStream) throws Exception
    {
		// Reads in the same order as loadStreamData writes; a change on one side without the other
		// misaligns every later field.
		msgResourceStruct.cpuUsage = dataStream.readShort();
		msgResourceStruct.ramUsed = dataStream.readInt();
		msgResourceStruct.ramAvailable = dataStream.readInt();
		msgResourceStruct.vramUsed = dataStream.readInt();
		msgResourceStruct.vramAvailable = dataStream.readInt();
		msgResourceStruct.hdUSed = dataStream.readInt();
		msgResourceStruct.hdAvailable = dataStream.readInt();

	}

	public String getMessageText()
	{
      	msgTxt = super.getMessageText() + 
	    	"\n\t--------Message Data --------- " +
			"\n\tCPU Usage = " + msgResourceStruct.cpuUsage +
			"\n\tRAM Used = " + msgResourceStruct.ramUsed +
			"\n\tRAM Available = " + msgResourceStruct.ramAvailable +
			"\n\tVRAM Used = " + msgResourceStruct.vramUsed +
			"\n\tVRAM Available = " + msgResourceStruct.vramAvailable +
			"\n\tHDD Used = " + msgResourceStruct.hdUSed +
			"\n\tHDD Available = " + msgResourceStruct.hdAvailable +
			"\n";			    		

	    return msgTxt;
    }

}
