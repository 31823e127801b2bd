package cn.com.milania.magnitycx.sdk;

/**
 * Calibration file size and date; the reserved int keeps date 8-byte aligned.
 */
public class CaliInfo implements Cloneable {
    public int size;              //4B calibration file size
    public int reserved;          //4B for alignment
    public long date;             //8B calibration date

    public CaliInfo() {
        reset();
    }

    public void reset() {
        this.size = 0;
        this.reserved = 0;
        this.date = 0L;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
