/*
 * Plain holder of further device parameters, ints, two shorts and one float slope, with reserved
 * slots kept among them. The constructor zeroes every field through reset.
 */
package cn.com.milania.magnitycx.sdk;

public class BasePara2 implements Cloneable {
    public int baseLineAcc;
    public int denoiseLevel;
    public int reserved1;         //4B for alignment
    public short reserved2;          //2B memory align for fpaTempFix
    public short fpaTempFix;
    public int shutterCloseSpeed;
    public int shutterOpenSpeed;
    public int ffcTriggerFrame;
    public int ffcTriggerTemperature;
    public int enlargeRange;
    public int laserPos;
    public int reserved5;
    public int reserved6;
    public int ATZeroErrorPoint;
    public float ATErrorSlope;       //error slope.

    public BasePara2() {
        reset();
    }

    /**
     * Sets all fifteen fields, including the reserved ones, to zero.
     */
    public void reset() {
        this.baseLineAcc = 0;
        this.denoiseLevel = 0;
        this.reserved1 = 0;
        this.reserved2 = 0;
        this.fpaTempFix = 0;
        this.shutterCloseSpeed = 0;
        this.shutterOpenSpeed = 0;
        this.ffcTriggerFrame = 0;
        this.ffcTriggerTemperature = 0;
        this.enlargeRange = 0;
        this.laserPos = 0;
        this.reserved5 = 0;
        this.reserved6 = 0;
        this.ATZeroErrorPoint = 0;
        this.ATErrorSlope = 0;
    }

    /**
     * The shallow copy from Object.clone is fully independent here, since every field is a
     * primitive.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
