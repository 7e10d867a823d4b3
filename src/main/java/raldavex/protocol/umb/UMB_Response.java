package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.L2PUMB_DataValue;
import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;

/**
 * UMB answer frame; its payload starts with the status byte (see UMB_Request for the layouts).
 */
public class UMB_Response extends UMB_Frame
{
    protected UMB_Response(UMB_Address to, UMB_Address from, ByteBuffer rawData)
    {
        super(to, from, rawData, L2PUMB_FrameType.Response);
    }

    /**
     * Builds the answer from the raw bytes (which may hold more after the frame); null for a broken
     * frame. All answers share one layout, so the request's class picks nothing here.
     */
    public static UMB_Response parse(byte[] rawFrame, Class<?> requestClass)
    {
        // Too short to hold the length byte.
        if (rawFrame == null || rawFrame.length <= LEN_IDX)
            return null;
        // Zero marks a frame that fails the check.
        int len = sanityCheckRawFrame(rawFrame);
        if (len == 0)
            return null;
        // Cut to the frame's own length, so trailing bytes are dropped; the addresses are read
        // little endian.
        ByteBuffer frame = ByteBuffer.wrap(Arrays.copyOf(rawFrame, len)).order(ByteOrder.LITTLE_ENDIAN);
        return new UMB_Response(new UMB_Address(new UInt16(frame.getShort(TO_ADDR_IDX))),
                new UMB_Address(new UInt16(frame.getShort(FROM_ADDR_IDX))), frame);
    }

    /**
     * The payload after the status byte, little endian.
     */
    public ByteBuffer getData()
    {
        byte[] payload = getPayload();
        // Sliced so that index 0 is the first byte after the status byte.
        return ByteBuffer.wrap(payload, 1, payload.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    public ResponseData getResponseData()
    {
        return new ResponseData();
    }

    @Override
    public String getName()
    {
        return String.format("UMB response 0x%02X", getCommand() & 0xFF);
    }

    @Override
    public boolean isValid()
    {
        return checkCRC() && getResponseStatus() == 0;
    }

    public class ResponseData
    {
        /**
         * The channel values of a multi-channel (0x2F) answer; empty for any other answer.
         */
        public ArrayList<L2PUMB_ChannelValue> getChannelValues()
        {
            ArrayList<L2PUMB_ChannelValue> values = new ArrayList<>();
            // At least two payload bytes are needed: the status and the count.
            if (getCommand() != UMB_Request.CMD_MULTI_CHANNEL || getPayloadLength() < 2)
                return values;
            ByteBuffer data = getData();
            int count = TypeConversion.byteToUnsignedInt(data.get(0));
            int pos = 1;
            // Stops at count, or when the next five-byte header (length, status, id, type) no
            // longer fits.
            for (int i = 0; i < count && pos + 5 <= data.limit(); i++)
            {
                int chLen = TypeConversion.byteToUnsignedInt(data.get(pos));
                int status = TypeConversion.byteToUnsignedInt(data.get(pos + 1));
                UInt16 channel = new UInt16(data.getShort(pos + 2));
                byte type = data.get(pos + 4);
                // The length counts status, id and type before the value: a float entry has length
                // 8 and a 4-byte value.
                byte[] value = new byte[Math.max(chLen - 4, 0)];
                ((ByteBuffer) data.duplicate().position(pos + 5)).get(value);
                values.add(new L2PUMB_ChannelValue(channel, status, new L2PUMB_DataValue(type, value)));
                // Skips the length byte plus what it counts: 9 bytes for a float entry.
                pos += 1 + chLen;
            }
            return values;
        }
    }
}
