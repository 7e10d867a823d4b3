package raldavex.utils;

public class Utils
{
    /**
     * Version number as text, the last digit after the point: 12 gives "1.2".
     */
    public static String getVersionString(int version)
    {
        // Only the last digit goes after the point: 105 gives "10.5".
        return (version / 10) + "." + (version % 10);
    }
}
