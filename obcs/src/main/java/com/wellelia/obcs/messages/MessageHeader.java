/*
 * Holds the source and destination application and CS identifiers for a message.
 */
package com.wellelia.obcs.messages;

class MessageHeader
{
	short sourceAppID;
	short sourceCS;
	short destAppID;
	short destCS;
}
