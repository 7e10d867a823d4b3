/*
 * Represents one configuration entry: a fixed address, name, value count, data type and read-only
 * flag, plus a changeable byte buffer that holds the current value and a flag that records whether
 * the value was changed. getDataSize gives the byte length that the type and count imply.
 * getValueString and setValueString convert the buffer to and from text, and setDataValue swaps in
 * a buffer directly. Reads follow the buffer's own byte order, so a buffer wrapped from an array
 * has Java's default big-endian order.
 */
package raldavex.protocol.umb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import raldavex.protocol.L2PUMB_Frame;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;

@SuppressWarnings("unused")
public class UMB_ConfigurationParm
{
    public final UInt16 Address;
    public final String Name;
    public final int ValCount;
    public final UMB_ConfigDataType DataType;
    /**
     * Null until a value is first set; while it is null, getValueString reports "UNKNOWN" and the
     * fixed-width branches of setValueString fail.
     */
    private ByteBuffer m_DataValue;
    private boolean m_ForceWrite;
    public final boolean ReadOnly;
    /**
     * Set by every successful setValueString, and by setDataValue once a buffer already exists.
     */
    private boolean m_Modified;

    public UMB_ConfigurationParm(UInt16 address, UMB_ConfigDataType type, int count, boolean readOnly, String name)
    {
        Address = address;
        Name = name;
        ValCount = count;
        DataType = type;
        m_DataValue = null;
        m_ForceWrite = false;
        ReadOnly = readOnly;
        m_Modified = false;
    }

    public boolean isModified()
    {
        return m_Modified;
    }

    /**
     * Bytes the entry takes: CFG_U32 with a count of 3 gives 12, and CFG_U16 with a count of 2
     * gives 4; strings and the one-byte types give the count itself.
     */
    public int getDataSize()
    {
        int rc = 1;
        switch(DataType)
        {
            case CFG_STR:
                rc = ValCount;
                break;
            case CFG_F32:
            case CFG_U32:
            case CFG_S32:
                rc = ValCount * 4;
                break;
            case CFG_U16:
            case CFG_S16:
                rc = ValCount * 2;
                break;
            default:
                rc = ValCount;
        }
        return rc;
    }

    public String getValueString()
    {
        if(m_DataValue == null)
            return "UNKNOWN";

        /**If there is more than 1 value it's displayed as Hex String,
         * except it's a String, so it makes no sense to display it as Hex string */
        if(ValCount > 1 && DataType != UMB_ConfigDataType.CFG_STR)
        {
            return TypeConversion.byteArrayToHexString(m_DataValue.array());
        }
        else{
            switch(DataType)
            {
                case CFG_F32:
                    return Float.toString(m_DataValue.getFloat(0));

                case CFG_U32:
                    return Long.toString(TypeConversion.intToUnsignedLong(m_DataValue.getInt(0)));
                case CFG_S32:
                    return Long.toString(m_DataValue.getInt(0));

                case CFG_U16:
                    // Masking reads the 16 bits as unsigned, so the bytes FF FF give 65535 instead
                    // of -1.
                    return Integer.toString(m_DataValue.getShort(0)&0xFFFF);
                case CFG_S16:
                    return Integer.toString(m_DataValue.getShort(0));

                case CFG_STR:
                    try {
                        // trim removes the zero bytes that pad a shorter string, because it strips
                        // every character up to and including a space.
                        return new String(m_DataValue.array(),L2PUMB_Frame.FrameCharset).trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                default:
                    return Byte.toString(m_DataValue.get(0));
            }
        }
    }

    /**
     * Returns false, and leaves the entry as it was, when the text is no value of this type or
     * there is no buffer for it yet.
     */
    public boolean setValueString(String str)
    {
        if(ValCount > 1 && DataType != UMB_ConfigDataType.CFG_STR)
        {
            // The decoded hex replaces the whole buffer, so the length of the text decides the
            // stored size.
            m_DataValue = ByteBuffer.wrap(TypeConversion.hexStringToByteArray(str));
        }else{
            try{
                switch(DataType)
                {
                    case CFG_F32:
                        // These cases assume a buffer of the right size already exists; if it is
                        // null the exception is caught, printed, and false is returned.
                        m_DataValue.clear();
                        m_DataValue.putFloat(0, Float.parseFloat(str));
                        break;

                    case CFG_U32:
                    case CFG_S32:
                        m_DataValue.clear();
                        // Parsing as a long accepts unsigned values up to 4294967295, and the cast
                        // keeps the low 32 bits: "4294967295" stores FF FF FF FF, which reads back
                        // as 4294967295 for CFG_U32 or -1 for CFG_S32.
                        m_DataValue.putInt(0,(int)Long.parseLong(str));
                        break;

                    case CFG_U16:
                    case CFG_S16:
                        m_DataValue.clear();
                        m_DataValue.putShort(0,(short)(Integer.parseInt(str)&0xFFFF));
                        break;

                    case CFG_STR:
                        byte[] tmpArray = str.getBytes(StandardCharsets.US_ASCII);
                        int putLength;
                        // For example, with capacity 8 the text "ABCDEFGHIJ" stores "ABCDEFG"
                        // followed by one zero byte.
                        if(tmpArray.length > m_DataValue.capacity())
                        {
                            // Make sure we don't write more data than we have in the buffer
                            putLength = m_DataValue.capacity()-1;
                        }else{
                            putLength = tmpArray.length;
                        }
                        // Zeroing first clears the tail of a previous longer string, so it cannot
                        // reappear after the new text.
                        Arrays.fill(m_DataValue.array(), (byte) 0);
                        m_DataValue.clear();
                        m_DataValue.position(0);
                        m_DataValue.put(tmpArray,0,putLength);
                        break;

                    default:
                        // Allocates a fresh one-byte buffer instead of reusing the old one; text
                        // outside -128..127 throws, so the method returns false.
                        m_DataValue = ByteBuffer.allocate(1).put(0,Byte.parseByte(str));
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        m_Modified = true;
        return true;
    }

    public ByteBuffer getDataValue()
    {
        return m_DataValue;
    }

    public void setDataValue(byte[] DataVal)
    {
        // The first assignment onto a null buffer leaves the flag clear; later assignments mark
        // the entry modified even when the bytes are equal.
        if(m_DataValue != null)
        {
            m_Modified = true;
        }
        m_DataValue = ByteBuffer.wrap(DataVal);
    }

    public void setDataValue(ByteBuffer DataVal)
    {
        if(m_DataValue != null)
        {
            m_Modified = true;
        }
        // Keeps the caller's buffer object itself, so its byte order and any later writes through
        // it apply to this entry.
        m_DataValue = DataVal;
    }

    protected void setForceWrite(boolean forceWrite)
    {
        m_ForceWrite = forceWrite;
    }
}
