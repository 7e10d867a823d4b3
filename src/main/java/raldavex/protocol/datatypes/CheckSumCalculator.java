package raldavex.protocol.datatypes;

/**
 * CRC-16/CCITT, reflected (polynomial 0x8408), one byte at a time.
 */
public class CheckSumCalculator
{
    /**
     * Feed one byte at a time, passing back the previous result; the caller chooses the starting
     * value.
     */
    public int UpdCRC16(byte data, int crc)
    {
        crc ^= (data & 0xFF);
        for (int i = 0; i < 8; i++)
        {
            crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : (crc >>> 1);
        }
        return crc & 0xFFFF;
    }
}
