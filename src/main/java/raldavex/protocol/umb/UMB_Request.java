package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.datatypes.UInt16;

/**
 * UMB requests. Commands (payload, then the answer's payload after its status byte):
 * <ul>
 * <li>0x20 versions: -, hardware, software and bootloader version (u8 each), project id (u16)</li>
 * <li>0x21 EEPROM read: address (u16), length (u8); address, length, the bytes</li>
 * <li>0x22 EEPROM write: address (u16), length (u8), the bytes; -</li>
 * <li>0x25 reset to factory defaults: -; -</li>
 * <li>0x26 status: -; device status (u8), measure status (u8)</li>
 * <li>0x2D test/adjust: sub command, dummy byte; sub command</li>
 * <li>0x30 firmware block: block number (u16), length (u8), the bytes; block number (u16)</li>
 * <li>0x31 firmware start: image length (u32); - (the device then runs the image it received)</li>
 * <li>0x2F multi-channel read: count, the channel ids (u16); count, then per channel its length
 * (of what follows), status, id (u16), data type and value</li>
 * </ul>
 * All numbers are little endian.
 */
public class UMB_Request extends UMB_Frame
{
    public static final byte DummyByte = (byte) 0x00;

    public static final byte CMD_VERSIONS = 0x20;
    public static final byte CMD_EEPROM_READ = 0x21;
    public static final byte CMD_EEPROM_WRITE = 0x22;
    public static final byte CMD_RESET_DEFAULTS = 0x25;
    public static final byte CMD_STATUS = 0x26;
    public static final byte CMD_TEST_ADJUST = 0x2D;
    public static final byte CMD_MULTI_CHANNEL = 0x2F;
    public static final byte CMD_FIRMWARE_BLOCK = 0x30;
    public static final byte CMD_FIRMWARE_START = 0x31;

    /**
     * Every request is built here; the CRC is updated last so it covers the payload written just
     * before it.
     */
    protected UMB_Request(UMB_Address to, UMB_Address from, byte command, byte[] payload)
    {
        super(to, from, genBasicRawFrame(UMB_FRAMEV_V1, to.getBytes(), from.getBytes(), command, UMB_FRAMEV_V1, payload.length),
                L2PUMB_FrameType.Request);
        putPayload(0, payload);
        updateCRC();
    }

    protected static ByteBuffer newPayload(int length)
    {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * An address or block number (u16), the length (u8) and the bytes.
     */
    private static byte[] numberedData(int number, byte[] data)
    {
        // The length byte holds only the low 8 bits of the data size; 16 bytes of data make a
        // 19-byte payload.
        return newPayload(3 + data.length).putShort((short) number).put((byte) data.length).put(data).array();
    }

    public static UMB_Request Gen_ReadMultiChannelDataRequest(UMB_Address to, UMB_Address from, UInt16[] channels)
    {
        // One count byte plus two bytes per id: three channels make 7 bytes; the count keeps only
        // the low 8 bits.
        ByteBuffer payload = newPayload(1 + 2 * channels.length);
        payload.put((byte) channels.length);
        for (UInt16 channel : channels)
        {
            payload.putShort((short) channel.intValue());
        }
        return new UMB_Request(to, from, CMD_MULTI_CHANNEL, payload.array());
    }

    public static UMB_Request Gen_TestAdjust(UMB_Address to, UMB_Address from, byte cmd, byte dummy)
    {
        return new UMB_Request(to, from, CMD_TEST_ADJUST, new byte[] {cmd, dummy});
    }

    public static UMB_Request Gen_VersionRequest(UMB_Address to, UMB_Address from)
    {
        // Version, status and reset requests carry an empty payload.
        return new UMB_Request(to, from, CMD_VERSIONS, new byte[0]);
    }

    public static UMB_Request Gen_StatusRequest(UMB_Address to, UMB_Address from)
    {
        return new UMB_Request(to, from, CMD_STATUS, new byte[0]);
    }

    public static UMB_Request Gen_ResetDefaults(UMB_Address to, UMB_Address from)
    {
        return new UMB_Request(to, from, CMD_RESET_DEFAULTS, new byte[0]);
    }

    public static UMB_Request Gen_ReadEEPROM(UMB_Address to, UMB_Address from, UInt16 address, int length)
    {
        ByteBuffer payload = newPayload(3);
        payload.putShort((short) address.intValue());
        // Length is cast to one byte, so only 0..255 reach the device as given.
        payload.put((byte) length);
        return new UMB_Request(to, from, CMD_EEPROM_READ, payload.array());
    }

    public static UMB_Request Gen_WriteEEPROM(UMB_Address to, UMB_Address from, UInt16 address, byte[] data)
    {
        return new UMB_Request(to, from, CMD_EEPROM_WRITE, numberedData(address.intValue(), data));
    }

    public static UMB_Request Gen_FirmwareBlock(UMB_Address to, UMB_Address from, int block, byte[] data)
    {
        return new UMB_Request(to, from, CMD_FIRMWARE_BLOCK, numberedData(block, data));
    }

    public static UMB_Request Gen_FirmwareStart(UMB_Address to, UMB_Address from, int imageLength)
    {
        return new UMB_Request(to, from, CMD_FIRMWARE_START, newPayload(4).putInt(imageLength).array());
    }

    @Override
    public String getName()
    {
        return String.format("UMB request 0x%02X", getCommand() & 0xFF);
    }

    /**
     * A request counts as valid on its CRC alone; answers also need status 0.
     */
    @Override
    public boolean isValid()
    {
        return checkCRC();
    }
}
