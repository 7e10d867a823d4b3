package raldavex.protocol;

/**
 * Names of the data types that L2PUMB_DataValue decodes.
 */
public class L2PUMB_DataType
{
    private static final String[] NAMES = {"u8", "s8", "u16", "s16", "u32", "s32", "float", "double"};

    public static String GetName(byte type)
    {
        // Types 16..23 map in table order: 16 gives u8, 22 gives float.
        return (type >= 16 && type <= 23) ? NAMES[type - 16] : "unknown";
    }
}
