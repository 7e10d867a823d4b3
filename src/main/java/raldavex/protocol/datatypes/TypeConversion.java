/*
 * Static helpers that read signed bytes, shorts and ints as unsigned values, and convert between
 * bytes and upper-case hex text with two digits per byte.
 */
package raldavex.protocol.datatypes;

/**
 * Unsigned widening and hex text of raw protocol bytes.
 */
public class TypeConversion
{
    public static int byteToUnsignedInt(byte b)
    {
        // The mask drops sign extension, so (byte) 0xFF gives 255 instead of -1.
        return b & 0xFF;
    }

    public static int shortToUnsignedInt(short s)
    {
        return s & 0xFFFF;
    }

    public static long intToUnsignedLong(int i)
    {
        return i & 0xFFFFFFFFL;
    }

    public static String byteArrayToHexString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex)
    {
        // An odd last character is dropped, and non-hex text throws NumberFormatException; "0AFF"
        // gives {0x0A, (byte) 0xFF}.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
