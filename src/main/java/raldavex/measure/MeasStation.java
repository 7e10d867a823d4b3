package raldavex.measure;

public class MeasStation
{
    public final int StationdID;

    public MeasStation(int stationID)
    {
        StationdID = stationID;
    }
}
