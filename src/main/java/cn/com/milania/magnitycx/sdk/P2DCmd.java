/*
 * Integer codes for commands sent to the device: getting and setting parameters, calibration info
 * and file transfer, shutter state, starting and stopping image transfer, lifetime, laser, power
 * saving, FPA state and frame rate.
 */
package cn.com.milania.magnitycx.sdk;

public class P2DCmd {

    // 设备命令
    public static final int P2D_GetParameter1           = 1807136363;
    /**
     * The codes are consecutive, each one greater than the one before it, running from
     * P2D_GetParameter1 to P2D_SetFrameRate.
     */
    public static final int P2D_GetParameter2           = 1807136364;
    public static final int P2D_SetParameter1           = 1807136365;
    public static final int P2D_SetParameter2           = 1807136366;
    public static final int P2D_GetCaliInfo             = 1807136367;
    public static final int P2D_GetCaliFile             = 1807136368;
    public static final int P2D_SendCaliFile            = 1807136369;
    public static final int P2D_SetShutterState         = 1807136370;
    public static final int P2D_StartTransferImg        = 1807136371;
    public static final int P2D_StopTransferImg         = 1807136372;
    public static final int P2D_GetLifeTime             = 1807136373;
    public static final int P2D_SetLaserState           = 1807136374;
    public static final int P2D_PowerSave               = 1807136375;
    public static final int P2D_GetFPAState             = 1807136376;
    public static final int P2D_SetFrameRate            = 1807136377;

}
