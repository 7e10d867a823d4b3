/*
 * Groups the given channels by device number and builds one multi-channel read request per device,
 * sent from the master address. Values then holds the latest reading per channel key, and the meta
 * for the set is kept separately.
 */
package raldavex.measure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

/**
 * The latest values of a set of channels, with one multi-channel request per device.
 */
public class MeasValueSet
{
    public static class MeasQuerySet
    {
        public final UMB_Request UMBRequest;
        public final ArrayList<MeasChannel> MeasChannels;

        MeasQuerySet(UMB_Request request, ArrayList<MeasChannel> channels)
        {
            UMBRequest = request;
            MeasChannels = channels;
        }
    }

    /** Query set per device (raw UMB address). */
    public final HashMap<Integer, MeasQuerySet> DeviceQuerySet = new HashMap<>();
    /**
     * A concurrent map, so values can be put and read from different threads without an outside
     * lock.
     */
    public final Map<MeasChannelID, MeasValue> Values = new ConcurrentHashMap<>();
    /**
     * Volatile, so a meta passed to updateMeta is seen by getMeta on other threads; it is not
     * updated together with Values.
     */
    private volatile MeasValueMeta mMeta;

    public MeasValueSet(HashMap<MeasChannelID, MeasChannel> channels, UMB_Address masterAddr)
    {
        HashMap<Integer, ArrayList<MeasChannel>> perDevice = new HashMap<>();
        for (MeasChannel channel : channels.values()) {
            // Channels of one device share a list, and the device number becomes the map key.
            perDevice.computeIfAbsent(channel.ID.Device, d -> new ArrayList<>()).add(channel);
        }
        for (Map.Entry<Integer, ArrayList<MeasChannel>> device : perDevice.entrySet()) {
            UInt16[] ids = new UInt16[device.getValue().size()];
            for (int i = 0; i < ids.length; i++) {
                // The ids follow the list order, so entry i of the request is MeasChannels.get(i)
                // of the same query set.
                ids[i] = new UInt16(device.getValue().get(i).ID.Channel);
            }
            // The device number is taken as a raw UMB address: the top 4 bits become the class and
            // the low 12 bits the id, so 0x7001 gives class 7, id 1.
            UMB_Request request = UMB_Request.Gen_ReadMultiChannelDataRequest(new UMB_Address(new UInt16(device.getKey())), masterAddr, ids);
            DeviceQuerySet.put(device.getKey(), new MeasQuerySet(request, device.getValue()));
        }
    }

    public void putValues(MeasValue value)
    {
        // A later value for the same channel key replaces the earlier one.
        Values.put(value.ID, value);
    }

    public void updateMeta(MeasValueMeta meta)
    {
        mMeta = meta;
    }

    public MeasValueMeta getMeta()
    {
        return mMeta;
    }
}
