/*
 * Resource usage figures carried by a resource indication: one short and six ints.
 */
package com.wellelia.obcs.messages;

public class OBCSMessageResourceStruct
{
    public short cpuUsage;
    public int ramUsed;
    public int ramAvailable;
    public int vramUsed;
    public int vramAvailable;
    public int hdUSed;
    public int hdAvailable;
}
