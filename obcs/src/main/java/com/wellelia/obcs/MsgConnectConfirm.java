package com.wellelia.obcs;

//magic:2, type:1, L:2, rc:1, CSId:2
class MsgConnectConfirm {
	/**
	 * These fields follow the five-byte header: one result byte, then a two-byte client socket id.
	 */
	byte rC;
	short cSId;
}
