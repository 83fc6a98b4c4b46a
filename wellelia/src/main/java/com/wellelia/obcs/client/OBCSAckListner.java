/*
 * Callbacks that tell a sender whether its request was acknowledged or timed out.
 */
package com.wellelia.obcs.client;

import com.wellelia.obcs.messages.OBCSMessage;

public interface OBCSAckListner
{
	public void ackReceived(OBCSMessage obcsReq,OBCSMessage obcsAck);

	public void reqTimedOut(OBCSMessage obcsReq);
}
