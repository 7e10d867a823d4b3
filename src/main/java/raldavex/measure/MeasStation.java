/*
 * Holds one station number; nothing else.
 */
package raldavex.measure;

public class MeasStation
{
    public final int StationID;

    public MeasStation(int stationID)
    {
        StationID = stationID;
    }
}
