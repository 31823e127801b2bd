/*
 * Holds one region of interest on the sensor image, a point or rectangle given by two corners,
 * plus measured min, max and average temperatures and their positions. setBeginPoint clears the
 * finished and size flags, setEndPoint recomputes the size flag, setFinished sets the finished
 * flag, and setTempInfo stores measurements and marks them valid. One static ReentrantLock is
 * shared by every instance; lock and unlock must be paired on the same thread.
 */
package cn.com.milania.magnitycx;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ROIInfo {
    public static final int TYPE_POINT = 0;
    public static final int TYPE_RECT = 1;

    private static volatile Lock lock = new ReentrantLock();

    private int type_;
    private int x0_;
    private int y0_;
    private int x1_;
    private int y1_;
    private int maxTemp_;
    private int minTemp_;
    private int aveTemp_;
    private int maxTempPos_;
    private int minTempPos_;

    private boolean isFinished_;
    private boolean isBigEnough_;
    private boolean isTempValid_;

    public String name;

    public ROIInfo(int type) {
        type_ = type;
        isFinished_ = false;
        isBigEnough_ = false;
        isTempValid_ = false;
    }

    public void setBeginPoint(int x, int y) {
        x0_ = x;
        y0_ = y;
        isBigEnough_ = false;
        isFinished_ = false;
    }

    public void translate(int x, int y) {
        x0_ += x;
        y0_ += y;
        x1_ += x;
        y1_ += y;
    }

    public void setEndPoint(int x, int y) {
        x1_ = x;
        y1_ = y;

        int fpaWidth = MagApplication.magParameter.basePara1.fpaWidth;
        int w = fpaWidth / 12;

        // Both spans must exceed one twelfth of the sensor width: with fpaWidth 384, w is 32, so a
        // 40 by 20 drag is not big enough.
        if ((Math.abs(x1_ - x0_) > w) && (Math.abs(y1_ - y0_) > w)) {
            isBigEnough_ = true;
        } else {
            isBigEnough_ = false;
        }
    }

    public void setTempInfo(int min, int max, int ave, int minPos, int maxPos) {
        maxTemp_ = max;
        minTemp_ = min;
        aveTemp_ = ave;
        maxTempPos_ = maxPos;
        minTempPos_ = minPos;
        isTempValid_ = true;
    }

    /**
     * Compares against the raw corners with strict bounds, so it is true only when the begin
     * corner lies above and left of the end corner, and border points count as outside.
     */
    public boolean isPointIn(int x, int y) {
        return ((x < x1_) && (x > x0_) && (y < y1_) && (y > y0_));
    }

    public void setFinished() {
        isFinished_ = true;
    }

    /**
     * These four getters order the corners, so begin is the smaller and end the larger coordinate
     * whichever way the region was dragged.
     */
    public int getBeginPointX() {
        return (x0_ > x1_) ? x1_ : x0_;
    }

    public int getBeginPointY() {
        return (y0_ > y1_) ? y1_ : y0_;
    }

    public int getEndPointX() {
        return (x0_ > x1_) ? x0_ : x1_;
    }

    public int getEndPointY() {
        return (y0_ > y1_) ? y0_ : y1_;
    }

    public int getType() {
        return type_;
    }

    public int getMaxTemp() {
        return maxTemp_;
    }

    public int getMinTemp() {
        return minTemp_;
    }

    public int getMaxPos() {
        return maxTempPos_;
    }

    public int getMinPos() {
        return minTempPos_;
    }

    public boolean isFinished() {
        return isFinished_;
    }

    public boolean isBigEnough() {
        return isBigEnough_;
    }

    public boolean isTempValid() {
        return isTempValid_;
    }

    public static void lock() {
        lock.lock();
    }

    public static void unlock() {
        lock.unlock();
    }
}
