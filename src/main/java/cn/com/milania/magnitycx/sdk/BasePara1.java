/*
 * Plain holder of device and sensor parameters, all public ints, with reserved slots kept in the
 * field order. The constructor sets every field to zero through reset.
 */
package cn.com.milania.magnitycx.sdk;

public class BasePara1 implements Cloneable {
    public int serialNumber;      //4B id of device
    public int hwVersion;         //4B hard ware version
    public int devType;        //4B device type
    public int swVersion;         //4B soft ware version
    public int reserved1;         //4B for alignment
    public int fpaWidth;
    public int fpaHeight;
    public int fps;
    public int reserved2;         //4B for alignment
    public int fpaGain;
    public int fpaFlip;
    public int interFrame;
    public int interLine;
    public int gfid;
    public int gsk;

    public BasePara1() {
        reset();
    }

    /**
     * Sets all fifteen fields, reserved ones included, to zero, so a reused instance can be
     * cleared.
     */
    public void reset() {
        this.serialNumber = 0;
        this.hwVersion = 0;
        this.devType = 0;
        this.swVersion = 0;
        this.reserved1 = 0;
        this.fpaWidth = 0;
        this.fpaHeight = 0;
        this.fps = 0;
        this.reserved2 = 0;
        this.fpaGain = 0;
        this.fpaFlip = 0;
        this.interFrame = 0;
        this.interLine = 0;
        this.gfid = 0;
        this.gsk = 0;
    }

    /**
     * Object.clone copies each field, and since every field is a primitive the copy shares no
     * state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
