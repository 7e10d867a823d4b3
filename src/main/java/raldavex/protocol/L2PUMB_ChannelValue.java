package raldavex.protocol;

import raldavex.protocol.datatypes.UInt16;

/**
 * One channel of a multi-channel answer: its id, its status and its typed value.
 */
public class L2PUMB_ChannelValue
{
    public final UInt16 ChannelID;
    public final int Status;
    public final L2PUMB_DataValue DataValue;

    /**
     * In multi-channel answers Status is the unsigned status byte, 0..255.
     */
    public L2PUMB_ChannelValue(UInt16 channelID, int status, L2PUMB_DataValue dataValue)
    {
        ChannelID = channelID;
        Status = status;
        DataValue = dataValue;
    }
}
