/*
 * Immutable key for one channel, made of its station, device and channel numbers; equals and
 * hashCode both use all three, so equal ids find the same entry in hash maps such as
 * MeasValueSet.Values.
 */
package raldavex.measure;

import java.util.Objects;

/**
 * A channel of a device (its raw UMB address) at a station.
 */
public class MeasChannelID
{
    public final int Station;
    public final int Device;
    public final int Channel;

    public MeasChannelID(int station, int device, int channel)
    {
        Station = station;
        Device = device;
        Channel = channel;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (!(obj instanceof MeasChannelID))
            return false;
        MeasChannelID o = (MeasChannelID) obj;
        return o.Station == Station && o.Device == Device && o.Channel == Channel;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(Station, Device, Channel);
    }
}
