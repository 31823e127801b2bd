// STAND-IN: replaces the camera vendor's native image SDK, which cannot be had here. It does the
// SDK's work in plain Java on the frames that UsbCommunication pushes, by these rules:
//  - Raw values: a frame is fpaWidth*fpaHeight little-endian 16-bit values, each in hundredths of a
//    kelvin, so a pixel's temperature in thousandths of a degree Celsius is raw * 10 - 273150. The
//    camera stand-in in stubs/robolectric makes its frames by the same rule.
//  - Emissivity e (percent) with environment temperature Te, in kelvin:
//    Tobject^4 = (Tmeasured^4 - (1 - e) * Te^4) / e.
//  - Then the EX zoom (level 0..4 = 1x..16x about a centre) and the flip (ExtPara.dwFlip: 1
//    horizontal, 2 vertical, on the client axes, so the picture is mirrored as it is shown), then
//    the palette stretched between the frame's min and max (widened to the auto-enlarge range when
//    narrower).
//  - Temperatures and positions handed out are in client coordinates: the processed frame turned by
//    the preview orientation, as ImageViewer draws it. Screen coordinates span a w*h rectangle.
// MP4 recording is handed on to jcodec.
package cn.com.milania.magnitycx.sdk;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceController {
    public interface ShutterCallBack {
        void setShutterState(int state);
    }

    private static final ReentrantLock lock_ = new ReentrantLock();
    private static final int KELVIN_OFFSET = 273150;

    // Palette anchors, evenly spaced from cold to hot, in the order of DialogFragmentPalette.
    private static final int[][] PALETTES = {
            {0x000000, 0xFFFFFF},                                               // white hot
            {0xFFFFFF, 0x000000},                                               // black hot
            {0x000000, 0x200080, 0xC00080, 0xFF8000, 0xFFFF40, 0xFFFFFF},       // iron bow
            {0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000},                 // rainbow
            {0x000000, 0xC00000, 0xFF8000, 0xFFFF00, 0xFFFFFF},                 // glow bow
            {0xFF0000, 0xFFFF00},                                               // autumn
            {0x0000FF, 0x00FF80},                                               // winter
            {0x000000, 0x800000, 0xFF6000, 0xFFE0C0},                           // hot metal
            {0x000080, 0x0000FF, 0x00FFFF, 0xFFFF00, 0xFF0000, 0x800000},       // jet
            {0x000000, 0x808080, 0xFFFFFF, 0xFF0000},                           // red saturation
            {0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF},       // high contrast
            {0x000000, 0x808080, 0xFF0000},                                     // red hot
    };

    private static ShutterCallBack callback_;
    private static volatile boolean processing_;
    private static volatile boolean outputReady_;
    private static int width_, height_, frameCount_, ffcTriggerFrame_;
    private static int[] raw_, temps_, argb_;
    private static int[] rawToTemp_;
    private static final State state_ = new State();
    private static final ExtPara ext_ = new ExtPara();
    private static int palette_, exLevel_, exX_, exY_, orientation_, colorbarWidth_, colorbarHeight_;
    private static int emissivity_ = 100, envTemperature_ = 20000;
    private static int fpaTemp_, camTemp_;

    private static final Object recordingLock_ = new Object();
    private static volatile boolean recording_;
    private static SeekableByteChannel recordingChannel_;
    private static SequenceEncoder encoder_;
    private static Picture picture_;
    private static int[] recordingPixels_;

    public static void Lock() {
        lock_.lock();
    }

    public static void Unlock() {
        lock_.unlock();
    }

    /**
     * Starts a processing session with emissivity 100; returns false when the calibration file
     * cannot be read.
     */
    public static boolean startProcess(ShutterCallBack callback, int fpaWidth, int fpaHeight, int serialNumber,
                                       int devType, int shutterCloseSpeed, int shutterOpenSpeed, int ffcTriggerFrame,
                                       int ffcTriggerTemperature, int paletteIndex, int baseLineAcc, String caliPathName) {
        try (InputStream in = new FileInputStream(caliPathName)) {
            byte[] buf = new byte[16384];
            long size = 0;
            for (int len; (len = in.read(buf)) > 0; ) size += len;
            if (size == 0) return false;
        } catch (IOException e) {
            return false;
        }
        callback_ = callback;
        width_ = fpaWidth;
        height_ = fpaHeight;
        ffcTriggerFrame_ = ffcTriggerFrame;
        palette_ = paletteIndex;
        emissivity_ = 100;
        rawToTemp_ = null;
        frameCount_ = 0;
        raw_ = new int[fpaWidth * fpaHeight];
        temps_ = new int[raw_.length];
        argb_ = new int[raw_.length];
        outputReady_ = false;
        processing_ = true;
        return true;
    }

    public static void stopProcess() {
        processing_ = false;
        outputReady_ = false;
        callback_ = null;
    }

    public static boolean isProcessImage() {
        return processing_;
    }

    public static boolean isOutputDataReady() {
        return outputReady_;
    }

    public static boolean pushFrame(byte[] frame, int fpaTemp, int camTemp) {
        if (!processing_ || frame.length < raw_.length * 2) return false;
        for (int i = 0; i < raw_.length; i++) {
            raw_[i] = (frame[2 * i] & 0xFF) | ((frame[2 * i + 1] & 0xFF) << 8);
        }
        fpaTemp_ = fpaTemp;
        camTemp_ = camTemp;
        ext_.intCurrentEnvTemperature = camTemp;
        process();
        outputReady_ = true;
        frameCount_++;
        if (ffcTriggerFrame_ > 0 && frameCount_ % ffcTriggerFrame_ == 0) triggerFFC();
        return true;
    }

    private static int temperatureOf(int raw) {
        if (rawToTemp_ == null) {
            rawToTemp_ = new int[65536];
            double e = emissivity_ / 100.0;
            double te4 = Math.pow((envTemperature_ + KELVIN_OFFSET) / 1000.0, 4);
            for (int r = 0; r < rawToTemp_.length; r++) {
                int t = r * 10 - KELVIN_OFFSET;
                if (emissivity_ < 100 && emissivity_ > 0) {
                    double tm4 = Math.pow((t + KELVIN_OFFSET) / 1000.0, 4);
                    t = (int) Math.round(Math.pow(Math.max(0, (tm4 - (1 - e) * te4) / e), 0.25) * 1000) - KELVIN_OFFSET;
                }
                rawToTemp_[r] = t;
            }
        }
        return rawToTemp_[raw];
    }

    /**
     * Temperatures with zoom and flip, then colours, then the state; all in sensor orientation. A
     * turn by 90 or 270 degrees puts the client's x on the sensor's y, so the flips swap axes.
     */
    private static void process() {
        int w = width_, h = height_, f = 1 << exLevel_;
        boolean turned = orientation_ == 90 || orientation_ == 270;
        boolean hor = (ext_.dwFlip & (turned ? 2 : 1)) != 0, ver = (ext_.dwFlip & (turned ? 1 : 2)) != 0;
        for (int y = 0; y < h; y++) {
            int uy = ver ? h - 1 - y : y;
            int sy = Math.min(h - 1, Math.max(0, Math.floorDiv(uy - h / 2, f) + exY_));
            for (int x = 0; x < w; x++) {
                int ux = hor ? w - 1 - x : x;
                int sx = Math.min(w - 1, Math.max(0, Math.floorDiv(ux - w / 2, f) + exX_));
                temps_[y * w + x] = temperatureOf(raw_[sy * w + sx]);
            }
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, minI = 0, maxI = 0;
        long sum = 0;
        for (int i = 0; i < temps_.length; i++) {
            int t = temps_[i];
            sum += t;
            if (t < min) { min = t; minI = i; }
            if (t > max) { max = t; maxI = i; }
        }
        int lo = min, span = max - min;
        if (span < ext_.intAutoEnlargeRange) {
            lo -= (ext_.intAutoEnlargeRange - span) / 2;
            span = ext_.intAutoEnlargeRange;
        }
        int[] lut = paletteLut(palette_);
        double mean = (double) sum / temps_.length, var = 0;
        Arrays.fill(state_.intHistTemperature, 0);
        for (int i = 0; i < temps_.length; i++) {
            int index = span == 0 ? 0 : (int) ((long) (temps_[i] - lo) * 255 / span);
            argb_[i] = lut[Math.min(255, Math.max(0, index))];
            state_.intHistTemperature[max == min ? 0 : (int) ((long) (temps_[i] - min) * 255 / (max - min))]++;
            var += (temps_[i] - mean) * (temps_[i] - mean);
        }
        state_.intMaxTemperature = max;
        state_.intMinTemperature = min;
        state_.intAveTemperature = (int) Math.round(mean);
        state_.intSTDTemperature = (int) Math.round(Math.sqrt(var / temps_.length));
        int[] maxXY = sensorToClient(maxI % w, maxI / w), minXY = sensorToClient(minI % w, minI / w);
        state_.intMaxX = maxXY[0];
        state_.intMaxY = maxXY[1];
        state_.intMinX = minXY[0];
        state_.intMinY = minXY[1];
    }

    private static void reprocess() {
        if (outputReady_) process();
    }

    private static int[] paletteLut(int index) {
        int[] anchors = PALETTES[Math.min(PALETTES.length - 1, Math.max(0, index))];
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            float pos = i * (anchors.length - 1) / 255f;
            int a = Math.min(anchors.length - 2, (int) pos);
            float t = pos - a;
            int c0 = anchors[a], c1 = anchors[a + 1], c = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int v0 = (c0 >> shift) & 0xFF, v1 = (c1 >> shift) & 0xFF;
                c |= Math.round(v0 + (v1 - v0) * t) << shift;
            }
            lut[i] = c;
        }
        return lut;
    }

    public static boolean getOutputBMPData(Bitmap bitmap, int byteCount) {
        if (!outputReady_ || bitmap == null || bitmap.getWidth() != width_ || bitmap.getHeight() != height_
                || byteCount != width_ * height_ * 4) {
            return false;
        }
        bitmap.setPixels(argb_, 0, width_, 0, 0, width_, height_);
        return true;
    }

    public static State getState() {
        try {
            return (State) state_.clone();
        } catch (CloneNotSupportedException e) {
            return new State();
        }
    }

    private static int clientWidth() {
        return (orientation_ == 90 || orientation_ == 270) ? height_ : width_;
    }

    private static int clientHeight() {
        return (orientation_ == 90 || orientation_ == 270) ? width_ : height_;
    }

    private static int[] sensorToClient(int x, int y) {
        switch (orientation_) {
            case 90: return new int[]{height_ - 1 - y, x};
            case 180: return new int[]{width_ - 1 - x, height_ - 1 - y};
            case 270: return new int[]{y, width_ - 1 - x};
            default: return new int[]{x, y};
        }
    }

    private static int clientToSensorIndex(int cx, int cy) {
        switch (orientation_) {
            case 90: return (height_ - 1 - cx) * width_ + cy;
            case 180: return (height_ - 1 - cy) * width_ + (width_ - 1 - cx);
            case 270: return cx * width_ + (width_ - 1 - cy);
            default: return cy * width_ + cx;
        }
    }

    /**
     * The mean temperature of the n x n client pixels around position pos; flag is not used.
     */
    public static int getTemperature(int pos, int n, boolean flag) {
        int cw = clientWidth(), ch = clientHeight();
        if (!outputReady_ || cw == 0) return 0;
        int cx = pos % cw, cy = pos / cw;
        long sum = 0;
        int count = 0;
        for (int y = cy - (n - 1) / 2; y <= cy + n / 2; y++) {
            for (int x = cx - (n - 1) / 2; x <= cx + n / 2; x++) {
                if (x >= 0 && x < cw && y >= 0 && y < ch) {
                    sum += temps_[clientToSensorIndex(x, y)];
                    count++;
                }
            }
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /**
     * Fills info with {min, max, average, minPos, maxPos} of the client rectangle, both corners
     * included; false when there is no frame or the rectangle lies outside it. flag is not used.
     */
    public static boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] info, boolean flag) {
        int cw = clientWidth(), ch = clientHeight();
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(cw - 1, x1);
        y1 = Math.min(ch - 1, y1);
        if (!outputReady_ || x1 < x0 || y1 < y0) return false;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, minPos = 0, maxPos = 0;
        long sum = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int t = temps_[clientToSensorIndex(x, y)];
                sum += t;
                if (t < min) { min = t; minPos = y * cw + x; }
                if (t > max) { max = t; maxPos = y * cw + x; }
            }
        }
        info[0] = min;
        info[1] = max;
        info[2] = (int) (sum / ((long) (x1 - x0 + 1) * (y1 - y0 + 1)));
        info[3] = minPos;
        info[4] = maxPos;
        return true;
    }

    public static int[] screenXY2ClientXY(int x, int y, int w, int h) {
        int cw = clientWidth(), ch = clientHeight();
        if (w <= 0 || h <= 0) return new int[]{0, 0};
        return new int[]{Math.min(cw - 1, Math.max(0, x * cw / w)), Math.min(ch - 1, Math.max(0, y * ch / h))};
    }

    /** The screen point at the centre of a client pixel. */
    public static int[] clientXY2ScreenXY(int x, int y, int w, int h) {
        int cw = clientWidth(), ch = clientHeight();
        if (cw == 0 || ch == 0) return null;
        return new int[]{(2 * x + 1) * w / (2 * cw), (2 * y + 1) * h / (2 * ch)};
    }

    public static int[] clientPos2ScreenXY(int pos, int w, int h) {
        int cw = clientWidth();
        if (cw == 0 || pos < 0 || pos >= width_ * height_) return null;
        return clientXY2ScreenXY(pos % cw, pos / cw, w, h);
    }

    public static int[] sensorXY2ScreenXY(int x, int y, int w, int h) {
        int[] client = sensorToClient(x, y);
        return clientXY2ScreenXY(client[0], client[1], w, h);
    }

    public static void setPreviewOrientation(int orientation) {
        orientation_ = orientation;
        reprocess();
    }

    public static int getPreviewOrientation() {
        return orientation_;
    }

    public static void setColorPalette(int index) {
        palette_ = index;
        reprocess();
    }

    /** The colour bar's size is kept for drawing; this stand-in draws none. */
    public static void setColorbarSize(int width, int height) {
        colorbarWidth_ = width;
        colorbarHeight_ = height;
    }

    /** level 0..4 zooms 1x..16x about the sensor point (centreX, centreY). */
    public static void setEX(int level, int centreX, int centreY) {
        exLevel_ = Math.min(4, Math.max(0, level));
        exX_ = centreX;
        exY_ = centreY;
        reprocess();
    }

    public static int getEX() {
        return exLevel_;
    }

    public static void setAutoEnlarge(int range) {
        ext_.intAutoEnlargeRange = range;
        reprocess();
    }

    public static void getExtParameter(ExtPara param) {
        param.intCurrentEnvTemperature = ext_.intCurrentEnvTemperature;
        param.intAutoEnlargeRange = ext_.intAutoEnlargeRange;
        param.intBrightOffset = ext_.intBrightOffset;
        param.intContrastOffset = ext_.intContrastOffset;
        param.intDetailRatio = ext_.intDetailRatio;
        param.bIsothermal = ext_.bIsothermal;
        param.dwFlip = ext_.dwFlip;
    }

    public static void setExtParameter(ExtPara param) {
        ext_.intAutoEnlargeRange = param.intAutoEnlargeRange;
        ext_.intBrightOffset = param.intBrightOffset;
        ext_.intContrastOffset = param.intContrastOffset;
        ext_.intDetailRatio = param.intDetailRatio;
        ext_.bIsothermal = param.bIsothermal;
        ext_.dwFlip = param.dwFlip;
        reprocess();
    }

    /** percent is the emissivity in percent, envTemperature in thousandths of a degree. */
    public static void setEmissivity(int percent, int envTemperature) {
        emissivity_ = percent;
        envTemperature_ = envTemperature;
        rawToTemp_ = null;
        reprocess();
    }

    /** Flat-field correction: the shutter closes over the sensor and opens again. */
    public static void triggerFFC() {
        ShutterCallBack callback = callback_;
        if (callback != null) {
            callback.setShutterState(1);
            callback.setShutterState(0);
        }
    }

    /**
     * Writes "DDT1", width, height, FPA and camera temperatures (big-endian ints), then the raw
     * 16-bit frame and the processed temperatures.
     */
    public static boolean saveDDT(String pathName) {
        if (!outputReady_) return false;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pathName))) {
            out.writeBytes("DDT1");
            out.writeInt(width_);
            out.writeInt(height_);
            out.writeInt(fpaTemp_);
            out.writeInt(camTemp_);
            for (int r : raw_) out.writeShort(r);
            for (int t : temps_) out.writeInt(t);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Bit rate and key interval are left to the encoder. */
    public static boolean startRecording(String pathName, int width, int height, int bitrate, int fps, int keyInterval) {
        synchronized (recordingLock_) {
            if (recording_) return false;
            try {
                recordingChannel_ = NIOUtils.writableChannel(new File(pathName));
                encoder_ = SequenceEncoder.createWithFps(recordingChannel_, Rational.R(fps, 1));
            } catch (IOException e) {
                NIOUtils.closeQuietly(recordingChannel_);
                return false;
            }
            picture_ = Picture.create(width, height, ColorSpace.RGB);
            recordingPixels_ = new int[width * height];
            recording_ = true;
            return true;
        }
    }

    public static void doRecording(Bitmap bitmap) {
        synchronized (recordingLock_) {
            int w = picture_ == null ? 0 : picture_.getWidth(), h = picture_ == null ? 0 : picture_.getHeight();
            if (!recording_ || bitmap.getWidth() != w || bitmap.getHeight() != h) return;
            bitmap.getPixels(recordingPixels_, 0, w, 0, 0, w, h);
            byte[] rgb = picture_.getPlaneData(0);
            for (int i = 0; i < recordingPixels_.length; i++) {
                int p = recordingPixels_[i];
                rgb[3 * i] = (byte) (((p >> 16) & 0xFF) - 128);
                rgb[3 * i + 1] = (byte) (((p >> 8) & 0xFF) - 128);
                rgb[3 * i + 2] = (byte) ((p & 0xFF) - 128);
            }
            try {
                encoder_.encodeNativeFrame(picture_);
            } catch (IOException ignored) {
            }
        }
    }

    public static void stopRecording() {
        synchronized (recordingLock_) {
            if (!recording_) return;
            recording_ = false;
            try {
                encoder_.finish();
            } catch (IOException ignored) {
            }
            NIOUtils.closeQuietly(recordingChannel_);
            encoder_ = null;
        }
    }

    public static boolean isRecording() {
        return recording_;
    }
}
