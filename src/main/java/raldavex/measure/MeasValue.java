/*
 * Builds its channel key from the three numbers, so values can be stored and looked up by
 * MeasChannelID.
 */
package raldavex.measure;

/**
 * One measured value with its channel status.
 */
public class MeasValue
{
    public final float Value;
    public final int Status;
    public final MeasChannelID ID;

    public MeasValue(float value, int status, int station, int device, int channel)
    {
        Value = value;
        Status = status;
        ID = new MeasChannelID(station, device, channel);
    }
}
