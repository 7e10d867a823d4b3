/*
 * Checks how UMB frames are built, parsed, validated and matched, and how configuration entries
 * and data values convert. Device answers are built with CHSimDevice's channel, frame and crc16
 * helpers, and multiChannelAnswer gives most tests a two-channel answer with a chosen status.
 * queryDevice links UMB_Frame.UMBQuery to a device thread through two pipe pairs, which is how
 * timeouts and retries are tested.
 */
package raldavex.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigDataType;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.stubs.CHSimDevice;

/**
 * The UMB frame rules the device jobs rest on; answers are framed by the stand-in device's own code.
 */
public class UmbProtocolTest
{
    /**
     * As raw 16-bit addresses these read 0xC001 and 0xF001: the class in the top four bits and the
     * id in the low byte (12 << 12 | 1 = 0xC001).
     */
    private static final UMB_Address DEVICE = new UMB_Address(12, 1);
    private static final UMB_Address MASTER = new UMB_Address(15, 1);

    private static byte[] multiChannelAnswer(int status)
    {
        // Channel 610 of type 18 holds bytes B8 0B, which is 3000 read little-endian; channel 4021
        // of type 22 holds −12.5 as a little-endian float.
        byte[] height = CHSimDevice.channel(610, 18, new byte[] {(byte) 0xB8, 0x0B});
        byte[] temperature = CHSimDevice.channel(4021, 22, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(-12.5f).array());
        byte[] data = new byte[1 + height.length + temperature.length];
        // The payload starts with the channel count, 2, followed by the two channel blocks.
        data[0] = 2;
        System.arraycopy(height, 0, data, 1, height.length);
        System.arraycopy(temperature, 0, data, 1 + height.length, temperature.length);
        return CHSimDevice.frame(0xF001, 0xC001, 0x2F, status, data);
    }

    @Test
    public void multiChannelRequestParsesBackWithItsCrc()
    {
        UMB_Request request = UMB_Request.Gen_ReadMultiChannelDataRequest(DEVICE, MASTER, new UInt16[] {new UInt16(610), new UInt16(4021)});
        byte[] raw = request.RawFrame.array();
        // The CRC covers everything before the last three bytes and is stored low byte first in
        // the two bytes after that.
        int crc = CHSimDevice.crc16(raw, raw.length - 3);
        assertEquals(crc & 0xFF, raw[raw.length - 3] & 0xFF);
        assertEquals(crc >> 8, raw[raw.length - 2] & 0xFF);

        // The request parses back with its payload: count 2, then 610 as 62 02 and 4021 as B5 0F,
        // both little-endian.
        UMB_Response parsed = UMB_Response.parse(raw, UMB_Request.class);
        assertTrue(parsed.checkCRC());
        assertEquals(0x2F, parsed.getCommand());
        assertEquals(0xC001, parsed.To.getRawAddressUInt16().intValue());
        assertEquals(0xF001, parsed.From.getRawAddressUInt16().intValue());
        assertArrayEquals(new byte[] {2, 0x62, 0x02, (byte) 0xB5, 0x0F}, parsed.getPayload());
    }

    @Test
    public void multiChannelAnswerYieldsChannelValuesAndTypes()
    {
        UMB_Response response = UMB_Response.parse(multiChannelAnswer(0), UMB_Request.class);
        assertTrue(response.isValid());
        List<L2PUMB_ChannelValue> values = response.getResponseData().getChannelValues();
        assertEquals(2, values.size());
        assertEquals(new UInt16(610), values.get(0).ChannelID);
        assertEquals(18, (int) values.get(0).DataValue.Datatype);
        assertEquals(3000, values.get(0).DataValue.getIntValue());
        assertEquals(new UInt16(4021), values.get(1).ChannelID);
        assertEquals("float", L2PUMB_DataType.GetName(values.get(1).DataValue.Datatype));
        assertEquals(-12.5f, values.get(1).DataValue.getFloatValue(), 0f);
    }

    @Test
    public void brokenAnswersAreRejected()
    {
        byte[] wrongCrc = multiChannelAnswer(0);
        // Flipping one CRC bit or sending a nonzero status still parses but gives an invalid
        // answer, while a frame cut short by one byte or down to 5 bytes does not parse at all.
        wrongCrc[wrongCrc.length - 3] ^= 0x01;
        assertFalse(UMB_Response.parse(wrongCrc, UMB_Request.class).isValid());

        assertFalse(UMB_Response.parse(multiChannelAnswer(0x10), UMB_Request.class).isValid());

        byte[] answer = multiChannelAnswer(0);
        assertNull(UMB_Response.parse(Arrays.copyOf(answer, answer.length - 1), UMB_Request.class));
        assertNull(UMB_Response.parse(Arrays.copyOf(answer, 5), UMB_Request.class));
    }

    @Test
    public void answerToOtherChannelsDoesNotMatchTheRequest()
    {
        UMB_Request request = UMB_Request.Gen_ReadMultiChannelDataRequest(DEVICE, MASTER, new UInt16[] {new UInt16(610)});
        // The request asks only for 610 but the answer carries 610 and 4021, so the two do not
        // match.
        assertFalse(UMB_Frame.verifyReqRespMatch(request, UMB_Response.parse(multiChannelAnswer(0), UMB_Request.class)));
    }

    /** Queries a device thread that lets the first `unanswered` requests go and answers the next one. */
    private static UMB_Response queryDevice(UMB_Request request, int unanswered, int retries) throws Exception
    {
        // appIn reads what the device writes to deviceOut, and deviceIn reads what the app writes
        // to appOut.
        PipedInputStream appIn = new PipedInputStream();
        PipedOutputStream deviceOut = new PipedOutputStream(appIn);
        PipedInputStream deviceIn = new PipedInputStream();
        PipedOutputStream appOut = new PipedOutputStream(deviceIn);

        Thread device = new Thread(() -> {
            try {
                byte[] frame = new byte[request.getRawFrameSize()];
                // Reads unanswered + 1 frames and checks that each equals the request, so a retry
                // must resend the same bytes.
                for (int i = 0; i <= unanswered; i++) {
                    // polled: a blocked read sees a write without flush only after up to 1 s
                    while (deviceIn.available() < frame.length) Thread.sleep(2);
                    deviceIn.read(frame);
                    assertArrayEquals(request.RawFrame.array(), frame);
                }
                deviceOut.write(multiChannelAnswer(0));
                deviceOut.flush();
                Thread.sleep(1000);  // keep the writing end alive while the app reads
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        device.setDaemon(true);
        device.start();
        // join waits out the device thread's one-second sleep, so each call takes at least that
        // long.
        UMB_Response response = UMB_Frame.UMBQuery(request, UMB_Frame.UMB_TIMEOUT_LONG, retries, appIn, appOut);
        device.join();
        return response;
    }

    @Test
    public void queryOverStreamsReturnsTheAnswerOrTimesOut() throws Exception
    {
        UMB_Request request = UMB_Request.Gen_ReadMultiChannelDataRequest(DEVICE, MASTER, new UInt16[] {new UInt16(610), new UInt16(4021)});
        UMB_Response response = queryDevice(request, 0, 0);
        assertTrue(response.isValid());
        assertEquals(2, response.getResponseData().getChannelValues().size());

        // a device that answers too slowly once is asked again while retries remain
        assertTrue(queryDevice(request, 1, 1).isValid());

        try {
            // Nothing ever writes to the input pipe, so with no retries the query must end in
            // TimeoutException.
            UMB_Frame.UMBQuery(request, UMB_Frame.UMB_TIMEOUT_DEFAULT, 0, new PipedInputStream(new PipedOutputStream()), new PipedOutputStream(new PipedInputStream()));
            fail("no answer must time out");
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void configurationEntriesRoundTripTheirTypes()
    {
        UMB_ConfigurationParm text = new UMB_ConfigurationParm(new UInt16(0x14), UMB_ConfigDataType.CFG_STR, 10, false, "DEVICE_DESCRIPTION");
        text.setDataValue(new byte[10]);
        // A 10-byte text entry keeps only 9 characters of a longer string, and a new value marks
        // the entry as modified.
        text.setValueString("a very long description");
        assertEquals("a very lo", text.getValueString());
        text.setValueString("short");
        assertEquals("short", text.getValueString());
        assertTrue(text.isModified());

        UMB_ConfigurationParm flag = new UMB_ConfigurationParm(new UInt16(0x3C), UMB_ConfigDataType.CFG_U8, 1, false, "LED_STATUS");
        // A U8 entry with no data yet reads "UNKNOWN"; after setValueString("1") it holds one byte
        // and reads "1".
        assertEquals("UNKNOWN", flag.getValueString());
        flag.setValueString("1");
        assertEquals("1", flag.getValueString());
        assertEquals(1, flag.getDataSize());

        UMB_ConfigurationParm offset = new UMB_ConfigurationParm(new UInt16(0x40), UMB_ConfigDataType.CFG_S16, 1, false, "OFFSET");
        // Bytes 38 FF read little-endian give 0xFF38, which is −200 as a signed 16-bit value.
        offset.setDataValue(ByteBuffer.wrap(new byte[] {0x38, (byte) 0xFF}).order(ByteOrder.LITTLE_ENDIAN));
        assertEquals("-200", offset.getValueString());
    }

    @Test
    public void dataValuesRoundTripTheDeviceTypes()
    {
        // The factory builds each value from a string and a type number: type 16 prints in braces,
        // type 17 keeps −5 as a byte and type 22 gives 23.5 as a float.
        L2PUMB_DataValue factory = new L2PUMB_DataValue((byte) 16, new byte[1]);
        assertEquals("{100}", factory.createFromString("100", (byte) 16).getString());
        assertEquals(-5, factory.createFromString("-5", (byte) 17).getByteValue());
        assertEquals(15000, factory.createFromString("15000", (byte) 18).getIntValue());
        assertEquals(40000f, factory.createFromString("40000", (byte) 20).getFloatValue(), 0f);
        assertEquals(23.5f, factory.createFromString("23.5", (byte) 22).getFloatValue(), 0f);
        // Two 0xFF bytes of type 18 print as hex, FFFF, when getString is passed true.
        assertEquals("{FFFF}", new L2PUMB_DataValue((byte) 18, new byte[] {-1, -1}).getString(true));
        try {
            // A type 20 value gives no int; getIntValue throws ClassCastException.
            new L2PUMB_DataValue((byte) 20, new byte[4]).getIntValue();
            fail("u32 does not fit an int");
        } catch (ClassCastException expected) {
        }
    }
}
