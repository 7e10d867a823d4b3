package raldavex.protocol.umb;

import raldavex.protocol.datatypes.UInt16;

/**
 * UMB address: the device class in the high 4 bits, the device id in the low 12 bits; on the wire
 * low byte first.
 */
public class UMB_Address
{
    public final int DeviceClass;
    public final int DeviceID;

    public UMB_Address(int deviceClass, int deviceID)
    {
        DeviceClass = deviceClass & 0x0F;
        DeviceID = deviceID & 0x0FFF;
    }

    public UMB_Address(UInt16 rawAddress)
    {
        // The shift gives the class, and the constructor masks the low 12 bits for the id: 0x7A01
        // gives class 7, id 0xA01.
        this(rawAddress.intValue() >> 12, rawAddress.intValue());
    }

    public UInt16 getRawAddressUInt16()
    {
        return new UInt16((DeviceClass << 12) | DeviceID);
    }

    public byte[] getBytes()
    {
        int raw = getRawAddressUInt16().intValue();
        // Low byte first: 0x7A01 goes out as 01 7A.
        return new byte[] {(byte) raw, (byte) (raw >> 8)};
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof UMB_Address) && ((UMB_Address) obj).getRawAddressUInt16().equals(getRawAddressUInt16());
    }

    @Override
    public int hashCode()
    {
        return getRawAddressUInt16().intValue();
    }
}
