package raldavex.protocol.umb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.L2PUMB_Frame;
import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.L2PUMB_Protocol;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;

/**
 * UMB frame layer with addressing, request/response matching and a blocking query over streams.
 */
public abstract class UMB_Frame extends L2PUMB_Frame
{
    /*
     * Constants
     */
    protected static final byte UMB_FRAMEV_V1 = 0x10;
    protected static final byte UMB_FRAMEV_V2 = 0x20;

    public static final int UMB_TIMEOUT_DEFAULT = 60;// Timeout in ms
    public static final int UMB_TIMEOUT_LONG = 510;// Timeout in ms
    public static final int UMB_TIMEOUT_LONG_4X = UMB_TIMEOUT_LONG*4;// Timeout in ms

    protected static final int UMB_TO_ADDR_HB = 3;
    protected static final int UMB_TO_ADDR_LB = 2;
    protected static final int UMB_FROM_ADDR_HB = 5;
    protected static final int UMB_FROM_ADDR_LB = 4;

    protected static final int SUBCMD_IDX = 11;
    /**
     * Shared static receive buffer, so concurrent UMBQuery calls would overwrite each other.
     */
    private static final byte[] mByInBuf = new byte[MAX_FRAMELENGTH];
    private static final String TAG = UMB_Frame.class.getSimpleName();
    /*
     * Object Variables
     */
    public final UMB_Address To;
    public final UMB_Address From;


    protected UMB_Frame(UMB_Address to, UMB_Address from, ByteBuffer rawData, L2PUMB_FrameType t)
    {
        super(rawData,L2PUMB_Protocol.Protocol_UMB,t);
        To = to;
        From = from;
    }

    public byte getSubCommand() { return RawFrame.get(SUBCMD_IDX);}

    public static boolean verifyReqRespMatch(UMB_Request req, UMB_Response resp)
    {
        // Returns true when either side is null; an exception leaves the last result in rc.
        boolean rc = true;
        if (resp != null && req != null)
        {
            try
            {
                // Check command numbers
                if (resp.getCommand() != req.getCommand()) {
                    rc = false;
                }
                else
                {
                    rc = true;
                }

                // Response to command 0x23 - we need to check that the response belongs
                // to the requested channel

                ByteBuffer respPayload = ByteBuffer.wrap(resp.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer reqPayload = ByteBuffer.wrap(req.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                if(resp.getCommand() == 0x23 && respPayload.limit() >= 5 && reqPayload.limit() >= 4)
                {
                    UInt16 reqChannelID = new UInt16(reqPayload.getShort(2));
                    // The response channel sits one byte later than in the request because the
                    // response starts with a status byte.
                    UInt16 respChannelID = new UInt16(respPayload.getShort(3));
                    if(!reqChannelID.equals(respChannelID))
                    {
                        rc = false;
                    }
                }

                // Response to command 0x2F - we need to check that all channels in the
                // response were requested
                if(resp.getCommand() == UMB_Request.CMD_MULTI_CHANNEL && respPayload.limit() >= 2 && reqPayload.limit() >= 1)
                {
                    // Channel IDs are checked only when the status byte is 0; extra requested
                    // channels missing from the response are allowed.
                    if(respPayload.get(0) == 0x00)
                    {
                        // Create a unsorted list of Requested Channel IDs
                        byte reqChCount = reqPayload.get(0);
                        ArrayList<UInt16> reqChannelIDList = new ArrayList<>();
                        for (int i = 0; i < reqChCount; i++)
                        {
                            reqChannelIDList.add(new UInt16(reqPayload.getShort((i*2)+1)));
                        }
                        // Channels contained in the response
                        ArrayList<L2PUMB_ChannelValue> respChList = resp.getResponseData().getChannelValues();
                        for(L2PUMB_ChannelValue chData : respChList)
                        {
                            // Every returned channel must have been requested
                            if(!reqChannelIDList.contains(chData.ChannelID))
                            {
                                rc = false;
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return rc;
    }

    public static UMB_Response UMBQuery(UMB_Request umbRequest, int Timeout, int retries, InputStream is, OutputStream os)
            throws IOException, InterruptedException, TimeoutException {

        // Preparing the buffers
        byte[] byRawFrame = umbRequest.RawFrame.array();
        int bytesRead = 0;
        int headerLength = 7; // SOH,VERS,ADDR,ADDR,ADDR,ADDR,LEN
        int timeout;
        UMB_Response rc = null;

        // Sending the request/retry request in a loop, so we can retry the query, if it timed out
        while(retries >= 0 && rc == null)
        {
            // Stop if the last read reported the end of the stream
            if (bytesRead == -1)
                break;

            // Clean the InputStream
            int skipCount = is.available();
            is.skip(skipCount);

            // Clean the OutputStream
            os.flush();

            // Sending the frame
            os.write(byRawFrame,0,byRawFrame.length);

            // Checking if we got the base-response for the UMB-Frame, so we can get the Frame's length
            timeout = Timeout;
            // Polls in 10 ms steps, so waits are approximate and always rounded to 10 ms.
            while(is.available() < headerLength && timeout >= 0)
            {
                // Sleep the thread + Decrease timeout by the value we'll sleep
                timeout -= 10;
                Thread.sleep(10);
            }
            // Basic-Response timed out? Send again while retries remain
            if(timeout < 0)
            {
                if(retries-- > 0)
                    continue;
                throw new TimeoutException("Timeout waiting for basic response data");
            }

            // There should be data now, so read the basic-response
            is.read(mByInBuf, 0, headerLength);

            // Is it a valid UMB Frame?
            if(mByInBuf[SOH_IDX] != SOH_VAL || TypeConversion.byteToUnsignedInt(mByInBuf[LEN_IDX]) > (MAX_FRAMELENGTH - 5))
            {
                break; // We have no valid frame
            }

            // Check if we got we got the Frame's length and compare it with the actual data
            // (We need to add to the frameLength the STX,ETX,EOT and Checksum bytes for whole the frame)
            int frameLength = 5 + TypeConversion.byteToUnsignedInt(mByInBuf[LEN_IDX]);
            timeout = Timeout;
            while(is.available() < frameLength  && timeout >= 0) {
                // Sleep the thread - Decrease timeout by the value we'll sleep
                timeout -= 10;
                Thread.sleep(10);
            }

            // Complete frame timed out? Send again while retries remain
            if(timeout < 0)
            {
                if(retries-- > 0)
                    continue;
                throw new TimeoutException("Timeout waiting for complete response data");
            }

            // All bytes of the frame arrived now in the input stream, so read them...
            bytesRead = is.read(mByInBuf,headerLength, frameLength);

            // Parse the raw frame to response
            rc = UMB_Response.parse(mByInBuf,umbRequest.getClass());

            // A parse result of null uses up a retry and sends the request again.
            retries--;
        }
        return rc;
    }
}
