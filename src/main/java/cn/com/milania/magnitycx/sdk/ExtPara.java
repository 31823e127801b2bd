/*
 * Plain holder of extra settings; with no constructor, every field starts at zero or false.
 */
package cn.com.milania.magnitycx.sdk;

public class ExtPara {
    public int  intCurrentEnvTemperature;
    public int intAutoEnlargeRange;
    public int intBrightOffset;
    public int intContrastOffset;
    public int intDetailRatio;
    public boolean bIsothermal;
    public int dwFlip;
}
