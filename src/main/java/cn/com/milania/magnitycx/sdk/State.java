/*
 * A snapshot of temperature statistics, the x and y positions of the maximum and minimum, and a
 * 256-entry histogram array allocated by the constructor.
 */
package cn.com.milania.magnitycx.sdk;

import java.util.Arrays;

public class State implements Cloneable {

    public int intMaxTemperature;
    public int intMinTemperature;
    public int intAveTemperature;
    public int intSTDTemperature;
    public int intMaxX;
    public int intMaxY;
    public int intMinX;
    public int intMinY;
    public int intAveNETDt;
    public int[] intHistTemperature;

    public State() {
        intHistTemperature = new int[256];
    }

    /**
     * super.clone copies only the array reference, so the histogram is copied separately; after
     * that, changing one State's bins never shows in its clone, and a null histogram stays null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final State cloned = (State) super.clone();
        if (null != intHistTemperature) {
            cloned.intHistTemperature = Arrays.copyOf(intHistTemperature, intHistTemperature.length);
        }
        return cloned;
    }
}
