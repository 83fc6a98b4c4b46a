/*
 * Plain holder for transaction indication header fields read from the receive buffer.
 */
package com.wellelia.obcs;

class TransactionIndication{
	short frameid;
	byte crc;
	short sourceAppId;
	short sourceCS;
	short destAppId;
	short destCS;
	short _type;
	short length;	
}
