/*
 * Immutable record of time, position and motion for one measured value set; MeasValueSet keeps
 * only the latest one it is given.
 */
package raldavex.measure;

import java.util.Date;

/**
 * When and where a value set was measured; LocalOnly marks sets that are not for the cloud.
 */
public class MeasValueMeta
{
    public final Date Timestamp;
    public final double Latitude;
    public final double Longitude;
    public final float Direction;
    public final float Speed;
    public final float Accuracy;
    public final double Altitude;
    public final boolean LocationValid;
    public final boolean LocalOnly;

    /**
     * Latitude, longitude and altitude are doubles, while direction, speed and accuracy are
     * floats, so swapping two neighbours of the same type still compiles; keep callers in this
     * argument order.
     */
    public MeasValueMeta(Date timestamp, double latitude, double longitude, float direction, float speed, float accuracy,
                         double altitude, boolean locationValid, boolean localOnly)
    {
        Timestamp = timestamp;
        Latitude = latitude;
        Longitude = longitude;
        Direction = direction;
        Speed = speed;
        Accuracy = accuracy;
        Altitude = altitude;
        LocationValid = locationValid;
        LocalOnly = localOnly;
    }
}
