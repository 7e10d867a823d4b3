package raldavex.measure;

/**
 * A channel stored in the database, with its enabled flag.
 */
public class MeasChannel
{
    public final MeasChannelID ID;
    public final boolean Enabled;

    /**
     * Both fields are final, so a changed enabled flag needs a new object.
     */
    public MeasChannel(MeasChannelID id, boolean enabled)
    {
        ID = id;
        Enabled = enabled;
    }
}
