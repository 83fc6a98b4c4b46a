package com.wellelia.obcs.messages;

import com.wellelia.obcs.OBCSConnectMessageBuffer;

/**
 * Message with identifier 302 that carries no data beyond its identifier, and whose reception
 * triggers no action.
 */
public class OBCSRequestStateMessage extends OBCSMessage
  { 
	
	/* Class constants */
 
    public final static int ID              =  302;
    public final static String NAME         = "HeartBeatMessage";
    
    
  // --------------------------------------------------------------------------
    /**
    Default constructor
   \* ------------------------------------------------------------------------- */
  
  public OBCSRequestStateMessage()
    {
      super(ID, NAME);
    }
    
 
  // --------------------------------------------------------------------------
    /**
    Loads the message data stream.
    
    @param buffer A buffer of information received from the obcs unit.
    @return The identifier of this message.
   \* ------------------------------------------------------------------------- */
  
  public short loadStreamData(OBCSConnectMessageBuffer buffer) throws Exception
    {
      // Reads nothing from the buffer, so the buffer position is left unchanged; only this
      // message's identifier is reported back.
      return (short) messageID;
    }


  // --------------------------------------------------------------------------
    /**
    Processes this upon reception.
    
    @param buffer A buffer of information received from the obcs unit.
   \* ------------------------------------------------------------------------- */
  
  public void processNewMessage(OBCSConnectMessageBuffer buffer) throws Exception
    {
    }
    
 
  // --------------------------------------------------------------------------
    /** Returns the text representation of this message. **/
  
  public String getMessageText()
    {
      return NAME;
    }

  
  // --------------------------------------------------------------------------
    /** Returns the message type. **/
  
  public static int getType()
    {
      // Static, so the type can be compared with an incoming identifier without creating an
      // instance.
      return ID;
    }

}
