/*
 * Frame header holder; the constructor allocates four reserved ints, all zero.
 */
package cn.com.milania.magnitycx.sdk;

public class ImgHeader {
    public int startCode;
    public int[] reserved;
    public int frameIndex;
    public int sendBytes;

    public ImgHeader() {
        reserved = new int[4];
    }
}
