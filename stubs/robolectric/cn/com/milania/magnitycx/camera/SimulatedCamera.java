// STAND-IN: the USB thermal camera (vendor 0x833C, product 0x0001), simulated, for runs under
// Robolectric where no camera is attached. ShadowCameraConnection hands it the app's bulk
// transfers. It answers UsbCommunication's commands in the byte layouts the app reads, serves the
// calibration file on 0x84 and, between image start and stop, streams frames on 0x81 (a header
// transfer, pixel transfers, the last one ending with the tail) of a synthetic scene that changes
// from frame to frame. Pixels follow the DeviceController stand-in's raw rule: hundredths of a
// kelvin, little-endian 16 bit. Type, size, serial, versions and calibration size are set by the
// caller before attach().
package cn.com.milania.magnitycx.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimulatedCamera {
    public static final int VENDOR_ID = 0x833C, PRODUCT_ID = 0x0001;
    // command codes, as UsbCommunication sends and reads them
    public static final int P2D_GET_PARAMETER1 = 1807136363, P2D_GET_PARAMETER2 = 1807136364,
            P2D_GET_REMOTE_FILE_INFO = 1807136367, P2D_GET_REMOTE_FILE = 1807136368, P2D_SET_NUC = 1807136370,
            P2D_GET_IMAGE = 1807136371, P2D_STOP_GET_IMAGE = 1807136372, P2D_GET_DEVICE_LIFETIME = 1807136373,
            P2D_SET_LASER_STATE = 1807136374, P2D_SET_FRAME_RATE = 1807136377;
    private static final int D2P_SEND_PARAMETER1 = 1538635099, D2P_SEND_PARAMETER2 = 1538635100,
            D2P_SEND_REMOTE_FILE_INFO = 1538635102, D2P_CMD_HANDLED_ACK = 0x5BB5B55F, D2P_SEND_DEVICE_LIFETIME = 1538635105;
    private static final int IMG_START_CODE = 0x1BB1B11B, IMG_END_CODE = 0x1BB1B11C, HEADER_SIZE = 28, TAIL_SIZE = 28;
    private static final int CHUNK = 16384;

    static volatile SimulatedCamera attached;

    public int type = 2, width = 160, height = 120, serialNumber = 20261216, hwVersion = 0x000102, swVersion = 101;
    public int caliSize = 64 * 1024;
    public long caliDate = 20261201L;
    public int laserPos = (60 << 16) | 80;
    public int framesPerSecond = 15;
    /** Milliseconds to send each calibration chunk, as a real bulk pipe takes time. */
    public int caliChunkDelay = 40;
    /** When set, parameter 1 is answered with this instead (to feed the app a malformed reply). */
    public byte[] parameter1Override;
    public long pluggedAt;
    /** Every command the app sent, in order, with its payload. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());

    private final LinkedBlockingQueue<byte[]> cmdIn_ = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> caliIn_ = new LinkedBlockingQueue<>();
    private final ArrayDeque<byte[]> imgChunks_ = new ArrayDeque<>();
    private volatile boolean streaming_;
    private int sequence_;
    private long nextFrameAt_;
    private UsbDevice device_;

    public static SimulatedCamera current() {
        return attached;
    }

    /** Plugs the camera in: it joins UsbManager's list (with or without permission) and the attach broadcast goes out. */
    public UsbDevice attach(Context context, boolean hasPermission) {
        UsbEndpoint[] endpoints = {
                new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x05, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)};
        UsbInterface usbInterface = new UsbInterface(0, 0, "thermal", 0xFF, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device_ = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "milania", "Cx",
                "1.0", new UsbConfiguration[]{configuration}, String.valueOf(serialNumber), false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return String.valueOf(serialNumber);
                    }
                });
        pluggedAt = System.currentTimeMillis();
        attached = this;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device_, hasPermission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device_));
        return device_;
    }

    /** Unplugs it: transfers fail from now on and the detach broadcast goes out. */
    public void detach(Context context) {
        attached = null;
        streaming_ = false;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).removeUsbDevice(device_);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device_));
    }

    public boolean isStreaming() {
        return streaming_;
    }

    /** The commands sent so far with this code. */
    public List<byte[]> commands(int code) {
        List<byte[]> found = new ArrayList<>();
        synchronized (commands) {
            for (byte[] c : commands) if (le(c).getInt(0) == code) found.add(c);
        }
        return found;
    }

    /** One bulk transfer on endpoint address: bytes moved, or -1 when nothing came within timeout. */
    int transfer(int address, byte[] buffer, int offset, int length, int timeout) throws InterruptedException {
        if ((address & 0x80) == 0) {
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            if (length >= 4) onCommand(data);
            return length;
        }
        byte[] data;
        switch (address) {
            case 0x82: data = cmdIn_.poll(timeout, TimeUnit.MILLISECONDS); break;
            case 0x84: data = caliIn_.poll(timeout, TimeUnit.MILLISECONDS); break;
            case 0x81: data = nextImageTransfer(timeout); break;
            default: data = null;
        }
        if (data == null) return -1;
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        return n;
    }

    private void onCommand(byte[] data) {
        commands.add(data);
        int code = le(data).getInt(0);
        switch (code) {
            case P2D_GET_PARAMETER1:
                cmdIn_.add(parameter1Override != null ? parameter1Override : le(new byte[60]).putInt(D2P_SEND_PARAMETER1)
                        .putInt(serialNumber).putInt((type << 24) | hwVersion).putInt(swVersion).putInt(0)
                        .putInt(width).putInt(height).putInt(framesPerSecond).putInt(0).putInt(1).putInt(0)
                        .putInt(9).putInt(12).putInt(0).putInt(0).array());
                break;
            case P2D_GET_PARAMETER2:
                cmdIn_.add(le(new byte[60]).putInt(D2P_SEND_PARAMETER2).putInt(0).putInt(1).putInt(0)
                        .putShort((short) 0).putShort((short) 0).putInt(100).putInt(100).putInt(0).putInt(0)
                        .putInt(0).putInt(laserPos).putInt(0).putFloat(0f).putInt(0).putInt(0).array());
                break;
            case P2D_GET_REMOTE_FILE_INFO:
                cmdIn_.add(le(new byte[20]).putInt(D2P_SEND_REMOTE_FILE_INFO).putInt(caliSize).putInt(0).putLong(caliDate).array());
                break;
            case P2D_GET_REMOTE_FILE:
                ack(code);
                sendCalibration();
                break;
            case P2D_GET_DEVICE_LIFETIME:
                cmdIn_.add(le(new byte[8]).putInt(D2P_SEND_DEVICE_LIFETIME)
                        .putInt((int) (System.currentTimeMillis() - pluggedAt)).array());
                break;
            case P2D_GET_IMAGE:
                streaming_ = true;
                ack(code);
                break;
            case P2D_STOP_GET_IMAGE:
                streaming_ = false;
                ack(code);
                break;
            default:
                ack(code);
        }
    }

    private void ack(int code) {
        cmdIn_.add(le(new byte[8]).putInt(D2P_CMD_HANDLED_ACK).putInt(code).array());
    }

    private void sendCalibration() {
        Thread sender = new Thread(() -> {
            for (int sent = 0; sent < caliSize && attached == this; sent += CHUNK) {
                byte[] chunk = new byte[Math.min(CHUNK, caliSize - sent)];
                for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) ((sent + i) * 31 + serialNumber);
                try {
                    Thread.sleep(caliChunkDelay);
                } catch (InterruptedException e) {
                    return;
                }
                caliIn_.add(chunk);
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    private byte[] nextImageTransfer(int timeout) throws InterruptedException {
        synchronized (imgChunks_) {
            if (!streaming_) {
                Thread.sleep(Math.min(timeout, 20));
                return null;
            }
            if (imgChunks_.isEmpty()) {
                long wait = nextFrameAt_ - System.currentTimeMillis();
                if (wait > timeout) {
                    Thread.sleep(timeout);
                    return null;
                }
                if (wait > 0) Thread.sleep(wait);
                nextFrameAt_ = System.currentTimeMillis() + 1000 / framesPerSecond;
                makeFrame();
            }
            return imgChunks_.poll();
        }
    }

    /** Raw value of a temperature in thousandths of a degree Celsius. */
    public static int rawOf(int milliCelsius) {
        return (milliCelsius + 273150) / 10;
    }

    /**
     * The scene: a 25 degree background with a gentle gradient, a 60 degree spot circling the
     * centre and a 5 degree spot at the lower left, both moving with the frame sequence.
     */
    public int sceneTemperature(int x, int y, int sequence) {
        double angle = sequence * 0.2;
        int hx = (int) (width / 2 + width / 4 * Math.cos(angle)), hy = (int) (height / 2 + height / 4 * Math.sin(angle));
        int r = Math.max(2, width / 16);
        if ((x - hx) * (x - hx) + (y - hy) * (y - hy) <= r * r) return 60000;
        int cx = width / 5, cy = height * 4 / 5;
        if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) return 5000 + (sequence % 10) * 10;
        return 25000 + x * 2000 / width;
    }

    private void makeFrame() {
        int seq = sequence_++;
        imgChunks_.add(le(new byte[HEADER_SIZE]).putInt(IMG_START_CODE).putInt(seq).putInt(width * height * 2).array());
        ByteBuffer pixels = le(new byte[width * height * 2 + TAIL_SIZE]);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels.putShort((short) rawOf(sceneTemperature(x, y, seq)));
        }
        int fpaTemp = 30000;
        pixels.putInt(IMG_END_CODE).putInt(seq);
        if (type == 0 || type == 3 || type == 5 || type == 6) {
            pixels.putInt(fpaTemp).putInt(0);
        } else {
            pixels.putInt(0).putInt(0).putInt(fpaTemp - 500);
        }
        byte[] all = pixels.array();
        for (int start = 0; start < all.length; start += CHUNK) {
            int end = all.length - start <= CHUNK + TAIL_SIZE ? all.length : start + CHUNK;
            byte[] chunk = new byte[end - start];
            System.arraycopy(all, start, chunk, 0, chunk.length);
            imgChunks_.add(chunk);
            if (end == all.length) break;
        }
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
