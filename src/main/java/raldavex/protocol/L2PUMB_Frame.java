package raldavex.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.TypeConversion;

/**
 * L2P/UMB Frame implementation
 *
 */

public abstract class L2PUMB_Frame
{
    /**
     * Frame structure:
     *
     *   SOH        VER         TO ADDR         FROM ADDR       LEN     STX     CMD     CMDV    [DATA]          ETX     CRC     EOT
     * 1 Byte      1 Byte      2 Byte          2 Byte          1 Byte  1 Byte  1 Byte  1 Byte  LEN - 2 Byte    1 Byte  2 Byte  1 Byte
     *
     * 0x01                                                            0x02                                    0x03            0x04
     */

    /**
     *     HEADER
     */
    public static final String FrameCharset = "ISO-8859-1";

    /**
     * Control bytes and fixed offsets of the frame layout shown above; trailer offsets depend on
     * the total length.
     */
    protected static final byte EOT_VAL       = (byte)0x04;

    protected static final byte SOH_VAL       = (byte)0x01;
    protected static final int SOH_IDX        = 0;
    protected static final byte ETX_VAL       = (byte)0x03;
    protected static final int  FROM_ADDR_IDX = 4;

    protected static final int  VER_IDX       = 1;
    protected static final byte STX_VAL       = (byte)0x02;
    protected static final int  TO_ADDR_IDX   = 2;
    protected static final int  MAX_FRAMELENGTH = 255;

    protected static final int LEN_IDX        = 6;

    protected static final int STX_IDX        = 7;
    protected static final int CMD_IDX        = 8;
    protected static final int CMDV_IDX        = 9;
    /**
     * Status and payload share index 10: in a response the first payload byte is the status.
     */
    protected static final int STATUS_IDX     = 10;
    protected static final int PAYL_IDX       = 10;
    protected static final int DATA_IDX       = 11;

    /*
     * Object Variables
     */
    public final ByteBuffer RawFrame;
    public final L2PUMB_FrameType FrameType;
    public final L2PUMB_Protocol Protocol;


    public int getCommand()
    {
            // Returned sign-extended, so command bytes of 0x80 and above come back negative.
            return RawFrame.get(CMD_IDX);
    }

    public int getCommandVersion() { return RawFrame.get(CMDV_IDX);}

    public byte[] getPayload()
    {
        if(RawFrame != null)
        {
            int PayloadLength = getPayloadLength();
            byte[] payload = new byte[PayloadLength];
            // Copies LEN - 2 bytes starting at the status byte, i.e. everything between CMDV and
            // ETX.
            System.arraycopy(RawFrame.array(),PAYL_IDX,payload,0,PayloadLength);
            return payload;
        }
        return null;
    }

    public int getRawFrameSize()
    {
        if (RawFrame != null)
        {
            return RawFrame.limit();
        }
        return 0;
    }

    public int getFrameLength()
    {
        // Signed read: a length byte above 127 comes back negative; getPayloadLength reads it
        // unsigned.
        return RawFrame.get(LEN_IDX);
    }

    public int getPayloadLength()
    {
        int rc = 0;
        if(RawFrame != null)
        {
            // Frames shorter than the header report a payload length of 0.
            if (RawFrame.limit() >= LEN_IDX)
            {
                /**
                 * The length field also counts CMD and CMDV, so we'll substract them here from the frame length
                 */
                rc = TypeConversion.byteToUnsignedInt(RawFrame.get(LEN_IDX)) - 2;
            }
        }

        return rc;
    }

    public byte getResponseStatus()
    {
        return RawFrame.get(STATUS_IDX);
    }

    /**
     * Trailer offsets from the total length: for 16 bytes, ETX at 12, CRC at 13..14, EOT at 15.
     */
    protected static int CRC_IDX(int len)
    {
        return len - 3;
    }

    protected static int ETX_IDX(int len)
    {
        return len - 4;
    }

    protected static int EOT_IDX(int len)
    {
        return len - 1;
    }

    public byte[] getCRC()
    {
        int crc_idx = CRC_IDX(RawFrame.limit());
        byte[] rc = new byte[2];
        rc[0] = RawFrame.get(crc_idx);
        rc[1] = RawFrame.get(crc_idx+1);
        return rc;
    }

    public boolean checkCRC()
    {
        byte[] crcCalc = calcCRC(RawFrame);
        byte[] crcFrame = getCRC();

        return ((crcCalc[0] == crcFrame[0]) && (crcCalc[1] == crcFrame[1]));
    }

    private byte[] calcCRC(ByteBuffer buffer)
    {
        CheckSumCalculator cs = new CheckSumCalculator();
        // CRC covers SOH through ETX, everything before the CRC field, seeded with 0xFFFF.
        int crc_idx = CRC_IDX(buffer.limit());
        int crc = 0xFFFF;
        for(int i = 0; i < crc_idx; i++)
        {
            crc = cs.UpdCRC16(buffer.array()[i], crc);
        }
        // Stored low byte first, e.g. 0x1234 becomes {0x34, 0x12}.
        return new byte[] {(byte)(crc & 0xFF), (byte)((crc & 0xFF00) >> 8)};
    }

    /**
     * Must run after all header and payload bytes are final, because it covers them; it moves the
     * buffer position.
     */
    protected void updateCRC()
    {
       byte[] CRC = calcCRC(RawFrame);
       ((Buffer) RawFrame).position(CRC_IDX(getRawFrameSize()));
       RawFrame.put(CRC[0]);
       RawFrame.put(CRC[1]);
    }

    protected boolean putPayload(int offset, byte value)
    {
        if(offset + 1 <= getPayloadLength())
        {
            // Offset 0 lands at index 10, the first payload byte after CMDV.
            RawFrame.put(offset + DATA_IDX - 1, value);
            return true;
        }
        else
            return false;
    }

    protected boolean putPayload(int offset, byte[] valueArray)
    {
        // Rejects writes that would pass the payload end, so ETX and CRC are never overwritten.
        if(valueArray.length+offset <= getPayloadLength())
        {
            ((Buffer) RawFrame).position(offset + DATA_IDX - 1);
            RawFrame.put(valueArray);
            return true;
        }
        else
            return false;
    }

    /**
     * Generates the basic raw frame
     *
     * @param Protocol
     * @param To
     * @param From
     * @param Command
     * @param CommandVersion
     * @param payloadLength Length of the complete payload
     *
     * @return generated raw frame
     */
    protected static ByteBuffer genBasicRawFrame(byte Protocol, byte[] To, byte[] From, byte Command,
                                        byte CommandVersion, int payloadLength)
    {
        // Header up to CMDV, then ETX, CRC and EOT
        int len = payloadLength + PAYL_IDX + 1 + 2 + 1;
        // LEN counts CMD and CMDV plus payload; e.g. payload 3 gives LEN 5 and a 17-byte frame.
        int payloadLen = payloadLength + 2;
        ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(SOH_IDX,SOH_VAL);
        frame.put(VER_IDX,Protocol);
        // Addresses shorter than two bytes are skipped, leaving zero in those fields.
        if(To.length >= 2)
        {
            ((Buffer) frame).position(TO_ADDR_IDX);
            frame.put(To,0,2);
        }
        if(From.length >= 2)
        {
            ((Buffer) frame).position(FROM_ADDR_IDX);
            frame.put(From,0,2);
        }
        // Narrowed to a byte, so a payload above 253 wraps the length field.
        frame.put(LEN_IDX,(byte)payloadLen);
        frame.put(STX_IDX,STX_VAL);
        frame.put(CMD_IDX,Command);
        frame.put(CMDV_IDX,CommandVersion);
        frame.put(ETX_IDX(len),ETX_VAL);
        frame.put(EOT_IDX(len),EOT_VAL);

        return frame;
    }

    /**
     * Returns the total frame length when the markers all sit where LEN says, otherwise 0.
     */
    public static int sanityCheckRawFrame(byte[] rawFrame)
    {
        // Throws if the array is shorter than seven bytes, before any check runs.
        int len = TypeConversion.byteToUnsignedInt(rawFrame[LEN_IDX]); // Framelength specified in Header
        len += 12; // We need to add the bytes not counted by the length field (header up to STX, ETX, CRC and EOT)
        /*
        Invalid Frame if:
           - rawFrame is too short compared to the Length defined in the header information
           - the Frame's length is bigger than the specified MAX_FRAMELENGTH
           - the first byte in the Frame is not a SOH_VAL
           - the STX_VAL is not where it is supposed to be
           - the ETX_VAL is not where it is supposed to be
           - the EOT_VAL is not where it is supposed to be
         */
        if((rawFrame.length < len) || (len >= MAX_FRAMELENGTH) || (rawFrame[SOH_IDX] != SOH_VAL) ||
                (rawFrame[STX_IDX] != STX_VAL) || (rawFrame[ETX_IDX(len)] != ETX_VAL) ||
                (rawFrame[EOT_IDX(len)] != EOT_VAL))
        {
            // Frames of 255 bytes or more are rejected as well as truncated ones.
            return 0;
        }
        else
            return len;
    }

    public abstract String getName();

    public abstract boolean isValid();

    public L2PUMB_Frame(ByteBuffer data, L2PUMB_Protocol p, L2PUMB_FrameType t)
    {
        RawFrame = data;
        FrameType = t;
        Protocol = p;
    }
}
