/*
 * Holds one typed value as raw little-endian bytes and converts it to text or to a Java number
 * according to its numeric type code. The constructor wraps the caller's array, and getString and
 * the get...Value methods read from index 0 with absolute gets, so the buffer's position never
 * matters to them. Each getter accepts only the codes whose range fits its return type and throws
 * ClassCastException for any other code. createFromString works the other way, parsing text into a
 * buffer of the width the code needs.
 */
package raldavex.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.datatypes.TypeConversion;

public class L2PUMB_DataValue
{
    /**
     * Read little-endian from index 0, so the bytes {0x34, 0x12} read as the short 0x1234 = 4660.
     */
    private final ByteBuffer m_Data;
    /**
     * Type code that chooses how the bytes are read: 16 and 17 are one byte (unsigned, signed), 18
     * and 19 two bytes, 20 and 21 four bytes, 22 a float and 23 a double; other codes give "--" or
     * an exception.
     */
    public final Byte Datatype;
    public L2PUMB_DataValue(byte datatype, byte[] data)
    {
        Datatype = datatype;
        m_Data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String getString()
    {
        return getString(false);
    }
    
    /**
     * Wraps the number in braces, in decimal or hex: with code 16 and the byte 0xFF the result is
     * "{255}" or "{FF}", while code 17 reads the same byte as -1.
     */
    public String getString(boolean isHex)
    {
        String formatString = "{%d}";
        if(isHex)
            formatString = "{%X}";
        
        switch(Datatype)
        {
            case 16:
                // Unsigned codes are widened to the next larger type first, so the top bit is not
                // read as a sign.
                return String.format(formatString,TypeConversion.byteToUnsignedInt(m_Data.get(0)));

            case 17:
                return String.format(formatString,m_Data.get(0));

            case 19:
                return String.format(formatString,m_Data.getShort(0));

            case 18:
                return String.format(formatString,TypeConversion.shortToUnsignedInt(m_Data.getShort(0)));

            case 21:
                return String.format(formatString,m_Data.getInt(0));

            case 20:
                return String.format(formatString,TypeConversion.intToUnsignedLong(m_Data.getInt(0)));

            case 22:
                // Floating codes have no hex form and return "-"; the decimal form always has six
                // decimals, e.g. 1.5 gives "1.500000", with the default locale's separator.
                if(isHex)
                    return "-";
                return String.format("%.06f",m_Data.getFloat(0));

            case 23:
                if(isHex)
                    return "-";
                return String.format("%.06f",m_Data.getDouble(0));

            default:
                return "--";
        }
    }

    public byte getByteValue() throws ClassCastException
    {
        // Only the signed one-byte code is accepted, because an unsigned byte above 127 would not
        // fit.
        if(Datatype.byteValue() == 17)
            return m_Data.get(0);

        throw new ClassCastException("Converting '"+L2PUMB_DataType.GetName(Datatype.byteValue())+"' to short not possible");
    }

    public short getShortValue() throws ClassCastException
    {
        int tmpVal;
        // Unsigned bytes give 0..255 and signed bytes are sign-extended, so both fit a short; the
        // two-byte unsigned code and all wider codes are rejected.
        switch (Datatype)
        {
            case 16:
                tmpVal = TypeConversion.byteToUnsignedInt(m_Data.get(0));
                break;
            case 19:
                return m_Data.getShort(0);
            case 17:
                tmpVal = m_Data.get(0);
                break;
            default:
                throw new ClassCastException("Converting '"+L2PUMB_DataType.GetName(Datatype.byteValue())+"' to short not possible");
        }
        return (short)tmpVal;
    }

    public int getIntValue()
    {
        int tmpVal;
        // Codes 16 to 19 and 21 fit an int; code 20, whose unsigned range reaches 4294967295, is
        // not accepted here.
        switch (Datatype)
        {
            case 16:
                tmpVal = TypeConversion.byteToUnsignedInt(m_Data.get(0));
                break;
            case 18:
                tmpVal = TypeConversion.shortToUnsignedInt(m_Data.getShort(0));
                break;
            case 21:
                return m_Data.getInt(0);
            case 17:
                tmpVal = m_Data.get(0);
                break;
            case 19:
                tmpVal = m_Data.getShort(0);
                break;
            default:
                throw new ClassCastException("Converting '"+L2PUMB_DataType.GetName(Datatype.byteValue())+"' to short not possible");
        }
        return tmpVal;
    }

    public float getFloatValue()
    {
        float tmpVal;
        // Code 20 is widened to a long before the conversion, so 0xFFFFFFFF becomes about 4.29e9
        // rather than -1; code 23 is rejected, and integers above 2^24 may round in a float.
        switch (Datatype)
        {
            case 16:
                tmpVal = TypeConversion.byteToUnsignedInt(m_Data.get(0));
                break;
            case 18:
                tmpVal = TypeConversion.shortToUnsignedInt(m_Data.getShort(0));
                break;
            case 17:
                tmpVal = m_Data.get(0);
                break;
            case 19:
                tmpVal = m_Data.getShort(0);
                break;
            case 21:
                tmpVal = m_Data.getInt(0);
                break;
            case 20:
                return TypeConversion.intToUnsignedLong(m_Data.getInt(0));
            case 22:
                return m_Data.getFloat(0);
            default:
                throw new ClassCastException("Converting '"+L2PUMB_DataType.GetName(Datatype.byteValue())+"' to short not possible");
        }
        return tmpVal;
    }

    public double getDoubleValue()
    {
        double tmpVal;
        // Accepts every code the class reads, and all the integer codes convert to double exactly.
        switch (Datatype)
        {
            case 16:
                tmpVal = TypeConversion.byteToUnsignedInt(m_Data.get(0));
                break;
            case 18:
                tmpVal = TypeConversion.shortToUnsignedInt(m_Data.getShort(0));
                break;
            case 17:
                tmpVal = m_Data.get(0);
                break;
            case 19:
                tmpVal = m_Data.getShort(0);
                break;
            case 21:
                tmpVal = m_Data.getInt(0);
                break;
            case 20:
                return TypeConversion.intToUnsignedLong(m_Data.getInt(0));
            case 22:
                return m_Data.getFloat(0);
            case 23:
                return m_Data.getDouble(0);
            default:
                throw new ClassCastException("Converting '"+L2PUMB_DataType.GetName(Datatype.byteValue())+"' to short not possible");
        }
        return tmpVal;
    }

    /**
     * Builds a new value from decimal text without using this object's state. It returns null for
     * unknown codes. The parse methods throw NumberFormatException when the text is outside the
     * signed Java type's range, e.g. "200" for either one-byte code.
     */
    public L2PUMB_DataValue createFromString(String str, byte type)
    {
        L2PUMB_DataValue rc = null;
        switch (type)
        {
            case 16:
            case 17:
                rc = new L2PUMB_DataValue(type,new byte[1]);
                // A relative put at position 0 of the fresh buffer, written little-endian.
                rc.m_Data.put(Byte.valueOf(str));
                break;

            case 18:
            case 19:
                rc = new L2PUMB_DataValue(type,new byte[2]);
                rc.m_Data.putShort(Short.valueOf(str));
                break;
            case 20:
            case 21:
                rc = new L2PUMB_DataValue(type,new byte[4]);
                rc.m_Data.putInt(Integer.valueOf(str));
                break;
            case 22:
                rc = new L2PUMB_DataValue(type,new byte[4]);
                rc.m_Data.putFloat(Float.valueOf(str));
                break;
            case 23:
                rc = new L2PUMB_DataValue(type,new byte[8]);
                rc.m_Data.putDouble(Double.valueOf(str));
                break;
            default:
                rc = null;
                break;
        }

        return rc;
    }
}
