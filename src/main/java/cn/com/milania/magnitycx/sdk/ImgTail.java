/*
 * Serializable frame tail holder; the constructor allocates two reserved ints, both zero.
 */
package cn.com.milania.magnitycx.sdk;

import java.io.Serializable;

public class ImgTail implements Serializable {
    public int[] reserved;   /* 8B for alignment */
    public int frameIndex;
    public int camTemp;
    public int fpaTemp;
    public int intDrop;
    public int endCode;

    public ImgTail() {
        reserved = new int[2];
    }
}
