/*
 * Opens a USB device, claims its first interface and maps five bulk endpoints by address: command
 * out and in, calibration out and in, and image in. connect() runs a command handshake that reads
 * two parameter blocks and calibration-file info into the shared MagApplication.magParameter. If
 * no matching calibration file is stored, ThreadCaliRecv downloads one first. startTransfer() then
 * hands the parameters to DeviceController and starts ThreadImgRecv, which assembles frames
 * between header and tail packets into imgExchangeBuf1_. ThreadImgProcess copies that buffer out
 * under condImgProcess_ and pushes it to DeviceController, while handler_ reports progress and
 * handles device-lifetime queries on the thread that built this object. Calls must go constructor,
 * connect(), disconnect().
 */
package cn.com.milania.magnitycx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import cn.com.milania.magnitycx.ImageViewer;
import cn.com.milania.magnitycx.MagApplication;
import cn.com.milania.magnitycx.R;
import cn.com.milania.magnitycx.log.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbCommunication implements DeviceController.ShutterCallBack {
    /**
     * Set true in startTransfer() before the receiver thread starts, because that thread loops
     * only while it is true; stopTransfer() clears it and then joins the thread.
     */
    private volatile boolean connected_ = false;
    /**
     * Checked by the processing thread before each wait and after each push; stopTransfer() sets
     * it and then wakes the thread so it can see the flag.
     */
    private volatile boolean isExitThreadImgProcess_;
    /**
     * Monitor and notified latch for handing one frame from receiver to processor. The flag keeps
     * a notify sent before the processor waits from being lost. Frames that arrive while the
     * processor is busy overwrite the buffer, so only the newest is processed.
     */
    private WaitCondition condImgProcess_ = new WaitCondition();
    /**
     * Written by the receiver and read by the processor, both only while holding
     * condImgProcess_.cond.
     */
    private byte[] imgExchangeBuf1_;
    /**
     * Raw temperatures taken from the tail of the last accepted frame; they are read together with
     * the buffer under the same monitor.
     */
    private volatile int fpaTemp_;
    private volatile int camTemp_;
    /**
     * Polled once per loop by ThreadCaliRecv, so a stop waits at most for the current calibration
     * read to time out.
     */
    private volatile boolean isExitCaliRecvThread = false;
    /**
     * Set by parseCmd() when the device announces the file; the download thread then restarts
     * writing at offset zero.
     */
    private volatile boolean isToRecvFirstCaliPacket_ = false;

    public static final String MSG_SET_BASEPARAMETER = "set_baseparameter";
    public static final String MSG_TRIGGER_FFC = "trigger_ffc";

    /**
     * Passed as msg.obj or arg1 in progress messages, and handed back to IProgressCallback as
     * "which".
     */
    public static final int PROGRESS_CALI_ID = 0;
    public static final int PROGRESS_WAIT_FOR_CORRECT_STREAM_ID = 1;

    /**
     * Downloads the calibration file from the calibration-in endpoint in chunks and writes it to
     * caliPathName_, reporting progress through handler_. When exactly caliInfo.size bytes have
     * arrived, it closes the file and calls startTransfer() itself, so streaming starts on this
     * thread after a download.
     */
    private class ThreadCaliRecv extends Thread {
        public void run() {
            Logging.trace("Enter ThreadRemoteFileReceiver");

            byte[] recvbuf = new byte[MAX_RECEIVED_LEN];
            int totalSize = 0;
            int len;
            FileOutputStream out = null;
            // Progress messages are posted rather than called directly, so callbacks run on the
            // handler's thread and not on this worker.
            handler_.sendMessage(handler_.obtainMessage(PROGRESS_START, PROGRESS_CALI_ID));
            // t1 is taken once, so DOWNLOAD_CALI_TIMEOUT bounds the whole time spent in failed or
            // pathless reads counted from thread start, not from the last good chunk.
            long t1 = System.currentTimeMillis();
            while (true) {
                if (isExitCaliRecvThread)
                    break;

                // Caps each read at what is still missing. Example: size 100000 with 98304
                // received gives min(16384, 1696) = 1696, so the last read ends exactly at the
                // file size.
                int rxLen = Math.min(MAX_RECEIVED_LEN, MagApplication.magParameter.caliInfo.size - totalSize);
                len = recvCali(recvbuf, 0, rxLen, 800);
                // A failed read, or no target path yet, is retried until 5000 ms after thread
                // start have passed; only then is the download cancelled.
                if (len < 0 || caliPathName_.isEmpty()) {
                    if (System.currentTimeMillis() - t1 <= DOWNLOAD_CALI_TIMEOUT)
                        continue;
                    handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                    break;
                }

                // The device announced the file again, so bytes counted so far are dropped and the
                // file is reopened from the start below.
                if (isToRecvFirstCaliPacket_) {
                    isToRecvFirstCaliPacket_ = false;
                    totalSize = 0;
                }

                if (totalSize == 0) {
                    try {
                        // FileOutputStream truncates an existing file, so every restart writes
                        // from the beginning. A restart first closes the stream it replaces.
                        if (out != null)
                            out.close();
                        out = new FileOutputStream(caliPathName_);
                    } catch (Exception e) {
                        Logging.error("Receive remote file error 1.");
                        handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                        break;
                    }
                }

                // Guard that aborts the download if the running count ever passes the size
                // announced in the file info.
                totalSize += len;
                if (totalSize > MagApplication.magParameter.caliInfo.size) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Logging.error("Receive remote file error 2.");
                        handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                        break;
                    }
                    Logging.error("Receive remote file error 3.");
                    handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                    break;
                }

                try {
                    out.write(recvbuf, 0, len);
                } catch (Exception e) {
                    Logging.error("Receive remote file error 4.");
                    handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                    break;
                }

                // Multiplies in long because totalSize * 100 can pass the int range for files up
                // to 100 MiB. Example: 52428800 of 104857600 bytes gives 50. arg1 is the id and
                // arg2 the percent, as handleMessage expects.
                handler_.sendMessage(handler_.obtainMessage(PROGRESS_CHANGED, PROGRESS_CALI_ID, (int) ((long) totalSize * 100 / MagApplication.magParameter.caliInfo.size)));
                // Keeps reading until the count matches the announced size exactly.
                if (totalSize != MagApplication.magParameter.caliInfo.size)
                    continue;

                try {
                    out.close();
                } catch (Exception e) {
                    Logging.error("Receive remote file error 5.");
                    handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                    break;
                }

                Logging.info("Receive remote file succ.");

                // notify the finish of cali file receiving.
                handler_.sendMessage(handler_.obtainMessage(PROGRESS_FINISHED, PROGRESS_CALI_ID));

                // connect() returned 0 while the download ran, so streaming is started here with
                // the file just written.
                if (!startTransfer(caliPathName_)) { // start transferring
                    handler_.sendMessage(handler_.obtainMessage(PROGRESS_CANCEL, PROGRESS_CALI_ID));
                    Logging.error("SDK start fail.");
                    break;
                }

                // Success also leaves the loop; the thread then ends and is cleared by
                // stopCaliRecvThread().
                break;
            }

            // A cancelled download leaves its file open. Closing it again does nothing.
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
            Logging.trace("Leave ThreadRemoteFileReceiver");
        }
    }

    /**
     * Waits for the receiver's signal, copies the shared frame into a private buffer and applies
     * fpaTempFix, then pushes the frame into DeviceController under its lock. The viewer is told
     * about the new frame only when the push returned true.
     */
    private class ThreadImgProcess extends Thread {
        public void run() {
            Logging.trace("Enter ThreadImgProcess");
            // Two bytes per pixel. Example: 160x120 gives 38400 bytes, and the buffer adds 1024
            // bytes as the receiver's buffer does.
            int frameSize = MagApplication.magParameter.basePara1.fpaWidth * MagApplication.magParameter.basePara1.fpaHeight * 16 / 8;
            byte[] imgExchangeBuf2 = new byte[frameSize + 1024];
            while (true) {
                if (isExitThreadImgProcess_)
                    break;
                int fpaTemp, camTemp;
                synchronized (condImgProcess_.cond) {
                    // The loop guards against spurious wakeups; an interrupt is ignored and the
                    // thread waits again.
                    while (!condImgProcess_.notified) {
                        try {
                            condImgProcess_.cond.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Clearing the latch under the monitor means the next notify from the receiver
                    // wakes exactly one more round.
                    condImgProcess_.notified = false;
                    if (imgExchangeBuf2 == null) {
                        imgExchangeBuf2 = new byte[imgExchangeBuf1_.length];
                    }
                    // The copy happens under the monitor so the receiver cannot overwrite the
                    // buffer halfway; the slow push happens after the lock is released.
                    System.arraycopy(imgExchangeBuf1_, 0, imgExchangeBuf2, 0, imgExchangeBuf1_.length);
                    fpaTemp = fpaTemp_ + MagApplication.magParameter.basePara2.fpaTempFix;
                    camTemp = camTemp_ + MagApplication.magParameter.basePara2.fpaTempFix;
                }
                // DeviceController calls are bracketed by its global Lock/Unlock, as elsewhere in
                // this class, because the handler and startTransfer() use it from other threads.
                DeviceController.Lock();
                final boolean ret = DeviceController.pushFrame(imgExchangeBuf2, fpaTemp, camTemp);
                DeviceController.Unlock();
                // Checked again after the push so no viewer callback runs once stopTransfer() has
                // asked the thread to stop.
                if (isExitThreadImgProcess_)
                    break;
                if (ret && imgViewer_ != null)
                    imgViewer_.onNewFrameReceived(fpaTemp, camTemp);
            }

            Logging.trace("Leave ThreadImgProcess");
        }
    }

    /**
     * Rebuilds frames from bulk reads on the image-in endpoint. A read starting with
     * IMG_START_CODE opens a frame. Later reads are appended until the last TAIL_SIZE bytes start
     * with IMG_END_CODE. A frame is accepted only if its payload length equals width * height * 2.
     */
    private class ThreadImgRecv extends Thread {
        public void run() {
            int frameSize = MagApplication.magParameter.basePara1.fpaWidth * MagApplication.magParameter.basePara1.fpaHeight * 16 / 8;
            int imgRecvBufLength = frameSize + 1024;
            // Reuses the shared buffer from an earlier run when it is already large enough.
            if (imgExchangeBuf1_ == null || imgExchangeBuf1_.length < imgRecvBufLength) {
                imgExchangeBuf1_ = new byte[imgRecvBufLength];
            }

            Logging.trace("Enter ThreadImgReceiver");

            byte[] recvbuf = new byte[imgRecvBufLength];
            ByteBuffer bb;
            int index = 0, len;
            int frameCount = 0;
            boolean isReceivingFrame = false;
            long t1 = 0;

            while (connected_) {
                // Each read appends at index. The 200 ms timeout lets the loop see connected_
                // cleared soon after stopTransfer().
                len = recvImg(recvbuf, index, recvbuf.length - index, 200);
                if (len <= 0)
                    continue;

                // The header arrives as a transfer of its own; index is reset either way, so the
                // header bytes are overwritten and the frame payload is stored from offset 0.
                if (!isReceivingFrame) {
                    /*** find frame with correct header code ***/
                    if (len >= HEADER_SIZE) {
                        bb = ByteBuffer.wrap(recvbuf, 0, HEADER_SIZE);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        if (bb.getInt() == IMG_START_CODE)
                            isReceivingFrame = true;
                    }
                    index = 0;
                } else if (len >= HEADER_SIZE) {
                    /*** find frame with correct tail code ***/
                    bb = ByteBuffer.wrap(recvbuf, index + len - TAIL_SIZE, TAIL_SIZE);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    if (bb.getInt() != IMG_END_CODE) {
                        index += len;
                    } else if (index + len - TAIL_SIZE != frameSize) {
                        // tail code found but frame size is wrong
                        isReceivingFrame = false;
                        index = 0;
                    } else {
                        // correct frame found
                        isReceivingFrame = false;
                        index = 0;

                        // After the end code the tail holds the sequence number, then
                        // device-dependent fields: temperature and drop for ATK, C1, C1_PRO and
                        // CORE160, or one skipped int, drop and temperature for the others. The
                        // second temperature is derived from the first with a fixed offset of 500.
                        int seqNo = bb.getInt();
                        // receiving frame ends
                        long t = System.currentTimeMillis();

                        synchronized (condImgProcess_.cond) {
                            // Copies the whole receive buffer, payload and tail, into the shared
                            // buffer the processor reads.
                            System.arraycopy(recvbuf, 0, imgExchangeBuf1_, 0, recvbuf.length);
                            final int drop;
                            if (MagApplication.magParameter.basePara1.devType == DEV_TYPE_ATK ||
                                    MagApplication.magParameter.basePara1.devType == DEV_TYPE_C1 ||
                                    MagApplication.magParameter.basePara1.devType == DEV_TYPE_C1_PRO ||
                                    MagApplication.magParameter.basePara1.devType == DEV_TYPE_CORE160) {
                                fpaTemp_ = bb.getInt();
                                camTemp_ = fpaTemp_ - 500;
                                drop = bb.getInt();
                            } else {
                                bb.getInt();
                                drop = bb.getInt();
                                camTemp_ = bb.getInt();
                                fpaTemp_ = camTemp_ + 500;
                            }
                            // Only drop values 0 and 1 wake the processor; any other value leaves
                            // it asleep, though the shared buffer already holds this frame.
                            if (drop == 0 || drop == 1) {
                                condImgProcess_.notified = true;
                                condImgProcess_.cond.notify();
                            }
                        }

                        if (imgViewer_ != null) {
                            // query the device lifetime every 16 frames until image and temperature are stable
                            if (frameCount == 0 || !imgViewer_.getTempStableFlag()
                                    || imgViewer_.getImageStableCounter() != 0) {
                                if ((frameCount & 0x0000000F) == 0)
                                    handler_.sendEmptyMessage(QUERY_DEVICE_LIFETIME);
                                frameCount++;
                            }
                        }

                        if (MagApplication.isShowFps) {
                            if (t1 != 0L) {
                                lock_.lock();
                                // Stores the interval since the previous accepted frame in a slot
                                // chosen by sequence number; the double modulo keeps the index
                                // non-negative. Example: seqNo -3 gives (-3 + 20) % 20 = 17.
                                ticks_[((seqNo % ticks_.length) + ticks_.length) % ticks_.length] = t - t1;
                                lock_.unlock();
                            }
                            t1 = t;
                        }

                        // Skips the length check below, since index was just reset.
                        continue;
                    }
                } else {
                    index += len;
                }

                // More data than one frame without a valid tail means the stream lost sync; the
                // partial frame is dropped and a new header is awaited.
                if (index > frameSize) {
                    // too long frame is found, discard it.
                    isReceivingFrame = false;
                    index = 0;
                }
            }

            Logging.trace("Leave ThreadImgReceiver");
        }
    }

    // 适配单板
    private static final int DEV_TYPE_ATK = 0;
    private static final int DEV_TYPE_CORE160 = 3;
    private static final int DEV_TYPE_C1 = 5;
    private static final int DEV_TYPE_C1_PRO = 6;

    private static final int DEV_TYPE_C3 = 1;
    private static final int DEV_TYPE_C3P = 2;

    // USB endpoint addresses
    private static final int WCH_EP_CMD_OUT = 0x03;
    private static final int WCH_EP_CALI_OUT = 0x05;
    private static final int WCH_EP_IMG_IN = 0x81;
    private static final int WCH_EP_CMD_IN = 0x82;
    private static final int WCH_EP_CALI_IN = 0x84;

    // commands from phone to device
    private static final int P2D_GET_PARAMETER1 = P2DCmd.P2D_GetParameter1;
    private static final int P2D_GET_PARAMETER2 = P2DCmd.P2D_GetParameter2;
    private static final int P2D_GET_REMOTE_FILE_INFO = P2DCmd.P2D_GetCaliInfo;
    private static final int P2D_GET_REMOTE_FILE = P2DCmd.P2D_GetCaliFile;
    private static final int P2D_SET_NUC = P2DCmd.P2D_SetShutterState;
    private static final int P2D_GET_IMAGE = P2DCmd.P2D_StartTransferImg;
    private static final int P2D_STOP_GET_IMAGE = P2DCmd.P2D_StopTransferImg;
    private static final int P2D_GET_DEVICE_LIFETIME = P2DCmd.P2D_GetLifeTime;
    private static final int P2D_SET_LASER_STATE = P2DCmd.P2D_SetLaserState;
    private static final int P2D_SET_FRAME_RATE = P2DCmd.P2D_SetFrameRate;

    // commands from device to phone
    private static final int D2P_SEND_PARAMETER1 = D2PCmd.D2P_SendParameter1;
    private static final int D2P_SEND_PARAMETER2 = D2PCmd.D2P_SendParameter2;
    private static final int D2P_SEND_REMOTE_FILE = D2PCmd.D2P_SendCaliFile;
    private static final int D2P_SEND_REMOTE_FILE_INFO = D2PCmd.D2P_SendCaliInfo;
    private static final int D2P_SEND_DEVICE_LIFETIME = D2PCmd.D2P_SendLifeTime;

    /**
     * Runs on the looper of the thread that constructed this object. Progress messages are
     * forwarded to progressCallback_, and lifetime queries do a blocking command round trip on
     * that thread.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_START:
                    if (progressCallback_ != null) {
                        progressCallback_.progressStart((Integer) msg.obj);
                    }
                    break;
                case PROGRESS_FINISHED:
                    if (progressCallback_ != null) {
                        progressCallback_.progressFinished((Integer) msg.obj);
                    }
                    break;
                case PROGRESS_CHANGED:
                    if (progressCallback_ != null) {
                        progressCallback_.progressChanged(msg.arg1, msg.arg2);
                    }
                    break;
                case PROGRESS_CANCEL:
                    if (progressCallback_ != null) {
                        progressCallback_.progressCancel((Integer) msg.obj);
                    }
                    break;
                case QUERY_DEVICE_LIFETIME:
                    // -1 means the query or its reply failed; the viewer's state is then left
                    // unchanged.
                    final int lifeTime = getDevLifeTime();
                    if (lifeTime == -1) {
                        break;
                    }
                    // For these types, the image counts as stable (counter 0) once the lifetime
                    // passes 5000; until then the counter stays at 4.
                    if (MagApplication.magParameter.basePara1.devType == DEV_TYPE_ATK ||
                            MagApplication.magParameter.basePara1.devType == DEV_TYPE_C1 ||
                            MagApplication.magParameter.basePara1.devType == DEV_TYPE_C1_PRO ||
                            MagApplication.magParameter.basePara1.devType == DEV_TYPE_CORE160) {
                        // keep display if timeout
                        final int T = 5000, T_off = 0;
                        if (lifeTime > T) {
                            imgViewer_.setImageStableCounter(T_off + 0);
                        } else
                            imgViewer_.setImageStableCounter(T_off + 4);

                    } else if (MagApplication.magParameter.basePara1.devType == DEV_TYPE_C3 ||
                            MagApplication.magParameter.basePara1.devType == DEV_TYPE_C3P) {
                        // keep display if timeout
                        final int T = 26000, T_off = 0;
                        if (lifeTime > T) {
                            if (imgViewer_.getImageStableCounter() == T_off + 1) {
                                DeviceController.Lock();
                                DeviceController.triggerFFC();
                                DeviceController.Unlock();
                            }
                            imgViewer_.setImageStableCounter(T_off + 0);
                        } else if (lifeTime > T - 6500) {
                            if (imgViewer_.getImageStableCounter() == T_off + 2) {
                                DeviceController.Lock();
                                DeviceController.triggerFFC();
                                DeviceController.Unlock();
                            }
                            imgViewer_.setImageStableCounter(T_off + 1);
                        } else if (lifeTime > T - 13000) {
                            if (imgViewer_.getImageStableCounter() == T_off + 3) {
                                DeviceController.Lock();
                                DeviceController.triggerFFC();
                                DeviceController.Unlock();
                            }
                            imgViewer_.setImageStableCounter(T_off + 2);
                        } else if (lifeTime > T - 19500) {
                            if (imgViewer_.getImageStableCounter() == T_off + 4) {
                                DeviceController.Lock();
                                DeviceController.triggerFFC();
                                DeviceController.Unlock();
                            }
                            imgViewer_.setImageStableCounter(T_off + 3);
                        } else {
                            imgViewer_.setImageStableCounter(T_off + 4);
                        }
                    }

                    // ignore temp if timeout
                    final int T = 40000;
                    if (lifeTime <= T)
                        imgViewer_.setTempStableFlag(false);
                    else
                        imgViewer_.setTempStableFlag(true);
                    break;
                default:
                    break;
            }
        }
    };

    private static final int TIME_FOR_DEVICE_INIT = 15000;
    /**
     * Largest single calibration read, and the size of the download buffer.
     */
    private static final int MAX_RECEIVED_LEN = 16384;
    /**
     * Calibration file sizes outside 65536 to 104857600 bytes are rejected by parseCmd().
     */
    private static final int MIN_CALI_FILE_LEN = 64 * 1024;
    private static final int MAX_CALI_FILE_LEN = 100 * 1024 * 1024;
    private static final int DOWNLOAD_CALI_TIMEOUT = 5000;
    private static final int PROGRESS_START = 0;
    private static final int PROGRESS_FINISHED = 1;
    private static final int PROGRESS_CHANGED = 2;
    private static final int PROGRESS_CANCEL = 3;

    /**
     * Default bulk transfer timeout in milliseconds, as UsbDeviceConnection.bulkTransfer takes it.
     */
    private static final int TIMEOUT = 800;
    /**
     * The start and end codes are the first little-endian int of the header and tail transfers.
     */
    private static final int HEADER_SIZE = 28;
    private static final int IMG_START_CODE = 0x1BB1B11B;
    private static final int TAIL_SIZE = 28;
    private static final int IMG_END_CODE = 0x1BB1B11C;
    /**
     * A handler message code, kept distinct from the progress codes 0 to 3.
     */
    private static final int QUERY_DEVICE_LIFETIME = 4;

    private ThreadImgRecv threadImgRecv_;
    private ThreadImgProcess threadImgProcess_;
    private ThreadCaliRecv threadCaliRecv_;
    private ImageViewer imgViewer_;
    private IProgressCallback progressCallback_;
    private UsbConnection conn_;
    private UsbDeviceConnection usbConn_;
    private UsbEndpoint usbEpCmdIn_;
    private UsbEndpoint usbEpCmdOut_;
    private UsbEndpoint usbEpCaliIn_;
    private UsbEndpoint usbEpCaliOut_;
    private UsbEndpoint usbEpImgIn_;
    private UsbInterface usbInterface_;

    /**
     * Empty until parseCmd() builds a name from the calibration info. While it is empty the
     * download thread keeps waiting, and connect() passes the current value on to startTransfer().
     */
    private String caliPathName_ = "";

    /**
     * Registered in connect() and removed in disconnect(). A base-parameter change resends the
     * frame rate from fpsMode and then triggers FFC.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case MSG_SET_BASEPARAMETER:
                    setFrameRate();
                    DeviceController.triggerFFC();
                    break;
                case MSG_TRIGGER_FFC:
                    DeviceController.triggerFFC();
                    break;
            }
        }
    };

    public interface DelegateNewFrame {
        void onNewFrameReceived(int fpaTemp, int camTemp);
    }

    /**
     * Callbacks run on handler_'s thread; which is PROGRESS_CALI_ID for the download, and percent
     * is 0 to 100.
     */
    public interface IProgressCallback {
        void progressStart(int which);

        void progressFinished(int which);

        void progressChanged(int which, int percent);

        void progressCancel(int which);
    }

    /**
     * Opens the device and claims interface 0 with force set, which lets Android detach a kernel
     * driver bound to it. Endpoints are then matched by address. A missing expected endpoint is
     * only logged here.
     */
    public UsbCommunication(UsbConnection conn, UsbManager usbMgr, UsbDevice device, IProgressCallback cb) throws Exception {
        conn_ = conn;
        progressCallback_ = cb;

        usbConn_ = usbMgr.openDevice(device);
        if (usbConn_ == null)
            throw new Exception("Unable to open USB device");

        if (device.getInterfaceCount() < 1) // at least one USB interface is required
            throw new Exception("Unable to get USB interface");

        usbInterface_ = device.getInterface(0);
        if (!usbConn_.claimInterface(usbInterface_, true))
            throw new Exception("Unable to claim USB interface");

        if (usbInterface_.getEndpointCount() < 4) { // at least 4 endpoints are required
            throw new Exception("Unable to get USB endpoint (" +
                    usbInterface_.getEndpointCount() + ")");
        }

        // Walks from the last endpoint to the first, so if two endpoints shared an address, the
        // lower index would be kept.
        for (int i = usbInterface_.getEndpointCount() - 1; i != -1; --i) {
            UsbEndpoint ep = usbInterface_.getEndpoint(i);
            switch (ep.getAddress()) {
                case WCH_EP_CMD_IN:
                    usbEpCmdIn_ = ep;
                    break;
                case WCH_EP_CMD_OUT:
                    usbEpCmdOut_ = ep;
                    break;
                case WCH_EP_CALI_IN:
                    usbEpCaliIn_ = ep;
                    break;
                case WCH_EP_CALI_OUT:
                    usbEpCaliOut_ = ep;
                    break;
                case WCH_EP_IMG_IN:
                    usbEpImgIn_ = ep;
                    break;
                default:
                    Logging.warn("Unknown endpoint found.");
            }
        }

        if (usbEpCmdIn_ == null || usbEpCmdOut_ == null ||
                usbEpCaliIn_ == null || usbEpCaliOut_ == null || usbEpImgIn_ == null) {
            Logging.warn("Some endpoint lost.");
        }
    }

    /**
     * Sends the lifetime request and reads up to 64 bytes from command-in. The value is returned
     * only when the reply has at least 8 bytes and begins with D2P_SEND_DEVICE_LIFETIME; otherwise
     * -1 is returned. A failed send is only logged, and the read is still attempted.
     */
    private int getDevLifeTime() {
        int lifeTime = -1;
        int result;

        result = sendEmptyCmd(P2D_GET_DEVICE_LIFETIME, TIMEOUT);
        if (result < 0)
            Logging.error("Fail to get device lifetime");

        byte[] data = new byte[64];
        final int len = recvCmd(data, 0, data.length, TIMEOUT);
        if (len < 0)
            Logging.error("Fail to get lifetime ack");
        else if (len < 4)
            Logging.error("Get wrong ack size(" + len + ")");
        else if (len < 8)
            Logging.error("Get wrong ack size(" + len + ", cmd: " + GlobalFunc.byteArrayToInt(data) + ")");
        else {
            final ByteBuffer bb = ByteBuffer.wrap(data, 0, len);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            try {
                if (bb.getInt() == D2P_SEND_DEVICE_LIFETIME) {
                    lifeTime = bb.getInt();
                } else {
                    Logging.error("Get wrong cmd(expected is lifetime)");
                }
            } catch (IndexOutOfBoundsException e) {
                Logging.error("Exception of get liftime");
            }
        }

        return lifeTime;
    }

    public void setCallbackReceiver(IProgressCallback cb) {
        progressCallback_ = cb;
    }

    public void setImageViewer(ImageViewer imageViewer) {
        imgViewer_ = imageViewer;
    }

    /**
     * Returns 1 when already connected or streaming has started, and -1 on any failure. It returns
     * 0 when parseCmd() started a calibration download; startTransfer() then runs later from the
     * download thread.
     */
    public int connect() {
        if (connected_)
            return 1; // already connected

        MsgBus.getInstance().register(mReceiver, new String[]{MSG_SET_BASEPARAMETER, MSG_TRIGGER_FFC});

        byte[] data = new byte[64];
        int len;
        int result;

        // 1. get D2P_SEND_PARAMETER_1 from device
        result = sendEmptyCmd(P2D_GET_PARAMETER1, TIMEOUT);
        if (result < 0) {
            Logging.error("Fail to get parameter1");
            return -1;
        }

        len = recvCmd(data, 0, data.length, TIMEOUT);
        if (len <= 0) {
            Logging.error("Fail to get parameter1 ack");
            return -1;
        } else if (parseCmd(data, len) != 1)
            return -1;

        // Checked right after parameter1, because devType is parsed from that reply and every
        // later step branches on it.
        if (MagApplication.magParameter.basePara1.devType != DEV_TYPE_ATK &&
                MagApplication.magParameter.basePara1.devType != DEV_TYPE_C1 &&
                MagApplication.magParameter.basePara1.devType != DEV_TYPE_C1_PRO &&
                MagApplication.magParameter.basePara1.devType != DEV_TYPE_C3 &&
                MagApplication.magParameter.basePara1.devType != DEV_TYPE_C3P &&
                MagApplication.magParameter.basePara1.devType != DEV_TYPE_CORE160) {
            Logging.error("unknown device type " + MagApplication.magParameter.basePara1.devType);
            return -1;
        }

        // 2. get D2P_SEND_PARAMETER_2 from device
        result = sendEmptyCmd(P2D_GET_PARAMETER2, TIMEOUT);
        if (result < 0) {
            Logging.error("Fail to get parameter2");
            return -1;
        }

        len = recvCmd(data, 0, data.length, TIMEOUT);
        if (len <= 0) {
            Logging.error("Fail to get parameter2 ack");
            return -1;
        } else if (parseCmd(data, len) != 1)
            return -1;

        // 3. get D2P_SEND_REMOTE_FILE_INFO from device
        result = sendEmptyCmd(P2D_GET_REMOTE_FILE_INFO, TIMEOUT);
        if (result < 0) {
            Logging.error("Fail to get remote file info");
            return -1;
        }

        // parseCmd() may return 0 here, and connect() passes that on.
        len = recvCmd(data, 0, data.length, TIMEOUT);
        if (len <= 0) {
            Logging.error("Fail to get remote file info");
            return -1;
        } else {
            result = parseCmd(data, len);
            if (result != 1)
                return result;
        }

        // 4. start transferring
        if (!startTransfer(caliPathName_))
            return -1;

        return 1;
    }

    /**
     * Starts DeviceController with the device parameters and calibration path, applies view
     * settings, starts both image threads and asks the device to stream. Per-device display
     * defaults and, for C3 and C3P, the frame rate are set after that. Returns false if
     * DeviceController or the stream request fails.
     */
    private boolean startTransfer(String caliPathName) {
        final BasePara1 para1 = MagApplication.magParameter.basePara1;
        final BasePara2 para2 = MagApplication.magParameter.basePara2;
        if (!DeviceController.startProcess(this,
                para1.fpaWidth, para1.fpaHeight, para1.serialNumber,
                para1.devType, para2.shutterCloseSpeed, para2.shutterOpenSpeed,
                para2.ffcTriggerFrame, para2.ffcTriggerTemperature,
                SharedPreferencesManager.getInt("paletteIndex", 2), para2.baseLineAcc,
                caliPathName)) {
            Logging.error("SDK start fail");

            // Deleting the calibration file makes parseCmd() find no file on the next connect, so
            // a new copy is downloaded.
            try {
                File f = new File(caliPathName);
                f.delete();
            } catch (Exception ignored) {
            }

            return false;
        }

        // 显示模式
        DeviceController.setEX(MagApplication.magParameter.imageEX,
                MagApplication.magParameter.basePara1.fpaWidth / 2,
                MagApplication.magParameter.basePara1.fpaHeight / 2);

        // 镜像翻转
        ExtPara param = new ExtPara();
        // Read, change the flip field, then write back, all under the lock, so the other extended
        // parameters keep their values.
        DeviceController.Lock();
        DeviceController.getExtParameter(param);
        param.dwFlip = MagApplication.magParameter.imageFlip;
        DeviceController.setExtParameter(param);
        DeviceController.setAutoEnlarge(para2.enlargeRange);
        DeviceController.Unlock();

        Logging.info("****Start****");

        // Must be set before the receiver starts, or its while loop would end at once.
        connected_ = true;

        threadImgRecv_ = new ThreadImgRecv();
        threadImgRecv_.start();

        threadImgProcess_ = new ThreadImgProcess();
        // Reset before the processor starts, since a previous stopTransfer() left the exit flag
        // and latch set.
        isExitThreadImgProcess_ = false;
        condImgProcess_.notified = false;
        threadImgProcess_.start();

        // A short pause so both threads are running before the device starts sending frames.
        try { // give the threads some time to start
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }

        // Uses a longer 2000 ms timeout for the start request; on failure the threads just started
        // are stopped again.
        if (sendEmptyCmd(P2D_GET_IMAGE, 2000) < 0) {
            Logging.error("Fail to start remote transferring");
            stopTransfer();
            return false;
        }

        // Per-device overlay defaults in the shared parameters; ATK, C1, C1_PRO, CORE160 and C3
        // also force emissivity to EM_LEVEL1, while C3P sends its stored emissivity.
        if (para1.devType == DEV_TYPE_ATK ||
                para1.devType == DEV_TYPE_C1 ||
                para1.devType == DEV_TYPE_C1_PRO ||
                para1.devType == DEV_TYPE_CORE160) {

            // except C3/C3P
            MagApplication.magParameter.isTraceRoi = false;
            MagApplication.magParameter.isShowMovingCross = false;

            MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL1;
            DeviceController.Lock();
            DeviceController.setEmissivity(MagParameter.EM_LEVEL1, 20000);
            DeviceController.Unlock();
        } else if (para1.devType == DEV_TYPE_C3) {
            MagApplication.magParameter.isTraceRoi = false;
            MagApplication.magParameter.isShowCross = false;
            MagApplication.magParameter.isTraceMaxMin = true; // trace max temp
            MagApplication.magParameter.maxMinTrace = -1; // trace max and min

            MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL1;
            DeviceController.Lock();
            DeviceController.setEmissivity(MagParameter.EM_LEVEL1, 20000);
            DeviceController.Unlock();
        } else if (para1.devType == DEV_TYPE_C3P) {
            MagApplication.magParameter.isShowMovingCross = false;
            MagApplication.magParameter.isTraceMaxMin = true; // trace max temp

            DeviceController.Lock();
            DeviceController.setEmissivity(MagApplication.magParameter.emissivity, 20000);
            DeviceController.Unlock();
        }

        // The same interval values that setFrameRate() derives from fpsMode are stored in
        // basePara1 and then sent to the device.
        if (para1.devType == DEV_TYPE_C3 || para1.devType == DEV_TYPE_C3P) {
            if (MagApplication.magParameter.fpsMode == MagParameter.FPS_HIGH) {
                MagApplication.magParameter.basePara1.interFrame = 9;
                MagApplication.magParameter.basePara1.interLine = 12;
            } else {
                MagApplication.magParameter.basePara1.interFrame = 105;
                MagApplication.magParameter.basePara1.interLine = 105;
            }
            setFrameRate();
        }

        return true;
    }

    /**
     * Order matters here. The device is told to stop, then connected_ is cleared so the receiver
     * leaves its loop within one 200 ms read, and the receiver is joined. The processor is then
     * flagged, woken and joined. DeviceController.stopProcess() runs only after both threads,
     * which call into it, have ended.
     */
    private void stopTransfer() {
        if (sendEmptyCmd(P2D_STOP_GET_IMAGE, TIMEOUT) < 0) {
            Logging.error("Fail to stop remote transferring");
        }

        connected_ = false;

        try {
            if (threadImgRecv_ != null) {
                threadImgRecv_.join();
                threadImgRecv_ = null;
            }
        } catch (InterruptedException ignored) {
            threadImgRecv_ = null;
            Logging.trace("Thread join interrupted1");
        }

        isExitThreadImgProcess_ = true;
        synchronized (condImgProcess_.cond) {
            condImgProcess_.notified = true;
            condImgProcess_.cond.notify();
        }
        try {
            if (threadImgProcess_ != null) {
                threadImgProcess_.join();
                threadImgProcess_ = null;
            }
        } catch (InterruptedException ignored) {
            threadImgProcess_ = null;
            Logging.trace("Thread join interrupted2");
        }

        DeviceController.stopProcess();

        Logging.trace("****Stop****");
    }

    /**
     * Laser off and the download thread stopped while the endpoints still exist; stopTransfer()
     * then ends streaming before the interface is released and the connection closed.
     */
    public void disconnect() {
        MsgBus.getInstance().unregister(mReceiver);

        setLaserState(0);
        MagApplication.magParameter.isLaserOn = false;

        // stop downloading calibration file, whose thread reads from the connection closed below
        stopCaliRecvThread();

        stopTransfer();
        // The receiver thread has stopped, so no lifetime query is posted any more; a queued one
        // would use the connection closed below.
        handler_.removeMessages(QUERY_DEVICE_LIFETIME);

        conn_ = null;

        if (usbConn_ != null) {
            if (usbInterface_ != null)
                usbConn_.releaseInterface(usbInterface_); // release interface
            usbConn_.close();
            usbConn_ = null;
        }
        // Clearing the endpoints means a later call on this object does not reach the closed
        // connection through them.
        usbEpCmdIn_ = usbEpCmdOut_ = null;
        usbEpCaliIn_ = usbEpCaliOut_ = null;
        usbEpImgIn_ = null;
    }

    /// callback from shutter, send a command to device to handle
    @Override
    public void setShutterState(int state) {
        setShutterState_(state);
    }

    /**
     * Starts a download thread only if none is recorded; parseCmd() stops the previous one first,
     * so each file request gets a fresh thread.
     */
    private void startCaliRecvThread() {
        if (threadCaliRecv_ == null) {
            threadCaliRecv_ = new ThreadCaliRecv();

            isExitCaliRecvThread = false;
            threadCaliRecv_.start();
        }
    }

    /**
     * Waits for the download thread, which checks the flag once per loop, so the wait can last up
     * to one 800 ms read. An interrupted join still forgets the thread.
     */
    private void stopCaliRecvThread() {
        try {
            if (threadCaliRecv_ != null) {
                isExitCaliRecvThread = true;
                threadCaliRecv_.join();
                threadCaliRecv_ = null;
            }
        } catch (InterruptedException ignored) {
            threadCaliRecv_ = null;
            Logging.trace("Thread join interrupted.");
        }
    }

    /**
     * Builds an 8-byte little-endian message: command code, then state. Example: state 1 gives
     * bytes 4 to 7 as 01 00 00 00.
     */
    private void setShutterState_(int state) {
        final byte[] buf = new byte[8];

        buf[0] = (byte) P2D_SET_NUC;
        buf[1] = (byte) (P2D_SET_NUC >> 8);
        buf[2] = (byte) (P2D_SET_NUC >> 16);
        buf[3] = (byte) (P2D_SET_NUC >> 24);
        buf[4] = (byte) state;
        buf[5] = (byte) (state >> 8);
        buf[6] = (byte) (state >> 16);
        buf[7] = (byte) (state >> 24);

        sendCmd(buf, 0, buf.length, TIMEOUT);
    }

    /**
     * Same 8-byte layout as the shutter command; returns true only if the send and its
     * acknowledgement both succeed.
     */
    public boolean setLaserState(int state) {
        final byte[] buf = new byte[8];

        buf[0] = (byte) P2D_SET_LASER_STATE;
        buf[1] = (byte) (P2D_SET_LASER_STATE >> 8);
        buf[2] = (byte) (P2D_SET_LASER_STATE >> 16);
        buf[3] = (byte) (P2D_SET_LASER_STATE >> 24);
        buf[4] = (byte) state;
        buf[5] = (byte) (state >> 8);
        buf[6] = (byte) (state >> 16);
        buf[7] = (byte) (state >> 24);

        return sendCmd(buf, 0, buf.length, TIMEOUT) >= 0;
    }

    /**
     * Sends a 12-byte little-endian message: command, inter-frame value, inter-line value.
     * Example: high mode gives 09 00 00 00 then 0C 00 00 00.
     */
    private boolean setFrameRate() {
        int interFrame, interLine;
        if (MagApplication.magParameter.fpsMode == MagParameter.FPS_HIGH) {
            interFrame = 9;
            interLine = 12;
        } else {
            interFrame = 105;
            interLine = 105;
        }
        final byte[] buf = new byte[12];

        buf[0] = (byte) P2D_SET_FRAME_RATE;
        buf[1] = (byte) (P2D_SET_FRAME_RATE >> 8);
        buf[2] = (byte) (P2D_SET_FRAME_RATE >> 16);
        buf[3] = (byte) (P2D_SET_FRAME_RATE >> 24);
        buf[4] = (byte) interFrame;
        buf[5] = (byte) (interFrame >> 8);
        buf[6] = (byte) (interFrame >> 16);
        buf[7] = (byte) (interFrame >> 24);
        buf[8] = (byte) interLine;
        buf[9] = (byte) (interLine >> 8);
        buf[10] = (byte) (interLine >> 16);
        buf[11] = (byte) (interLine >> 24);

        return sendCmd(buf, 0, buf.length, TIMEOUT) >= 0;
    }

    /**
     * For commands that get a bare acknowledgement, reads one reply of up to 64 bytes from
     * command-in and discards its contents; any non-negative length counts as success. Other
     * commands return true at once, because their reply carries data that the caller reads with
     * recvCmd().
     */
    private boolean waitForCmdAck(int cmd, int timeout) {
        boolean ret = false;
        switch (cmd) {
            case P2DCmd.P2D_SetParameter1:
            case P2DCmd.P2D_SetParameter2:
            case P2D_GET_REMOTE_FILE:
            case P2DCmd.P2D_SendCaliFile:
            case P2D_SET_NUC:
            case P2D_GET_IMAGE:
            case P2D_STOP_GET_IMAGE:
            case P2D_SET_LASER_STATE:
            case P2D_SET_FRAME_RATE:
                byte[] buf = new byte[64];
                int len = usbConn_.bulkTransfer(usbEpCmdIn_, buf, 0, buf.length, timeout);
                if (len < 0) {
                    Logging.trace("Fail to get command ack - " + Integer.toHexString(cmd));
                } else ret = true;
                break;
            default:
                ret = true;
        }

        return ret;
    }

    /**
     * Synchronized on this object, so a send and its acknowledgement read are not interleaved with
     * other synchronized command calls. The command code is taken from the first four bytes of
     * data. Returns the byte count sent, or -1.
     */
    synchronized public int sendCmd(byte[] data, int offset, int len, int timeout) {
        int result;

        result = usbConn_.bulkTransfer(usbEpCmdOut_, data, offset, len, timeout);
        if (result < 0)
            result = -1;
        else if (!waitForCmdAck(GlobalFunc.byteArrayToInt(data), timeout))
            result = -1;

        return result;
    }

    /**
     * Sends a bare four-byte command code and waits for its acknowledgement when waitForCmdAck()
     * expects one.
     */
    synchronized public int sendEmptyCmd(int data, int timeout) {
        int result;

        result = usbConn_.bulkTransfer(usbEpCmdOut_, GlobalFunc.intToByteArray(data), 0, 4, timeout);
        if (result < 0)
            result = -1;
        else if (!waitForCmdAck(data, timeout))
            result = -1;

        return result;
    }

    /**
     * Returns the raw bulkTransfer result: the byte count read, or a negative value on failure or
     * timeout.
     */
    synchronized public int recvCmd(byte[] buffer, int offset, int len, int timeout) {
        return usbConn_.bulkTransfer(usbEpCmdIn_, buffer, offset, len, timeout);
    }

    /**
     * Sends on the calibration-out endpoint, but any acknowledgement is read from command-in
     * through waitForCmdAck().
     */
    public int sendCali(byte[] data, int offset, int len, int timeout) {
        int result;

        result = usbConn_.bulkTransfer(usbEpCaliOut_, data, offset, len, timeout);
        if (result < 0)
            result = -1;
        else if (!waitForCmdAck(GlobalFunc.byteArrayToInt(data), timeout))
            result = -1;

        return result;
    }

    synchronized public int sendEmptyCali(int data, int timeout) {
        int result;

        result = usbConn_.bulkTransfer(usbEpCaliOut_, GlobalFunc.intToByteArray(data), 0, 4, timeout);
        if (result < 0)
            result = -1;
        else if (!waitForCmdAck(data, timeout))
            result = -1;

        return result;
    }

    /**
     * Within this class, recvCali() is called only from ThreadCaliRecv and recvImg() only from
     * ThreadImgRecv.
     */
    public int recvCali(byte[] buffer, int offset, int len, int timeout) {
        return usbConn_.bulkTransfer(usbEpCaliIn_, buffer, offset, len, timeout);
    }

    public int recvImg(byte[] buffer, int offset, int len, int timeout) {
        return usbConn_.bulkTransfer(usbEpImgIn_, buffer, offset, len, timeout);
    }

    public int getCmdInAddress() {
        return usbEpCmdIn_.getAddress();
    }

    public int getCaliInAddress() {
        return usbEpCaliIn_.getAddress();
    }

    public int getImgInAddress() {
        return usbEpImgIn_.getAddress();
    }

    /**
     * Returns 1 on success and -1 on a bad or unknown reply. It returns 0 when a calibration
     * download was started. Each reply is parsed little-endian in a fixed field order and must
     * have exactly the expected length: extra bytes give -1, and missing bytes reset that
     * structure in the catch below.
     */
    private int parseCmd(byte[] data, final int len) {
        int result = 1;

        if (len < 4) {
            result = -1;
            return result;
        }

        ByteBuffer bb = ByteBuffer.wrap(data, 0, len);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        final int cmd = bb.getInt();
        try {
            switch (cmd) {
                case D2P_SEND_PARAMETER1:
                    Logging.trace("D2P_SendParameter1");
                    final BasePara1 basePara1 = MagApplication.magParameter.basePara1;
                    basePara1.serialNumber = bb.getInt();
                    // The top byte is the device type and the low 24 bits the hardware version.
                    // Example: 0x05000102 gives devType 5 and hwVersion 0x000102.
                    int typeAndHwVersion = bb.getInt();
                    basePara1.hwVersion = typeAndHwVersion & 0x00FFFFFF;
                    basePara1.devType = (typeAndHwVersion >> 24) & 0x000000FF;
                    basePara1.swVersion = bb.getInt();
                    basePara1.reserved1 = bb.getInt();
                    basePara1.fpaWidth = bb.getInt();
                    basePara1.fpaHeight = bb.getInt();
                    basePara1.fps = bb.getInt();
                    basePara1.reserved2 = bb.getInt();
                    basePara1.fpaGain = bb.getInt();
                    basePara1.fpaFlip = bb.getInt();
                    basePara1.interFrame = bb.getInt();
                    basePara1.interLine = bb.getInt();

                    basePara1.gfid = bb.getInt();
                    basePara1.gsk = bb.getInt();

                    // Parameter1 is 60 bytes in all: the command code and 14 ints.
                    if (bb.hasRemaining()) { // too long command
                        result = -1;
                        Logging.warn("D2PCmd.D2P_SendParameter1 cmd size is too long");
                    } else if (basePara1.fpaWidth <= 0 || basePara1.fpaHeight <= 0 ||
                            (long) basePara1.fpaWidth * basePara1.fpaHeight * 16 / 8 + 1024 > Integer.MAX_VALUE) {
                        result = -1;
                        Logging.error("D2PCmd.D2P_SendParameter1 invalid fpa size(" +
                                basePara1.fpaWidth + "x" + basePara1.fpaHeight + ")");
                    } else {
                        Logging.trace("Serial number: " + basePara1.serialNumber);
                    }
                    break;
                case D2P_SEND_PARAMETER2:
                    Logging.trace("D2P_SendParameter2");
                    final BasePara2 basePara2 = MagApplication.magParameter.basePara2;
                    basePara2.baseLineAcc = bb.getInt();
                    basePara2.denoiseLevel = bb.getInt();
                    basePara2.reserved1 = bb.getInt();
                    basePara2.reserved2 = bb.getShort();
                    basePara2.fpaTempFix = bb.getShort();
                    basePara2.shutterCloseSpeed = bb.getInt();
                    basePara2.shutterOpenSpeed = bb.getInt();
                    basePara2.ffcTriggerFrame = bb.getInt();
                    basePara2.ffcTriggerTemperature = bb.getInt();
                    basePara2.enlargeRange = bb.getInt();
                    basePara2.laserPos = bb.getInt();
                    basePara2.ATZeroErrorPoint = bb.getInt();
                    basePara2.ATErrorSlope = bb.getFloat();
                    basePara2.reserved5 = bb.getInt();
                    basePara2.reserved6 = bb.getInt();

                    // Parameter2 is 60 bytes: the code, three ints, two shorts, seven ints, a
                    // float and two ints.
                    if (bb.hasRemaining()) { // too long command
                        result = -1;
                        Logging.warn("D2PCmd.D2P_SendParameter2 cmd size is too long");
                    }
                    break;
                case D2P_SEND_REMOTE_FILE_INFO:
                    Logging.trace("D2P_SendRemoteFileInfo");
                    CaliInfo caliInfo = MagApplication.magParameter.caliInfo;
                    caliInfo.size = bb.getInt();
                    caliInfo.reserved = bb.getInt();
                    caliInfo.date = bb.getLong();

                    // File info is 20 bytes: the code, two ints and a long.
                    if (bb.hasRemaining()) { // too long command
                        result = -1;
                        Logging.warn("D2PCmd.D2P_SendRemoteFileInfo cmd size is too long");
                    } else {
                        Logging.trace("Remote file info: " + caliInfo.size + ", " + caliInfo.date);

                        if (caliInfo.size < MIN_CALI_FILE_LEN || caliInfo.size > MAX_CALI_FILE_LEN) {
                            result = -1;
                            caliPathName_ = "";
                            Logging.error("remoteFileInfo error(invalid size)");
                        } else {
                            // With no calibration directory the result stays 1 and caliPathName_
                            // keeps its earlier value, so connect() starts streaming with that
                            // path.
                            if (null != MagApplication.magParameter.caliDir) {
                                final String productType;
                                switch (MagApplication.magParameter.basePara1.devType) {
                                    case DEV_TYPE_ATK:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.c1);
                                        break;
                                    case DEV_TYPE_C3:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.c3);
                                        break;
                                    case DEV_TYPE_C3P:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.c3p);
                                        break;
                                    case DEV_TYPE_CORE160:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.core160);
                                        break;
                                    case DEV_TYPE_C1:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.c1pro);
                                        break;
                                    case DEV_TYPE_C1_PRO:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.c1prolite);
                                        break;
                                    default:
                                        productType = MagApplication.getInstance().getResources().getString(R.string.unknownProductType);
                                        break;
                                }

                                // Name pattern is directory/productType.serialNumber.date; a file
                                // with that name and the announced length is reused, and result
                                // stays 1.
                                caliPathName_ = MagApplication.magParameter.caliDir +
                                        File.separator + productType + "." +
                                        MagApplication.magParameter.basePara1.serialNumber + "." +
                                        MagApplication.magParameter.caliInfo.date;

                                File dir = new File(MagApplication.magParameter.caliDir);
                                File f = new File(caliPathName_);
                                if (!f.exists() || f.length() != MagApplication.magParameter.caliInfo.size) {
                                    // This deletes every file whose name contains the serial
                                    // number between dots, including files with older dates.
                                    for (File ff : dir.listFiles()) {
                                        if (ff.getName().contains("." + MagApplication.magParameter.basePara1.serialNumber + ".")) {
                                            ff.delete();
                                        }
                                    }

                                    // start to download new calibration file
                                    stopCaliRecvThread();
                                    startCaliRecvThread();
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException ignored) {
                                    }
                                    sendEmptyCmd(P2D_GET_REMOTE_FILE, TIMEOUT);

                                    result = 0; // should continue to process
                                }
                            }
                        }
                    }
                    break;
                case D2P_SEND_REMOTE_FILE:
                    Logging.trace("D2P_SendRemoteFile");
                    // Only flags the download thread to restart its file at offset zero.
                    isToRecvFirstCaliPacket_ = true;
                    break;
                default:
                    result = -1;
                    Logging.warn("Unknown command(" + cmd + ")");
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            result = -1;
            if (cmd == D2P_SEND_PARAMETER1) {
                MagApplication.magParameter.basePara1.reset();
                Logging.error("D2PCmd.D2P_SendParameter1 cmd size is not enough");
            } else if (cmd == D2P_SEND_PARAMETER2) {
                MagApplication.magParameter.basePara2.reset();
                Logging.error("D2PCmd.D2P_SendParameter2 cmd size is not enough");
            } else if (cmd == D2P_SEND_REMOTE_FILE_INFO) {
                MagApplication.magParameter.caliInfo.reset();
                Logging.error("D2PCmd.D2P_SendRemoteFileInfo cmd size is not enough");
            }
        }

        return result;
    }

    /**
     * Copies the interval table under lock_ and returns 20 * 1000 divided by the sum of the stored
     * intervals. Example: twenty intervals of 40 ms sum to 800 and give 25. Returns 0 while
     * nothing is recorded.
     */
    public static int getReceivedFps() {
        final long ticks[] = new long[ticks_.length];

        lock_.lock();
        System.arraycopy(ticks_, 0, ticks, 0, ticks_.length);
        lock_.unlock();

        int sum = 0;
        for (int i = ticks.length - 1; i != -1; --i)
            sum += ticks[i];
        if (sum == 0) // no frame intervals recorded yet
            return 0;
        sum = ticks_.length * 1000 / sum;

        return sum;
    }

    /**
     * Static, so the lock and the table are shared by every instance; the receiver thread writes
     * the table and getReceivedFps() reads it, both under lock_.
     */
    private static volatile Lock lock_ = new ReentrantLock();
    private static volatile long[] ticks_ = new long[20];
}
