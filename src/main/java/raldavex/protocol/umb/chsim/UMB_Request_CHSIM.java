package raldavex.protocol.umb.chsim;

import java.nio.ByteBuffer;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

/**
 * Cloud simulator requests, all through one device command, 0x60, whose first payload byte is the
 * sub command and whose answer holds the status byte and the sub command:
 * <ul>
 * <li>0x01 set cloud height: metres (u16)</li>
 * <li>0x02 set cloud thickness: metres (u16)</li>
 * <li>0x03 set backlight: LED 1..3 (u8), on (u8, 0 or 1)</li>
 * <li>0x04 save the cloud settings to the sensor: -</li>
 * </ul>
 */
public class UMB_Request_CHSIM extends UMB_Request
{
    public static final byte CMD_CHSIM = 0x60;
    public static final byte SUB_CLOUD_HEIGHT = 0x01;
    public static final byte SUB_CLOUD_THICKNESS = 0x02;
    public static final byte SUB_CLOUD_BACKLIGHT = 0x03;
    public static final byte SUB_SAVE_SETTINGS = 0x04;

    /**
     * Private, so every request here goes through the 0x60 command.
     */
    private UMB_Request_CHSIM(UMB_Address to, UMB_Address from, byte[] payload)
    {
        super(to, from, CMD_CHSIM, payload);
    }

    /**
     * Sub command, then metres as u16 low byte first: a height of 1200 gives 01 B0 04.
     */
    private static UMB_Request_CHSIM genMetres(UMB_Address to, UMB_Address from, byte subCommand, UInt16 metres)
    {
        ByteBuffer payload = newPayload(3);
        payload.put(subCommand);
        payload.putShort((short) metres.intValue());
        return new UMB_Request_CHSIM(to, from, payload.array());
    }

    public static UMB_Request_CHSIM Gen_SetCloudHeight(UMB_Address to, UMB_Address from, UInt16 height)
    {
        return genMetres(to, from, SUB_CLOUD_HEIGHT, height);
    }

    public static UMB_Request_CHSIM Gen_SetCloudThickness(UMB_Address to, UMB_Address from, UInt16 thickness)
    {
        return genMetres(to, from, SUB_CLOUD_THICKNESS, thickness);
    }

    public static UMB_Request_CHSIM Gen_SetCloudBacklight(UMB_Address to, UMB_Address from, int led, boolean on)
    {
        // led goes out as given, without a 1..3 check; on is sent as 1, off as 0.
        return new UMB_Request_CHSIM(to, from, new byte[] {SUB_CLOUD_BACKLIGHT, (byte) led, (byte) (on ? 1 : 0)});
    }

    public static UMB_Request_CHSIM Gen_SaveCloudSettings(UMB_Address to, UMB_Address from)
    {
        return new UMB_Request_CHSIM(to, from, new byte[] {SUB_SAVE_SETTINGS});
    }
}
