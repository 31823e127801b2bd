/*
 * Integer command codes, eight consecutive values rising by one from D2P_SendParameter1, so each
 * constant is distinct.
 */
package cn.com.milania.magnitycx.sdk;

public class D2PCmd {
    public static final int D2P_SendParameter1 	= 0x5BB5B55B;
    public static final int D2P_SendParameter2 	= 0x5BB5B55C;
    public static final int D2P_SendCaliFile 	= 0x5BB5B55D;
    public static final int D2P_SendCaliInfo 	= 0x5BB5B55E;
    public static final int D2P_CmdHandledAck 	= 0x5BB5B55F;
    public static final int D2P_CaliHandledAck  = 0x5BB5B560;
    public static final int D2P_SendLifeTime    = 0x5BB5B561;
    public static final int D2P_SendFPAState    = 0x5BB5B562;
}
