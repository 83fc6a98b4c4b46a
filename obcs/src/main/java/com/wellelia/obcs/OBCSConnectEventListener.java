package com.wellelia.obcs;

/**
 * Callbacks from OBCSConnect. connectionConfirm and connectionMessage are invoked while holding
 * this listener's monitor, so they never overlap. connectionError is called without that lock.
 * cSId arrives as a short widened to int.
 */
public interface OBCSConnectEventListener {

	//-----------------------------------------------------------------------------------------
	//---------------------------------------Events--------------------------------------------
	//-----------------------------------------------------------------------------------------

	/**
	 * Called when a Connection Confirm message is received from the server.
	 * @param rC Response Code
	 * @param cSId Client Socket identifier
	 */
	public void connectionConfirm(byte rC, int cSId);
	
	/**
	 * Called when a TransactionIdicationMessage is received from the server.
	 * @param sourceApp Sender of the message (OBCS Application).
	 * @param sourceData Sender's client socket identifier
	 * @param msgType Type of message
	 * @param data User data as received from the server
	 */
	public void connectionMessage(short sourceApp, short sourceData, short  msgType, OBCSConnectMessageBuffer data);
	/**
	 * Error event to inform error to the application
	 * Error Codes:
	 *  1: Disconnected from the server.
	 *  2: Socket error.
	 *  3: Transaction refused.
	 *  4: Connection Confirm message was invalid.
	 *  5: Unknown client.
	 *  6: Connection is already established.
	 *  7: Server shutting down.
	 *  999: Other error
	 *
	 * @param _errorCode one of the OBCSConnect.ERR_* codes
	 */
	public void connectionError(int _errorCode);
}
