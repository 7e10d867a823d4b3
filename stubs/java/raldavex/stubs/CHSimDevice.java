package raldavex.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the CHSIM cloud simulator device, the hardware at the far end of the Bluetooth
 * link, which cannot be had here. A thread on the app's Robolectric Bluetooth socket reads each
 * UMB request frame, checks its CRC and answers as the device would, from and onto its own state
 * (cloud values, LEDs, EEPROM configuration, versions, status, received firmware). It frames its
 * answers with its own code, not the app's, so that a fault in the app's frames shows.
 *
 * Firmware image format (this stand-in's own): bytes 0..3 "CHFW", byte 4 the device class, byte 5
 * the software version, the rest anything. After 0x31 the device runs the image's version.
 */
public class CHSimDevice implements Runnable
{
    public static final int DEVICE_CLASS = 12;
    public static final int DEVICE_ID = 1;
    public static final String DEFAULT_DESCRIPTION = "Cloud simulator";

    // device state, public for the tests to set and read
    public volatile int cloudHeight = 3000;
    public volatile int cloudThickness = 1000;
    public final boolean[] backlight = new boolean[3];
    public volatile int savedHeight, savedThickness;
    public volatile boolean testMode, freeRun;
    public volatile int laserDensity = 85;
    public volatile int pulseFrequency = 40000;
    public volatile float temperature = 23.5f;
    public volatile int hwVersion = 12, swVersion = 10, blVersion = 11, projectID = 2001;
    public volatile int deviceStatus = 0, measureStatus = 0;
    public final byte[] eeprom = new byte[0x80];
    public volatile int queries = 0;
    private final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();

    private final InputStream mIn;
    private final OutputStream mOut;
    private volatile boolean mRunning = true;

    public CHSimDevice(BluetoothSocket socket)
    {
        mIn = shadowOf(socket).getOutputStreamSink();
        mOut = shadowOf(socket).getInputStreamFeeder();
        factoryDefaults();
    }

    public void factoryDefaults()
    {
        Arrays.fill(eeprom, (byte) 0);
        putString(0x00, 20, "CHSIM " + DEVICE_ID);
        putString(0x14, 40, DEFAULT_DESCRIPTION);
        eeprom[0x3C] = 1;   // LED_STATUS
        eeprom[0x3D] = 1;   // BT_CONFIGURED
        putString(0x40, 20, "Robolectric");
        putString(0x54, 17, "00:11:22:33:44:55");
    }

    private void putString(int address, int size, String value)
    {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, eeprom, address, Math.min(size, text.length));
    }

    public String getString(int address, int size)
    {
        return new String(eeprom, address, size, StandardCharsets.US_ASCII).trim();
    }

    public Thread start()
    {
        Thread thread = new Thread(this, "CHSIM stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void stop()
    {
        mRunning = false;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1024];
        int have = 0;
        while (mRunning) {
            try {
                int available = mIn.available();
                if (available == 0) {
                    Thread.sleep(2);
                    continue;
                }
                have += mIn.read(buffer, have, Math.min(available, buffer.length - have));
                while (have >= 7) {
                    int length = (buffer[6] & 0xFF) + 12;
                    if (buffer[0] != 0x01) {
                        length = 1;  // not the start of a frame: skip a byte
                    } else if (have < length) {
                        break;
                    } else {
                        byte[] answer = answer(Arrays.copyOf(buffer, length));
                        if (answer != null) {
                            mOut.write(answer);
                            mOut.flush();
                        }
                    }
                    System.arraycopy(buffer, length, buffer, 0, have - length);
                    have -= length;
                }
            } catch (IOException e) {
                have = 0;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------ framing (own code)

    public static int crc16(byte[] data, int length)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int x = (crc ^ data[i]) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                x = ((x & 1) == 1) ? (x >>> 1) ^ 0x8408 : x >>> 1;
            }
            crc = (crc >>> 8) ^ x;
        }
        return crc;
    }

    /**
     * An answer frame: status byte first in the payload.
     */
    public static byte[] frame(int to, int from, int command, int status, byte[] data)
    {
        int total = data.length + 15;
        byte[] f = new byte[total];
        f[0] = 0x01;
        f[1] = 0x10;
        f[2] = (byte) to;
        f[3] = (byte) (to >> 8);
        f[4] = (byte) from;
        f[5] = (byte) (from >> 8);
        f[6] = (byte) (data.length + 3);
        f[7] = 0x02;
        f[8] = (byte) command;
        f[9] = 0x10;
        f[10] = (byte) status;
        System.arraycopy(data, 0, f, 11, data.length);
        f[total - 4] = 0x03;
        int crc = crc16(f, total - 3);
        f[total - 3] = (byte) crc;
        f[total - 2] = (byte) (crc >> 8);
        f[total - 1] = 0x04;
        return f;
    }

    /**
     * One channel of a 0x2F answer: its length, status, id, type and value.
     */
    public static byte[] channel(int id, int type, byte[] value)
    {
        ByteBuffer b = ByteBuffer.allocate(value.length + 5).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) (value.length + 4)).put((byte) 0).putShort((short) id).put((byte) type).put(value);
        return b.array();
    }

    private static byte[] le(int bytes, long value)
    {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    // ------------------------------------------------------------ the device

    private byte[] answer(byte[] request)
    {
        int length = request.length;
        int crc = crc16(request, length - 3);
        int to = (request[2] & 0xFF) | ((request[3] & 0xFF) << 8);
        int from = (request[4] & 0xFF) | ((request[5] & 0xFF) << 8);
        if (request[7] != 0x02 || request[length - 4] != 0x03 || request[length - 1] != 0x04
                || (request[length - 3] & 0xFF) != (crc & 0xFF) || (request[length - 2] & 0xFF) != (crc >> 8)
                || to != ((DEVICE_CLASS << 12) | DEVICE_ID)) {
            return null;
        }
        queries++;
        int command = request[8] & 0xFF;
        ByteBuffer p = ByteBuffer.wrap(request, 10, (request[6] & 0xFF) - 2).slice().order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = 0;
        switch (command) {
            case 0x20:
                data.writeBytes(new byte[] {(byte) hwVersion, (byte) swVersion, (byte) blVersion});
                data.writeBytes(le(2, projectID));
                break;
            case 0x21: {
                int address = p.getShort(0) & 0xFFFF, size = p.get(2) & 0xFF;
                data.writeBytes(Arrays.copyOfRange(request, 10, 13));
                data.writeBytes(Arrays.copyOfRange(eeprom, address, address + size));
                break;
            }
            case 0x22: {
                int address = p.getShort(0) & 0xFFFF, size = p.get(2) & 0xFF;
                System.arraycopy(request, 13, eeprom, address, size);
                break;
            }
            case 0x25:
                factoryDefaults();
                break;
            case 0x26:
                data.writeBytes(new byte[] {(byte) deviceStatus, (byte) measureStatus});
                break;
            case 0x2D: {
                int sub = p.get(0) & 0xFF;
                if (sub == 0x10 || sub == 0x11) {
                    testMode = (sub == 0x10);
                } else if (sub == 0x33 || sub == 0x34) {
                    freeRun = (sub == 0x33);
                } else {
                    status = 0x10;
                }
                data.write(sub);
                break;
            }
            case 0x2F: {
                int count = p.get(0) & 0xFF;
                data.write(count);
                for (int i = 0; i < count; i++) {
                    data.writeBytes(channelValue(p.getShort(1 + 2 * i) & 0xFFFF));
                }
                break;
            }
            case 0x30:
                mFirmware.write(request, 13, p.get(2) & 0xFF);
                data.writeBytes(le(2, p.getShort(0)));
                break;
            case 0x31: {
                byte[] image = mFirmware.toByteArray();
                mFirmware.reset();
                if (image.length == p.getInt(0) && image.length > 6 && new String(image, 0, 4, StandardCharsets.US_ASCII).equals("CHFW")
                        && image[4] == DEVICE_CLASS) {
                    swVersion = image[5];
                } else {
                    status = 0x28;
                }
                break;
            }
            case 0x60: {
                int sub = p.get(0) & 0xFF;
                if (sub == 0x01) {
                    cloudHeight = p.getShort(1) & 0xFFFF;
                } else if (sub == 0x02) {
                    cloudThickness = p.getShort(1) & 0xFFFF;
                } else if (sub == 0x03 && p.get(1) >= 1 && p.get(1) <= 3) {
                    backlight[p.get(1) - 1] = p.get(2) != 0;
                } else if (sub == 0x04) {
                    savedHeight = cloudHeight;
                    savedThickness = cloudThickness;
                } else {
                    status = 0x10;
                }
                data.write(sub);
                break;
            }
            default:
                status = 0x10;  // unknown command
        }
        return frame(from, to, command, status, data.toByteArray());
    }

    private byte[] channelValue(int id)
    {
        switch (id) {
            case 610: return channel(id, 18, le(2, cloudHeight));
            case 615: return channel(id, 18, le(2, cloudThickness));
            case 701: case 702: case 703: return channel(id, 16, le(1, backlight[id - 701] ? 1 : 0));
            case 20101: return channel(id, 18, le(2, laserDensity));
            case 10300: return channel(id, 20, le(4, pulseFrequency));
            case 4021: return channel(id, 22, le(4, Float.floatToIntBits(temperature)));
            default: return new byte[] {5, 0x23, (byte) id, (byte) (id >> 8), 16, 0};  // unknown channel
        }
    }
}
