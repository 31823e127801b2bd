/*
 * Shows live infrared frames from the device on a SurfaceView and also renders the overlaid frames
 * used for recording and still capture. Each new frame arrives through onNewFrameReceived, which
 * copies pixels into bmpIr_ under DeviceController's lock, refreshes the temperature snapshot
 * every eighth frame, and then wakes a render thread and, while recording, a recording thread
 * through WaitCondition flags. Both threads call drawImage, which scales and rotates bmpIr_ into a
 * target rectangle and adds the cross, laser, max/min and ROI overlays: the render thread targets
 * the fitted rectangle on screen, the recording thread a fixed-size cache bitmap. surfaceCreated
 * allocates the cache, paints and threads, and surfaceDestroyed stops and joins both threads
 * before recycling the cache. Touch input edits the ROI list or drags the moving cross.
 */
package cn.com.milania.magnitycx;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.milania.magnitycx.log.Logging;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.MagParameter;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.State;
import cn.com.milania.magnitycx.sdk.TimerHelper;
import cn.com.milania.magnitycx.sdk.UsbCommunication;
import cn.com.milania.magnitycx.sdk.WaitCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as surface callback, frame sink and capture delegate at once:
 * surfaceCreated/Changed/Destroyed, onNewFrameReceived, and
 * onStartRecording/onStopRecording/onCapture/onCaptureFinished.
 */
public class ImageViewer extends SurfaceView
        implements SurfaceHolder.Callback,
                   UsbCommunication.DelegateNewFrame,
                   FragmentMainCenter.DelegateCapture {

    /**
     * Touch handling keeps the ROI list this short: ACTION_DOWN removes one entry before adding
     * one, and MOVE and UP act only when the list has at least this many entries, always editing
     * the last one.
     */
    private static final int MAX_ROI_NUM = 1;

    /**
     * Sensor frame size set by initData; volatile because the render and recording threads read it
     * in drawImage and updateUiTemps.
     */
    private volatile int fpaWidth_;
    private volatile int fpaHeight_;
    /**
     * Size of the aspect-fitted image rectangle from calculateScreenFit; dx_ and dy_ below hold
     * its top-left offset inside the view.
     */
    private int width_;  // screen coordinates
    private int height_;
    private SurfaceHolder holder_;
    /**
     * Fixed 640x480 or 480x640 bitmap, chosen by preview orientation, that the recording thread
     * and onCapture draw into through cachedCanvas_; its size is also the video size passed to
     * startRecording.
     */
    private Bitmap cachedbmp_;  // for recording and capturing
    private Canvas cachedCanvas_;
    private ThreadRender threadRender_;
    private ThreadRecording threadRecording_;
    /**
     * Set-and-notify pair: invalidate_ sets notified and the render thread clears it, so several
     * signals before the thread wakes produce one draw.
     */
    private WaitCondition waitCondition_ = new WaitCondition();  // for rendering frame
    private WaitCondition condRecording_ = new WaitCondition();  // for recording frame
    /**
     * Stop flags checked by each thread after it wakes; surfaceDestroyed sets them before
     * notifying.
     */
    private volatile boolean isExitThreadRecording_;
    private volatile boolean isExitThreadRender_;
    /**
     * Draw filter applied to every canvas drawImage uses, so scaled sensor pixels are drawn with
     * filtering and anti-aliasing.
     */
    private PaintFlagsDrawFilter pfd_;
    /**
     * Sensor-resolution ARGB frame filled by getOutputBMPData; the copy and the draw both happen
     * while DeviceController's lock is held.
     */
    private Bitmap bmpIr_;
    /**
     * Count of frames copied in onNewFrameReceived; drives the every-eighth-frame temperature
     * refresh and the frame-rate display threshold in drawImage.
     */
    private int frameIndex_;
    /**
     * Static lock and ring of the last 20 render intervals in milliseconds, shared by all
     * instances; ThreadRender writes it and getShowFps averages it.
     */
    private static volatile Lock lock_ = new ReentrantLock();
    private static volatile long[] ticks_ = new long[20];

    // variables for SharedPreferences
    private int dx_;
    private int dy_;
    /**
     * Screen-space centre of the moving cross, loaded and saved under separate keys per
     * orientation; aimOrientation_ records which pair was loaded so the same pair is written back.
     */
    private int aimX_;  // current screen
    private int aimY_;
    private int aimOrientation_;
    /**
     * True between an ACTION_DOWN that hits the moving cross and the matching ACTION_UP.
     */
    private boolean isAimDrag_;

    // for resources
    private Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separate matrices for the live surface and the cache bitmap, since drawImage resets and
     * rebuilds whichever it is given; matrixVGA_ also serves as the lock that serialises drawing
     * into cachedbmp_.
     */
    private Matrix matrix_ = new Matrix();
    private Matrix matrixVGA_ = new Matrix();
    /**
     * Paints for cache-bitmap drawing, set up in surfaceCreated with smaller text, thinner strokes
     * and lighter shadows than paint_ and paintROI_.
     */
    private Paint paintVGA_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintROI_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintROIVGA_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Selects the temperature label format: when false every label gets a leading ~.
     */
    private volatile boolean isTempStable_;
    private volatile int imageStableCounter_;

    /**
     * Latest centre temperature and device State, written by updateUiTemps and cloned by
     * drawImage, both under DeviceController's lock, so one drawing pass sees a matching pair.
     */
    private volatile ThreadLocalParam threadLocalParam_ = new ThreadLocalParam();

    /**
     * ROIs in client (sensor image) coordinates; updateUiTemps, drawROIs and the touch handler's
     * edits take ROIInfo.lock around it.
     */
    private ArrayList<ROIInfo> listRoi_ = new ArrayList<>();

    /**
     * Guards imgViewerList_, the static registry each viewer joins in surfaceCreated and leaves in
     * surfaceDestroyed.
     */
    private static Object syncNotifyNewFrame_ = new Object();

    // for synchronizing data
    private static ArrayList<ImageViewer> imgViewerList_ = new ArrayList<>();

    // for recording
    private TimerHelper timerHelper_;
    /**
     * Counter that drawRecordingTime formats as seconds; atomic since the timer callback
     * increments it while the render thread reads it.
     */
    private AtomicLong recordingTimeElapsed_ = new AtomicLong(0);

    /**
     * Snapshot holder; clone copies centerTemp and also clones state, so the drawing pass works on
     * its own State copy.
     */
    private class ThreadLocalParam implements Cloneable {
        int centerTemp;
        State state;

        @Override
        public Object clone() throws CloneNotSupportedException {
            ThreadLocalParam param = (ThreadLocalParam) super.clone();
            // A null state, as before the first refresh, stays null, and drawImage then skips the
            // whole-frame max/min trace.
            if (state != null) {
                param.state = (State) state.clone();
            }
            return param;
        }
    }

    // public functions
    public void setTempStableFlag(boolean stable) {
        isTempStable_ = stable;
    }

    public boolean getTempStableFlag() {
        return isTempStable_;
    }

    public void setImageStableCounter(int counter) {
        imageStableCounter_ = counter;
    }

    public int getImageStableCounter() {
        return imageStableCounter_;
    }

    /**
     * Requests a transparent surface format and registers for surface lifecycle callbacks;
     * threads, bitmaps and paints are set up later in surfaceCreated.
     */
    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder_ = getHolder();
        holder_.setFormat(PixelFormat.TRANSPARENT);
        holder_.addCallback(this);

        // Each timer tick adds one to the elapsed counter shown by drawRecordingTime.
        timerHelper_ = new TimerHelper() {
            @Override
            public void run() {
                recordingTimeElapsed_.getAndIncrement();
            }
        };
    }

    /**
     * Waits for invalidate_ signals and draws one live frame per wakeup, using on-screen OSD
     * bitmaps decoded when the thread starts and recycled when it exits.
     */
    private class ThreadRender extends Thread {
        @Override
        public void run() {
            Logging.trace("Enter ThreadRender.");
            OSDParam osdParam = new OSDParam();
            osdParam.setCrossLogo(R.mipmap.cross);
            osdParam.setMinTrace(R.mipmap.min_trace);
            osdParam.setMaxTrace(R.mipmap.max_trace);
            osdParam.setLaserLogo(R.mipmap.laser);
            osdParam.setMovingCrossLogo(R.mipmap.moving_cross);

            // Starts at -1 and rises every loop; the first frame-rate pass only stores t1, so no
            // ring index is taken before frameIndex reaches 0.
            int frameIndex = -1;
            long t1 = 0;
            while (!isExitThreadRender_) {
                synchronized (waitCondition_.cond) {
                    // Looping on the flag covers spurious wakeups and a notify sent before this
                    // thread began waiting; interrupts are ignored and waiting resumes.
                    while (!waitCondition_.notified) {
                        try {
                            waitCondition_.cond.wait();
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                    waitCondition_.notified = false;
                }

                // Rechecked after waking because surfaceDestroyed wakes the thread only to stop
                // it.
                if (isExitThreadRender_) {
                    break;
                }

                // Skips drawing until the device reports its output ready; the loop goes back to
                // waiting for the next signal.
                if (!DeviceController.isOutputDataReady()) {
                    Logging.trace("draw not ready.");
                    continue;
                }

                doDraw(osdParam);

                // Stores the gap since the previous drawn frame in the 20-slot ring; frames drawn
                // 40 ms apart fill it with 40s, which getShowFps turns into 25 fps.
                if (MagApplication.isShowFps) {
                    if (t1 == 0) {
                        t1 = System.currentTimeMillis();
                    } else {
                        long t = System.currentTimeMillis();
                        lock_.lock();
                        ticks_[frameIndex % ticks_.length] = t - t1;
                        lock_.unlock();
                        t1 = t;
                    }
                }
                ++frameIndex;
            } /* while */
            // Recycles the decoded overlay bitmaps once the loop ends.
            osdParam.reset();

            Logging.trace("Leave ThreadRender.");
        }  /* run */
    }  /* ThreadRender */

    /**
     * Waits for recordingOneFrame signals and, while recording is active, renders the
     * capture-style OSD (watermark, capture markers, no laser or moving cross) into the cache
     * bitmap and hands it to DeviceController.doRecording.
     */
    private class ThreadRecording extends Thread {
        @Override
        public void run() {
            Logging.trace("Enter ThreadRecording.");
            OSDParam osdParam = new OSDParam();
            osdParam.setCrossLogo(R.mipmap.cross_capture);
            osdParam.setWaterMark(R.mipmap.water_mark);
            osdParam.setMinTrace(R.mipmap.min_trace_capture);
            osdParam.setMaxTrace(R.mipmap.max_trace_capture);

            while (!isExitThreadRecording_) {
                synchronized (condRecording_.cond) {
                    while (!condRecording_.notified) {
                        try {
                            condRecording_.cond.wait();
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                    condRecording_.notified = false;
                }

                // Same exit recheck as the render thread, since the stop signal also sets
                // notified.
                if (isExitThreadRecording_) {
                    break;
                }

                // The recording frame is drawn with the VGA paints into cachedbmp_, independent of
                // the live surface, and then handed to the recorder. onCapture draws there too, so
                // both hold matrixVGA_'s lock.
                if (DeviceController.isRecording()) {
                    synchronized (matrixVGA_) {
                        drawImage(cachedCanvas_, paintVGA_, paintROIVGA_, matrixVGA_, 0, 0,
                                cachedbmp_.getWidth(), cachedbmp_.getHeight(), osdParam);
                        DeviceController.doRecording(cachedbmp_);
                    }
                }
            }

            osdParam.reset();

            Logging.trace("Leave ThreadRecording.");
        }
    }

    /**
     * Wakes the render thread; unlike View.invalidate it schedules no system redraw, as only
     * ThreadRender draws this surface. Called by the frame callback and the touch handler.
     */
    private void invalidate_() {
        synchronized (waitCondition_.cond) {
            waitCondition_.notified = true;
            waitCondition_.cond.notify();
        }
    }

    /**
     * Wakes the recording thread; signals that arrive faster than it draws collapse into one
     * recorded frame.
     */
    private void recordingOneFrame() {
        synchronized (condRecording_.cond) {
            condRecording_.notified = true;
            condRecording_.cond.notify();
        }
    }

    /**
     * Refreshes the centre temperature, the device State and each rectangle ROI's temperature
     * figures; both callers hold DeviceController's lock, the same lock drawImage takes when
     * copying threadLocalParam_.
     */
    private void updateUiTemps(int fpaWidth, int fpaHeight) {
        {
            int pos;
            // pos is the row-major index of the frame centre, with rows fpaWidth wide at 0/180 and
            // fpaHeight wide at 90, 270 or any other value. For a 160x120 sensor at 0:
            // (120+1)*160/2 = 9680 = 60*160+80, row 60 column 80; at 90: (160+1)*120/2 = 9660 =
            // 80*120+60.
            int orientation = DeviceController.getPreviewOrientation();
            switch (orientation) {
                default:
                case 90: case 270:
                    pos = (fpaWidth + 1) * fpaHeight / 2;
                    break;
                case 0: case 180:
                    pos = (fpaHeight + 1) * fpaWidth / 2;
                    break;
            }
            threadLocalParam_.centerTemp = DeviceController.getTemperature(pos, 1, false);
            threadLocalParam_.state = DeviceController.getState();

            // update ROI temperatures
            ROIInfo.lock();
            try {
                for (ROIInfo roiInfo : listRoi_) {
                    switch (roiInfo.getType()) {
                        case ROIInfo.TYPE_RECT: {
                            // Filled by getRectTemperatureInfo and passed to setTempInfo in the
                            // same order; ROIs too small, or whose query fails, keep their
                            // previous values.
                            int[] info = new int[5];
                            if (roiInfo.isBigEnough() &&
                                    DeviceController.getRectTemperatureInfo(
                                                         roiInfo.getBeginPointX(),
                                                         roiInfo.getBeginPointY(),
                                                         roiInfo.getEndPointX(),
                                                         roiInfo.getEndPointY(),
                                                         info, false)) {
                                roiInfo.setTempInfo(info[0], info[1], info[2], info[3], info[4]);
                            }
                            break;
                        }
                    }
                }
            } finally {
                ROIInfo.unlock();
            }
        }
    }

    /**
     * Records the sensor size and makes bmpIr_ match it, keeping the existing bitmap when the size
     * is unchanged and recycling it before replacing it otherwise.
     */
    public void initData(int fpaWidth, int fpaHeight) {
        fpaWidth_ = fpaWidth;
        fpaHeight_ = fpaHeight;

        if (bmpIr_ == null) {
            bmpIr_ = Bitmap.createBitmap(fpaWidth, fpaHeight, Bitmap.Config.ARGB_8888);
        } else {
            if (bmpIr_.getWidth() != fpaWidth || bmpIr_.getHeight() != fpaHeight) {
                if (!bmpIr_.isRecycled()) {
                    bmpIr_.recycle();
                }
                bmpIr_ = Bitmap.createBitmap(fpaWidth, fpaHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }

    // implement UsbCommunication.DelegateNewFrame
    @Override
    public void onNewFrameReceived(final int fpaTemp, final int camTemp) {
        // Copies the frame into bmpIr_ and refreshes temperatures under DeviceController's lock,
        // and releases the lock before signalling the threads. If the copy fails the frame is
        // dropped and neither thread is woken.
        DeviceController.Lock();

        // The byte count is width * height * 4 for ARGB_8888, e.g. 160 * 120 * 4 = 76800.
        if (!DeviceController.getOutputBMPData(bmpIr_, fpaWidth_ * fpaHeight_ * 4)) {
            DeviceController.Unlock();
            return;
        }

        // Post-increment with mask 7 refreshes on frames 0, 8, 16 and so on, so on-screen
        // temperatures update at one eighth of the frame rate.
        if ((frameIndex_++ & 0x07) == 0) {
            updateUiTemps(fpaWidth_, fpaHeight_);
        }
        DeviceController.Unlock();

        if (DeviceController.isRecording()) {
            recordingOneFrame();
        }

        invalidate_();
    }

    /**
     * Fits a 3:4 (portrait) or 4:3 (landscape) rectangle into the view and centres it. The
     * limiting side is rounded down to a multiple of 12, so the other side, scaled by 3/4 or 4/3,
     * is an exact integer. A 1080x1920 portrait view is narrower than 3:4, giving neww 1080, newh
     * 1440, dx_ 0, dy_ 240.
     */
    private void calculateScreenFit() {
        final int w = getWidth();
        final int h = getHeight();
        int neww;
        int newh;

        // calculate retangle position
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // w*4 > h*3 means the view is wider than 3:4, so height limits the fit.
            if (w * 4 > h * 3) {
                newh = (h / 12) * 12;
                neww = newh * 3 / 4;
            } else {
                neww = (w / 12) * 12;
                newh = neww * 4 / 3;
            }
        } else {
            // w*3 > h*4 means wider than 4:3; e.g. 1920x1080 gives newh 1080, neww 1440 and dx_
            // 240.
            if (w * 3 > h * 4) {
                newh = (h / 12) * 12;
                neww = newh * 4 / 3;
            } else {
                neww = (w / 12) * 12;
                newh = neww * 3 / 4;
            }
        }
        dx_ = (getWidth() - neww) / 2;
        dy_ = (getHeight() - newh) / 2;
        width_ = neww;
        height_ = newh;
    }

    // implement Callback interface of SurfaceHolder
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The cache keeps its size for the surface's lifetime; only preview orientations 0, 90,
        // 180 and 270 allocate it.
        if (cachedbmp_ == null) {
            int orientation = DeviceController.getPreviewOrientation();
            switch (orientation) {
                case 0: case 180:
                    cachedbmp_ = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                    break;
                case 90: case 270:
                    cachedbmp_ = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
                    break;
            }
        }
        if (cachedCanvas_ == null) {
            cachedCanvas_ = new Canvas();
            cachedCanvas_.setBitmap(cachedbmp_);
        }

        // Clears the surface to the live background once, then sets up all four paints; that setup
        // runs only when a canvas could be locked.
        Canvas canvas = holder_.lockCanvas();

        if (canvas != null) {
            paint_.setTextSize(getResources().getDimensionPixelSize(R.dimen.liveTemperatureTextSize));
            paint_.setTypeface(Typeface.SANS_SERIF);
            paint_.setTextAlign(Paint.Align.LEFT);

            paint_.setColor(getResources().getColor(R.color.liveBackground));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint_);
            holder_.unlockCanvasAndPost(canvas);

            paint_.setColor(getResources().getColor(R.color.textColor));
            paint_.setStyle(Paint.Style.FILL_AND_STROKE);
            paint_.setStrokeWidth(2);
            paint_.setShadowLayer(12, 0, 0, getResources().getColor(R.color.black));

            paintVGA_.setTextSize(getResources().getDimensionPixelSize(R.dimen.recordingTemperatureTextSize));
            paintVGA_.setTypeface(Typeface.SANS_SERIF);
            paintVGA_.setTextAlign(Paint.Align.LEFT);

            paintVGA_.setColor(getResources().getColor(R.color.textColor));
            paintVGA_.setStyle(Paint.Style.FILL_AND_STROKE);
            paintVGA_.setStrokeWidth(1);
            paintVGA_.setShadowLayer(6, 0, 0, getResources().getColor(R.color.black));

            paintROI_.setColor(getResources().getColor(R.color.roiColor));
            paintROI_.setStyle(Paint.Style.STROKE);  // hollow rectangle
            paintROI_.setStrokeWidth(4);
            paintROI_.setShadowLayer(6, 0, 0, getResources().getColor(R.color.black));

            paintROIVGA_.setColor(getResources().getColor(R.color.roiColor));
            paintROIVGA_.setStyle(Paint.Style.STROKE);  // hollow rectangle
            paintROIVGA_.setStrokeWidth(2);
            paintROIVGA_.setShadowLayer(2, 0, 0, getResources().getColor(R.color.black));
        }

        // Clears no flags and sets anti-alias and bitmap filtering on every canvas that uses it.
        pfd_ = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        synchronized (syncNotifyNewFrame_) {
            imgViewerList_.add(this);
        }

        // The fit must be known before the render thread below starts drawing into it.
        calculateScreenFit();

        // Missing preference keys default to the view centre, so a first run places the moving
        // cross in the middle.
        aimOrientation_ = getResources().getConfiguration().orientation;
        if (aimOrientation_ == Configuration.ORIENTATION_PORTRAIT) {
            aimX_ = SharedPreferencesManager.getInt("aimX_portrait", getWidth() / 2);
            aimY_ = SharedPreferencesManager.getInt("aimY_portrait", getHeight() / 2);
        } else {
            aimX_ = SharedPreferencesManager.getInt("aimX_landscape", getWidth() / 2);
            aimY_ = SharedPreferencesManager.getInt("aimY_landscape", getHeight() / 2);
        }

        DeviceController.setColorbarSize(100, 20);
        DeviceController.setColorPalette(SharedPreferencesManager.getInt("paletteIndex", 2));

        // Flags are reset before each start because surfaceDestroyed leaves both exit and notified
        // set; without this a restarted thread would stop at its first check.
        threadRender_ = new ThreadRender();
        isExitThreadRender_ = false;
        waitCondition_.notified = false;
        threadRender_.start();

        threadRecording_ = new ThreadRecording();
        isExitThreadRecording_ = false;
        condRecording_.notified = false;
        threadRecording_.start();
    }

    /**
     * Recomputes the fitted rectangle for the new size; the render thread keeps running and uses
     * the new dx_, dy_, width_ and height_ on its next draw.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        calculateScreenFit();
    }

    /**
     * Saves the aim under the keys matching aimOrientation_, stops the render thread and then the
     * recording thread by setting each exit flag, waking it and joining it, and only then
     * unregisters and releases the cache, so neither thread is still drawing into the bitmap being
     * recycled.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (aimOrientation_ == Configuration.ORIENTATION_PORTRAIT) {
            SharedPreferencesManager.putInt("aimX_portrait", aimX_);
            SharedPreferencesManager.putIntWithCommit("aimY_portrait", aimY_);
        } else {
            SharedPreferencesManager.putInt("aimX_landscape", aimX_);
            SharedPreferencesManager.putIntWithCommit("aimY_landscape", aimY_);
        }

        // The exit flag is set before the notify so the woken thread sees it on its recheck.
        isExitThreadRender_ = true;
        synchronized (waitCondition_.cond) {
            waitCondition_.notified = true;
            waitCondition_.cond.notify();
        }
        try {
            threadRender_.join();
            threadRender_ = null;
        } catch (InterruptedException e) {
            ;
        }

        isExitThreadRecording_ = true;
        synchronized (condRecording_.cond) {
            condRecording_.notified = true;
            condRecording_.cond.notify();
        }
        try {
            threadRecording_.join();
            threadRecording_ = null;
        } catch (InterruptedException e) {
            ;
        }

        synchronized (syncNotifyNewFrame_) {
            imgViewerList_.remove(this);
        }

        // Clearing the canvas lets the next surfaceCreated build a fresh one on a new bitmap.
        cachedCanvas_ = null;

        if (!cachedbmp_.isRecycled()) {
            cachedbmp_.recycle();
            cachedbmp_ = null;
        }
    }

    // implement DelegateCapture
    @Override
    public boolean onStartRecording(String pathName) {
        // Starts the device recorder at the cache bitmap's size, then resets the elapsed counter
        // and starts the timer whatever startRecording returned; that result is passed back to the
        // caller.
        boolean ret = DeviceController.startRecording(pathName,
                cachedbmp_.getWidth(), cachedbmp_.getHeight(),
                2048, 20, 5);

        recordingTimeElapsed_.set(0);
        timerHelper_.start(1000, 1000);

        return ret;
    }

    @Override
    public void onStopRecording() {
        // Stops the timer first so the counter stops advancing, then stops the device recorder
        // only if it is still running; the counter keeps its value until the next start.
        timerHelper_.stop();

        if (DeviceController.isRecording()) {
            DeviceController.stopRecording();
        }
    }

    // implement interface DelegateCapture
    @Override
    public Bitmap onCapture() {
        // Builds its own capture OSD set and refreshes every temperature under DeviceController's
        // lock, so the still image shows current values rather than the last every-eighth-frame
        // refresh, then renders into the cache bitmap.
        OSDParam osdParam = new OSDParam();
        osdParam.setCrossLogo(R.mipmap.cross_capture);
        osdParam.setWaterMark(R.mipmap.water_mark);
        osdParam.setMinTrace(R.mipmap.min_trace_capture);
        osdParam.setMaxTrace(R.mipmap.max_trace_capture);

        // update center, max/min and ROI temperatures
        DeviceController.Lock();
        updateUiTemps(fpaWidth_, fpaHeight_);
        DeviceController.Unlock();
        // Returns a copy, as the recording thread redraws the shared cache bitmap and
        // surfaceDestroyed recycles it.
        synchronized (matrixVGA_) {
            drawImage(cachedCanvas_, paintVGA_, paintROIVGA_, matrixVGA_, 0, 0,
                    cachedbmp_.getWidth(), cachedbmp_.getHeight(), osdParam);
            return cachedbmp_.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Override
    public void onCaptureFinished(String pathName) {
    }


    // rewrite function of SurfaceView
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // event's position is relative to this view.
        if (!DeviceController.isProcessImage()) {
            // Returning false leaves the gesture unhandled while the device is not processing
            // images.
            return false;
        }

        // With ROI tracing on, a press starts a new rectangle ROI, moves stretch its end point,
        // and release keeps it only if it is big enough; otherwise, on C3 devices, a press on the
        // moving cross starts a drag that follows the finger inside the fitted rectangle.
        boolean ret = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // check if point is in some roi.
                if (MagApplication.magParameter.isTraceRoi) {
                    // The touch is made relative to the fitted rectangle before conversion to
                    // client coordinates, e.g. y = 300 with dy_ = 240 becomes 60.
                    int[] coor = DeviceController.screenXY2ClientXY((int) (event.getX()) - dx_,
                                                                        (int) (event.getY()) - dy_,
                                                                        width_, height_);

                    // A press inside an existing ROI removes that ROI, any other press removes the
                    // oldest; one entry goes either way before the new one is added, so a list
                    // that held one ROI still holds one.
                    boolean isPointInROI = false;
                    ROIInfo.lock();
                    try {
                        Iterator<ROIInfo> its = listRoi_.iterator();
                        while (its.hasNext()) {
                            ROIInfo roiInfo = its.next();
                            if (roiInfo.isPointIn(coor[0], coor[1])) {
                                its.remove();
                                isPointInROI = true;
                                break;
                            }
                        }

                        if (!isPointInROI) {
                            if (listRoi_.size() > 0) {
                                listRoi_.remove(0);  // remove oldest
                            }
                        }
                    } finally {
                        ROIInfo.unlock();
                    }

                    // The new ROI starts as a single point; MOVE and UP widen it by moving the end
                    // point.
                    ROIInfo roiInfo = new ROIInfo(ROIInfo.TYPE_RECT);
                    roiInfo.setBeginPoint(coor[0], coor[1]);
                    roiInfo.setEndPoint(coor[0], coor[1]);
                    ROIInfo.lock();
                    try {
                        listRoi_.add(roiInfo);
                    } finally {
                        ROIInfo.unlock();
                    }
                    ret = true;
                } else if (MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C3) {
                    // check if moving cross is pressed.
                    if (MagApplication.magParameter.isShowMovingCross &&
                            event.getX() > aimX_ - 48 &&
                            event.getX() < aimX_ + 48 &&
                            event.getY() > aimY_ - 48 &&
                            event.getY() < aimY_ + 48) {
                        // The hit area is a 96x96 square centred on the aim point, with exclusive
                        // bounds.
                        isAimDrag_ = true;
                        ret = true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (MagApplication.magParameter.isTraceRoi) {
                    int size = listRoi_.size();
                    // Edits the most recent ROI, and only while it is unfinished, so a completed
                    // rectangle ignores later moves.
                    if (size >= MAX_ROI_NUM) {
                        ROIInfo roiInfo = listRoi_.get(size - 1);
                        int[] coor = DeviceController.screenXY2ClientXY((int) (event.getX()) - dx_,
                                                                            (int) (event.getY()) - dy_,
                                                                            width_, height_);
                        if (!roiInfo.isFinished()) {
                            ROIInfo.lock();
                            try {
                                roiInfo.setEndPoint(coor[0], coor[1]);
                            } finally {
                                ROIInfo.unlock();
                            }
                        }
                        ret = true;
                    }
                } else if (isAimDrag_) {
                    aimX_ = (int) (event.getX());
                    aimY_ = (int) (event.getY());
                    // Clamps the aim to the fitted rectangle, e.g. with dx_ = 240 a drag to x =
                    // 100 pins the cross at x = 240.
                    if (aimX_ < dx_) {
                        aimX_ = dx_;
                    } else if (aimX_ > dx_ + width_) {
                        aimX_ = dx_ + width_;
                    }
                    if (aimY_ < dy_) {
                        aimY_ = dy_;
                    } else if (aimY_ > dy_ + height_) {
                        aimY_ = dy_ + height_;
                    }
                    invalidate_();
                    ret = true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (MagApplication.magParameter.isTraceRoi) {
                    int size = listRoi_.size();
                    if (size >= MAX_ROI_NUM) {
                        ROIInfo roiInfo = listRoi_.get(size - 1);
                        int[] coor = DeviceController.screenXY2ClientXY((int) (event.getX()) - dx_,
                                                                            (int) (event.getY()) - dy_,
                                                                            width_, height_);
                        ROIInfo.lock();
                        try {
                            roiInfo.setEndPoint(coor[0], coor[1]);
                            // A too-small ROI is removed; the break leaves the switch after the
                            // finally unlocks, so no redraw is requested and the event returns
                            // false.
                            if (!roiInfo.isBigEnough()) {
                                listRoi_.remove(size - 1);
                                break;
                            } else {
                                // Marking it finished makes later MOVE events leave it unchanged.
                                roiInfo.setFinished();
                            }
                        } finally {
                            ROIInfo.unlock();
                        }
                        invalidate_();
                        ret = true;
                    }
                } else if (isAimDrag_) {
                    isAimDrag_ = false;
                    invalidate_();
                    ret = true;
                }
                break;
            }

        }
        return ret;
    }

    /**
     * Overlay bitmaps decoded from resources; each drawing path builds its own set, and markers it
     * does not set stay null, which the cross, laser, moving-cross and watermark draws skip.
     */
    private class OSDParam {
        private Bitmap crossLogo_;
        private Bitmap waterMark_;
        private Bitmap minTrace_;
        private Bitmap maxTrace_;
        private Bitmap movingCrossLogo_;
        private Bitmap laserLogo_;

        public OSDParam() {
            super();
        }

        public Bitmap getCrossLogo() {
            return crossLogo_;
        }

        public Bitmap getWaterMark() {
            return waterMark_;
        }

        public Bitmap getMinTrace() {
            return minTrace_;
        }

        public Bitmap getMaxTrace() {
            return maxTrace_;
        }

        public Bitmap getMovingCrossLogo() {
            return movingCrossLogo_;
        }

        public Bitmap getLaserLogo() {
            return laserLogo_;
        }

        public void setCrossLogo(int resId) {
            crossLogo_ = BitmapFactory.decodeResource(getResources(), resId);
        }

         public void setWaterMark(int resId) {
            waterMark_ = BitmapFactory.decodeResource(getResources(), resId);
        }

        public void setMinTrace(int resId) {
            minTrace_ = BitmapFactory.decodeResource(getResources(), resId);
        }

        public void setMaxTrace(int resId) {
            maxTrace_ = BitmapFactory.decodeResource(getResources(), resId);
        }

        public void setMovingCrossLogo(int resId) {
            movingCrossLogo_ = BitmapFactory.decodeResource(getResources(), resId);
        }

        public void setLaserLogo(int resId) {
            laserLogo_ = BitmapFactory.decodeResource(getResources(), resId);
        }

        /**
         * Recycles and drops each decoded bitmap that is still live; each thread calls it when its
         * loop ends.
         */
        private void reset() {
            if (crossLogo_ != null && !crossLogo_.isRecycled()) {
                crossLogo_.recycle();
                crossLogo_ = null;
            }

            if (waterMark_ != null && !waterMark_.isRecycled()) {
                waterMark_.recycle();
                waterMark_ = null;
            }

            if (minTrace_ != null && !minTrace_.isRecycled()) {
                minTrace_.recycle();
                minTrace_ = null;
            }

            if (maxTrace_ != null && !maxTrace_.isRecycled()) {
                maxTrace_.recycle();
                maxTrace_ = null;
            }

            if (movingCrossLogo_ != null && !movingCrossLogo_.isRecycled()) {
                movingCrossLogo_.recycle();
                movingCrossLogo_ = null;
            }

            if (laserLogo_ != null && !laserLogo_.isRecycled()) {
                laserLogo_.recycle();
                laserLogo_ = null;
            }
        }
    }

    /**
     * Image and overlays are drawn first, then black margins over everything outside the fitted
     * rectangle, which cuts off labels that spill past the image edge; the recording time and
     * moving cross come after the margins.
     */
    private void doDraw(OSDParam osdParam) {
        Canvas canvas = holder_.lockCanvas();
        if (canvas != null) {
            drawImage(canvas, paint_, paintROI_, matrix_, dx_, dy_, width_, height_, osdParam);
            drawMarginBackground(canvas, paint_, dx_, dy_, width_, height_);
            if (DeviceController.isRecording()) {
                drawRecordingTime(canvas, paint_, dx_, dy_, width_, height_, recordingTimeElapsed_.get());
            }

            // show moving cross logo
            if (MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C3) {
                // aimX_ and aimY_ are already screen coordinates, so the cross is centred on them
                // with no dx_/dy_ offset.
                Bitmap crossLogo = osdParam.getMovingCrossLogo();
                if (crossLogo != null && MagApplication.magParameter.isShowMovingCross) {
                    canvas.drawBitmap(crossLogo, aimX_ - crossLogo.getWidth() / 2,
                                                 aimY_ - crossLogo.getHeight() / 2, null);
                }
            }

            holder_.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Draws the received and displayed frame rates as two green lines at the fitted rectangle's
     * top-left, the second one line step lower.
     */
    private void drawFps(Canvas canvas, Paint paint,
                         int dx, int dy, int width, int height,
                         int recvFps, int showFps) {
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        p.setTextSize(20);

        String s;
        s = String.format("接收帧率:%s", recvFps);
        Rect rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        canvas.drawText(s, dx + 2, dy + rect.height() + 2, p);

        s = String.format("显示帧率:%s", showFps);
        canvas.drawText(s, dx + 2, dy + (rect.height() + 2) * 2, p);
    }

    /**
     * Formats a seconds count as hh:mm:ss, e.g. 3725 gives hour 1, min 2, sec 5 and "01:02:05",
     * and centres it with its baseline 20 px above the image rectangle's bottom edge.
     */
    private void drawRecordingTime(Canvas canvas, Paint paint,
                                   int dx, int dy, int width, int height, long seconds) {
        long hour = seconds / 3600;
        long min = (seconds - hour * 3600) / 60;
        long sec = seconds - hour * 3600 - min * 60;
        String hms = String.format("%02d", hour) + ":" +
                        String.format("%02d", min) + ":" +
                        String.format("%02d", sec);
        // Size and colour are saved and restored because the caller's paint is reused for the
        // other overlays.
        float oldFontSize = paint.getTextSize();
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.recordingTimeTextSize));
        int oldFontColor = paint.getColor();
        paint.setColor(getResources().getColor(R.color.highlightText));

        Rect rect = new Rect();
        // Measures the text with one extra '8' appended, so the centring uses a width one digit
        // wider than the drawn string.
        paint.getTextBounds(hms + "8", 0, hms.length() + 1, rect);
        canvas.drawText(hms, (width - rect.width()) / 2 + dx, dy + height - 20, paint);

        // restore parameters
        paint.setTextSize(oldFontSize);
        paint.setColor(oldFontColor);
    }

    /**
     * Four rectangles cover the strips left of, above, right of and below the fitted rectangle;
     * the corners are painted twice, and the paint colour is restored for the caller.
     */
    private void drawMarginBackground(Canvas canvas, Paint paint,
                                      int dx, int dy, int width, int height) {
        int oldColor = paint.getColor();
        paint.setColor(getResources().getColor(R.color.black));
        // draw left most
        canvas.drawRect(0, 0, dx, getHeight(), paint);
        // draw top most
        canvas.drawRect(0, 0, getWidth(), dy, paint);
        // draw right most
        canvas.drawRect(dx + width, 0, getWidth(), getHeight(), paint);
        // draw bottom most
        canvas.drawRect(0, dy + height, getWidth(), getHeight(), paint);
        // restore paint color
        paint.setColor(oldColor);
    }

    /**
     * Draws each rectangle ROI's outline and, when it is big enough and has valid temperatures,
     * its max and min markers with labels; points go from client space through clientXY2ScreenXY
     * or clientPos2ScreenXY and are then offset by dx, dy.
     */
    private void drawROIs(Canvas canvas, Paint paint, Paint paintROI, Rect rect,
                          int dx, int dy, int width, int height, OSDParam osdParam) {
        Bitmap maxTrace = osdParam.getMaxTrace();
        Bitmap minTrace = osdParam.getMinTrace();
        int traceType = MagApplication.magParameter.maxMinTrace;
        String strTemp;

        if (isTempStable_) {
            // Temperatures are in thousandths of a degree and printed with one decimal, e.g. 36520
            // * 0.001 prints 36.5℃; the ~ prefix marks unstable readings.
            strTemp = "%.1f\u2103";
        } else {
            strTemp = "~%.1f\u2103";
        }

        // Labels sit one sixth of the marker bitmap's width from the marker, e.g. 8 px for a 48 px
        // marker.
        int pad = maxTrace.getWidth() / 6;

        ROIInfo.lock();
        try {
            for (ROIInfo roiInfo : listRoi_) {
                switch (roiInfo.getType()) {
                    case ROIInfo.TYPE_RECT: {
                        int[] coor = DeviceController.clientXY2ScreenXY(
                                                        roiInfo.getBeginPointX(),
                                                        roiInfo.getBeginPointY(),
                                                        width, height);

                        int[] coor2 = DeviceController.clientXY2ScreenXY(
                                                        roiInfo.getEndPointX(),
                                                        roiInfo.getEndPointY(),
                                                        width, height);

                        canvas.drawRect(coor[0] + dx, coor[1] + dy,
                                        coor2[0] + dx, coor2[1] + dy, paintROI);

                        if (roiInfo.isBigEnough() && roiInfo.isTempValid()) {
                            // The max marker is drawn for TRACE_MAX, TRACE_MAXMIN and also
                            // TRACE_NONE, so ROIs show a maximum even when the whole-frame trace
                            // is off.
                            if (traceType == MagParameter.TRACE_MAX || traceType == MagParameter.TRACE_MAXMIN || traceType == MagParameter.TRACE_NONE) {  // max
                                coor = DeviceController.clientPos2ScreenXY(roiInfo.getMaxPos(),
                                                                           width, height);
                                if (coor != null) {
                                    canvas.drawBitmap(maxTrace,
                                            coor[0] - maxTrace.getWidth() / 2 + dx,
                                            coor[1] - maxTrace.getHeight() / 2 + dy,
                                            paint);
                                    String s = String.format(strTemp, roiInfo.getMaxTemp() * 0.001f);
                                    paint.getTextBounds(s, 0, s.length(), rect);
                                    int textWidth = rect.width();
                                    int textHeight = rect.height();
                                    // The label goes right of and below the marker; past the right
                                    // edge it flips to the left, and if its baseline passes the
                                    // bottom it moves above.
                                    int x = coor[0] + pad;
                                    int y = coor[1] + textHeight + pad;
                                    if (x > width - textWidth) {
                                        x = coor[0] - pad - textWidth;
                                    }
                                    if (y > height) {
                                        y = coor[1] - pad - textHeight;
                                    }
                                    canvas.drawText(s, x + dx, y + dy, paint);
                                }
                            }

                            if (traceType == MagParameter.TRACE_MIN || traceType == MagParameter.TRACE_MAXMIN) {  // min
                                coor = DeviceController.clientPos2ScreenXY(roiInfo.getMinPos(),
                                                                           width, height);
                                if (coor != null) {
                                    canvas.drawBitmap(minTrace,
                                            coor[0] - minTrace.getWidth() / 2 + dx,
                                            coor[1] - minTrace.getHeight() / 2 + dy,
                                            paint);
                                    String s = String.format(strTemp, roiInfo.getMinTemp() * 0.001f);
                                    paint.getTextBounds(s, 0, s.length(), rect);
                                    int textWidth = rect.width();
                                    int textHeight = rect.height();
                                    int x = coor[0] + pad;
                                    int y = coor[1] + textHeight + pad;
                                    if (x > width - textWidth) {
                                        x = coor[0] - pad - textWidth;
                                    }
                                    if (y > height) {
                                        y = coor[1] - pad - textHeight;
                                    }
                                    canvas.drawText(s, x + dx, y + dy, paint);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } finally {
            ROIInfo.unlock();
        }
    }

    /**
     * Marks the whole-frame hottest and coldest points from the State snapshot, placing labels as
     * drawROIs does; nothing is drawn unless both marker bitmaps are set, and the min marker only
     * for TRACE_MIN or TRACE_MAXMIN.
     */
    private void drawMaxMin(Canvas canvas, Paint paint, State state, Rect rect,
                            int dx, int dy, int width, int height, OSDParam osdParam) {
        Bitmap maxTrace = osdParam.getMaxTrace();
        Bitmap minTrace = osdParam.getMinTrace();
        String strTemp;

        if (isTempStable_) {
            strTemp = "%.1f\u2103";
        } else {
            strTemp = "~%.1f\u2103";
        }

        if (maxTrace != null && minTrace != null) {
            int pad = maxTrace.getWidth() / 6;

            int traceType = MagApplication.magParameter.maxMinTrace;
            if (traceType == MagParameter.TRACE_MAX || traceType == MagParameter.TRACE_MAXMIN) {  // max
                int[] coor = DeviceController.clientXY2ScreenXY(state.intMaxX,
                        state.intMaxY, width, height);
                if (coor != null) {
                    canvas.drawBitmap(maxTrace,
                            coor[0] - maxTrace.getWidth() / 2 + dx,
                            coor[1] - maxTrace.getHeight() / 2 + dy,
                            paint);
                    String s = String.format(strTemp, state.intMaxTemperature * 0.001f);
                    paint.getTextBounds(s, 0, s.length(), rect);
                    int textWidth = rect.width();
                    int textHeight = rect.height();
                    int x = coor[0] + pad;
                    int y = coor[1] + textHeight + pad;
                    if (x > width - textWidth) {
                        x = coor[0] - pad - textWidth;
                    }
                    if (y > height) {
                        y = coor[1] - pad - textHeight;
                    }
                    canvas.drawText(s, x + dx, y + dy, paint);
                }
            }
            if (traceType == MagParameter.TRACE_MIN || traceType == MagParameter.TRACE_MAXMIN) {  // min
                int[] coor = DeviceController.clientXY2ScreenXY(state.intMinX,
                        state.intMinY, width, height);
                if (coor != null) {
                    canvas.drawBitmap(minTrace,
                            coor[0] - minTrace.getWidth() / 2 + dx,
                            coor[1] - minTrace.getHeight() / 2 + dy, paint);
                    String s = String.format(strTemp, state.intMinTemperature * 0.001f);
                    paint.getTextBounds(s, 0, s.length(), rect);
                    int textWidth = rect.width();
                    int textHeight = rect.height();
                    int x = coor[0] + pad;
                    int y = coor[1] + textHeight + pad;
                    if (x > width - textWidth) {
                        x = coor[0] - pad - textWidth;
                    }
                    if (y > height) {
                        y = coor[1] - pad - textHeight;
                    }
                    canvas.drawText(s, x + dx, y + dy, paint);
                }
            }
        }
    }

    /**
     * Renders bmpIr_ and every OSD element into the rectangle at (dx, dy) of size width x height;
     * the live path passes the fitted screen rectangle, the recording and capture paths the whole
     * cache bitmap at 0, 0.
     */
    private void drawImage(Canvas canvas, Paint paint, Paint paintROI, Matrix matrix,
                                    int dx, int dy, int width, int height, OSDParam osdParam) {
        matrix.reset();
        Rect rect = new Rect();

        ThreadLocalParam threadParam = null;

        float ratioX, ratioY;
        // The matrix maps sensor pixels onto the target rectangle for each preview orientation. At
        // 90, rotating about the origin sends x to -y, so the image spans x in [-fpaHeight_, 0];
        // the fpaHeight_ + dx shift moves it to start at dx, and scaling about (dx, dy) stretches
        // it to width x height.
        int orientation = DeviceController.getPreviewOrientation();
        switch (orientation) {
            case 0:
                ratioX = (float) width / fpaWidth_;
                ratioY = (float) height / fpaHeight_;
                matrix.postScale(ratioX, ratioY, 0, 0);
                matrix.postTranslate(dx, dy);
                break;
            case 90:
                ratioX = (float) width / fpaHeight_;
                ratioY = (float) height / fpaWidth_;
                matrix.postRotate(90);
                matrix.postTranslate(fpaHeight_ + dx, dy);
                matrix.postScale(ratioX, ratioY, dx, dy);
                break;
            // At 180 the rotation is about the sensor centre, so the image keeps its bounds before
            // the shift and scale.
            case 180:
                ratioX = (float) width / fpaWidth_;
                ratioY = (float) height / fpaHeight_;
                matrix.postRotate(180, fpaWidth_ / 2, fpaHeight_ / 2);
                matrix.postTranslate(dx, dy);
                matrix.postScale(ratioX, ratioY, dx, dy);
                break;
            // At 270 the rotation sends y to -x, so the fpaWidth_ + dy shift brings the top edge
            // to dy.
            case 270:
                ratioX = (float) width / fpaHeight_;
                ratioY = (float) height / fpaWidth_;
                matrix.postRotate(-90);
                matrix.postTranslate(dx, fpaWidth_ + dy);
                matrix.postScale(ratioX, ratioY, dx, dy);
                break;
        }

        canvas.setDrawFilter(pfd_);

        // The draw of bmpIr_ and the copy of threadLocalParam_ both happen under
        // DeviceController's lock, so onNewFrameReceived cannot rewrite pixels or temperatures
        // while they are read.
        DeviceController.Lock();
        canvas.drawBitmap(bmpIr_, matrix, null);
        try {
            threadParam = (ThreadLocalParam) threadLocalParam_.clone();
        } catch (CloneNotSupportedException pe) {
        } finally {
            DeviceController.Unlock();
        }

        MagParameter magParameter = MagApplication.magParameter;

        // show cross logo
        if (magParameter.isShowCross) {
            Bitmap crossLogo = osdParam.getCrossLogo();
            if (crossLogo != null) {
                canvas.drawBitmap(crossLogo, (width - crossLogo.getWidth()) / 2 + dx,
                                             (height - crossLogo.getHeight()) / 2 + dy, null);

                // show temperature
                String s;
                if (isTempStable_) {
                    s = String.format("%.1f\u2103", threadParam.centerTemp * 0.001f);
                } else {
                    s = String.format("~%.1f\u2103", threadParam.centerTemp * 0.001f);
                }
                paint.getTextBounds(s, 0, s.length(), rect);
                // The reading sits right of and below the cross centre, offset by a sixth of the
                // cross bitmap's width plus the text height.
                int pad = crossLogo.getWidth() / 6;
                canvas.drawText(s, width / 2 + dx + pad, height / 2 + dy + rect.height() + pad, paint);
            }
        }

        // show laser logo
        if (magParameter.isLaserOn) {
            Bitmap laserLogo = osdParam.getLaserLogo();
            if (laserLogo != null) {
                // laserPos packs X in its low byte and Y from bit 16 up; e.g. 0x00500064 gives
                // laserX 0x64 = 100 and laserY 0x50 = 80.
                int laserPos = magParameter.basePara2.laserPos;
                int laserX = laserPos & 0xFF;
                int laserY = laserPos >> 16;

                // convert raw coordinates to image coordinates.
                switch (magParameter.imageEX) {
                    // Each imageEX step scales the laser point's distance from the sensor centre
                    // by 2, 4, 8 or 16; e.g. fpaWidth_ 160 and laserX 90 at imageEX 1 give (90 -
                    // 80) * 2 + 80 = 100. Other values leave the point unchanged.
                    case 1:
                        laserX = (laserX - fpaWidth_ / 2) * 2 + fpaWidth_ / 2;
                        laserY = (laserY - fpaHeight_ / 2) * 2 + fpaHeight_ / 2;
                        break;
                    case 2:
                        laserX = (laserX - fpaWidth_ / 2) * 4 + fpaWidth_ / 2;
                        laserY = (laserY - fpaHeight_ / 2) * 4 + fpaHeight_ / 2;
                        break;
                    case 3:
                        laserX = (laserX - fpaWidth_ / 2) * 8 + fpaWidth_ / 2;
                        laserY = (laserY - fpaHeight_ / 2) * 8 + fpaHeight_ / 2;
                        break;
                    case 4:
                        laserX = (laserX - fpaWidth_ / 2) * 16 + fpaWidth_ / 2;
                        laserY = (laserY - fpaHeight_ / 2) * 16 + fpaHeight_ / 2;
                        break;
                }

                // convert image coordinates to screen coordinates
                int[] coor = DeviceController.sensorXY2ScreenXY(laserX, laserY, width, height);

                // Mirrors the screen point when the image is flipped, e.g. width 640 and x 100
                // become 539.
                if ((magParameter.imageFlip & MagParameter.FLIP_HOR) != 0) {
                    coor[0] = width - 1 - coor[0];
                }
                if ((magParameter.imageFlip & MagParameter.FLIP_VER) != 0) {
                    coor[1] = height - 1 - coor[1];
                }
                canvas.drawBitmap(laserLogo,
                        coor[0] - laserLogo.getWidth() / 2 + dx,
                        coor[1] - laserLogo.getHeight() / 2 + dy,
                        null);
            }
        }


        // show maximum/minimum trace
        if (magParameter.maxMinTrace != MagParameter.TRACE_NONE && magParameter.isTraceMaxMin) {
            // Whole-frame markers need tracing enabled, a trace type other than TRACE_NONE, and a
            // State snapshot.
            if (threadParam.state != null) {
                drawMaxMin(canvas, paint, threadParam.state, rect, dx, dy, width, height, osdParam);
            }
        }


        // show ROIs
        if (magParameter.isTraceRoi) {
            drawROIs(canvas, paint, paintROI, rect, dx, dy, width, height, osdParam);
        }

        // show Water mark
        Bitmap waterMark = osdParam.getWaterMark();
        // Only OSD sets that load a watermark draw it, 8 px in from the rectangle's top-right
        // corner.
        if (waterMark != null) {
            canvas.drawBitmap(waterMark, dx + width - waterMark.getWidth() - 8, dy + 8, null);
        }

        // show frame rate
        if (MagApplication.isShowFps && frameIndex_ > 20) {
            // Frame rates appear only after more than 20 frames have been received, matching the
            // length of the tick ring.
            drawFps(canvas, paint, dx, dy, width, height,
                         UsbCommunication.getReceivedFps(), getShowFps());
        }
    }

    /**
     * Averages the 20 stored render intervals: a copy is taken under lock_ and summed, and 1000 *
     * 20 / sum gives frames per second, e.g. intervals averaging 50 ms sum to 1000 and give 20.
     * Returns 0 while no interval has been recorded.
     */
    private static int getShowFps() {
        long[] ticks = new long[ticks_.length];
        lock_.lock();
        System.arraycopy(ticks_, 0, ticks, 0, ticks_.length);
        lock_.unlock();
        int sum = 0;
        for (int i = ticks.length - 1; i != -1; --i) {
            sum += ticks[i];
        }
        if (sum == 0) // no render intervals recorded yet
            return 0;
        return 1000 * ticks_.length / sum;
    }
}
