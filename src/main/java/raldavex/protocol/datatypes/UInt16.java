/*
 * Unsigned 16-bit value whose equality, hash code and text all use the masked value.
 */
package raldavex.protocol.datatypes;

/**
 * Unsigned 16-bit value, as UMB carries channel ids and addresses.
 */
public class UInt16
{
    private final int m_Value;

    public UInt16(int value)
    {
        // Only the low 16 bits are kept, so 0x12345 becomes 0x2345 and -1 becomes 65535.
        m_Value = value & 0xFFFF;
    }

    public UInt16(short value)
    {
        // The sign bit counts as value, so (short) -1 gives 65535.
        this(TypeConversion.shortToUnsignedInt(value));
    }

    public int intValue()
    {
        return m_Value;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof UInt16) && ((UInt16) obj).m_Value == m_Value;
    }

    @Override
    public int hashCode()
    {
        return m_Value;
    }

    @Override
    public String toString()
    {
        return Integer.toString(m_Value);
    }
}
