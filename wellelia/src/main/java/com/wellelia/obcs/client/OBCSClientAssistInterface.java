/*
 * Application hooks the client calls to pair acks with requests, build incoming messages from an
 * ID, classify IDs and report connection errors.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.messages.OBCSMessage;

public interface OBCSClientAssistInterface
{
	public abstract boolean isReqestNAcknowledement(OBCSMessage reqMessage, OBCSMessage ackMessage);

	public abstract OBCSMessage createOBCSMessage(short messageID);

	public abstract boolean isRequestMessage(int messageID);

	public abstract void connectionError();

}
