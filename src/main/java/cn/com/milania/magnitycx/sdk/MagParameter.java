/*
 * Holds the app's display and measurement settings, the code constants for device types and
 * options, the preference keys, the analytics event labels, and the storage folders for logs,
 * calibration, media and other files. The constructor must call SharedPreferencesManager.init
 * first, because each persisted field is then read through that shared store by its KEY_ constant,
 * falling back to the default given inline when the key is absent. It then calls createDirs to
 * fill the four folder paths, which stay empty strings if external storage is not mounted or the
 * root folder cannot be made. Size is a small width and height holder nested as an inner class.
 */
package cn.com.milania.magnitycx.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Fields are plain public values, so changing one here does not store it; only a value saved
 * elsewhere under its matching KEY_ constant is read back by the next construction.
 */
public class MagParameter {

    // 设置参数
    public BasePara1 basePara1;
    /**
     * basePara2 and caliInfo, like basePara1, are always built fresh by the constructor and are
     * never read from preferences.
     */
    public BasePara2 basePara2;
    public CaliInfo caliInfo;
    /**
     * Expected to hold one of the DISPMODE_ codes declared below.
     */
    public int dispMode;         // 显示模式
    public boolean isShowCross;     // 是否显示中心测温十字
    public boolean isShowMovingCross;
    public boolean isTraceMaxMin;   // 是否显示最高测温最低测温
    /**
     * Has no preference key, so unlike the flags around it, its state is not carried from one
     * construction to the next.
     */
    public boolean isLaserOn;
    public boolean isTraceRoi;      // 是否跟踪ROI
    public int visCameraId;      // 可见光摄像头ID
    public int visWndSize;       // 可见光窗口大小
    /**
     * Holds one of the TRACE_ codes; because TRACE_NONE is -1, a stored -1 is a real choice and
     * not a missing value.
     */
    public int maxMinTrace;      // 跟踪最高最低温
    /**
     * Holds one of the FLIP_ codes: 0 none, 1 horizontal, 2 vertical.
     */
    public int imageFlip;        // 图像翻转
    public int imageEX;          // 图像增强
    /**
     * Stores the EM_LEVEL value itself (100, 90, 80 or 70), not a 0 to 3 index of the level.
     */
    public int emissivity;       // 辐射率档位
    public int visWndLeftMargin; // 可见光窗口左外边距
    public int visWndTopMargin;  // 可见光窗口上外边距
    /**
     * Kept as an int rather than a boolean; an unset key reads as 3.
     */
    public int onceTipMediaLongClick;// 媒体列表长按是否显示一次Tip
    public int onceTipVisibleMove;  // 可见光移动Tip
    /**
     * Holds FPS_HIGH (0) or FPS_LOW (1).
     */
    public int fpsMode;            // 帧率模式

    // 设备类型
    public final static int TYPE_C1 = 0;
    /**
     * Device-type codes run consecutively from 0 for TYPE_C1 to 6 for TYPE_C1ProLite.
     */
    public final static int TYPE_C3 = 1;
    public final static int TYPE_C3P = 2;
    public final static int TYPE_160CORE = 3;
    public final static int TYPE_C6 = 4;
    public final static int TYPE_C1Pro = 5;
    public final static int TYPE_C1ProLite = 6;

    // 帧率
    public final static int FPS_HIGH = 0;
    public final static int FPS_LOW = 1;

    // 显示模式
    public final static int DISPMODE_PIP = 0;
    public final static int DISPMODE_IRONLY = 1;

    // 跟踪最高最低温
    public final static int TRACE_NONE = -1;        // 目标无
    public final static int TRACE_MAX = 0;          // 目标最高温
    public final static int TRACE_MIN = 1;          // 目标最低温
    public final static int TRACE_MAXMIN = 2;    // 目标全

    //可见光大小
    public final static int VISWND_SMALL = 0;
    public final static int VISWND_MEDIUM = 1;
    public final static int VISWND_LARGE = 2;

    // 图像翻转
    public final static int FLIP_NO = 0;
    public final static int FLIP_HOR = 1;
    public final static int FLIP_VER = 2;

    // 四个辐射率档位
    public final static int EM_LEVEL1 = 100;
    /**
     * The four levels step down by 10, from 100 at EM_LEVEL1 to 70 at EM_LEVEL4.
     */
    public final static int EM_LEVEL2 = 90;
    public final static int EM_LEVEL3 = 80;
    public final static int EM_LEVEL4 = 70;

    // 配置keys
    public final static String KEY_VISWNDSIZE = "visWndSize";
    /**
     * Each string is the SharedPreferences key the constructor reads its field from; renaming one
     * makes existing stored values invisible, so that field falls back to its default.
     */
    public final static String KEY_MAXMINTRACE = "maxMinTrace";
    public final static String KEY_FLIPMODE = "flipMode";
    public final static String KEY_EXMODE = "exMode";
    public final static String KEY_EMISSIVITY = "emissivity";
    public final static String KEY_VISCAMID = "visCameraId";
    public final static String KEY_DISPMODE = "dispMode";
    public final static String KEY_VISWNDLEFTMARGIN = "visWndLeftMargin";
    public final static String KEY_VISWNDTOPMARGIN = "visWndTopMargin";
    public final static String KEY_SHOWMOVINGCROSS = "isShowMovingCross";
    public final static String KEY_TRACEMAXMIN = "isTraceMaxMin";
    /**
     * The stored key ends in 2 while the constant and field names do not; changing the string
     * would make already-installed apps read the default of 3 again.
     */
    public final static String KEY_ONCETIPMEDIALONGCLICK = "onceTipMediaLongClick2";
    public final static String KEY_ONCETIPVISIBLEMOVE = "onceTipVisibleMove2";
    public final static String KEY_FPSMODE = "fpsMode";
    public final static String KEY_TRACEROI = "isTraceRoi";
    public final static String KEY_SHOWCROSS = "isShowCross";

    // 事件名称
    public final static String EVENT_C1 = "c1设备启动";
    /**
     * Each event comes as a pair: a Chinese display label and a matching upper-case _ID string,
     * kept next to each other.
     */
    public final static String EVENT_C1_ID = "C1";
    public final static String EVENT_C3 = "c3设备启动";
    public final static String EVENT_C3_ID = "C3";
    public final static String EVENT_ENTER_COMPANY_WEBSITE = "进入官网";
    public final static String EVENT_ENTER_COMPANY_WEBSITE_ID = "ENTER_COMPANY_WEBSITE";
    public final static String EVENT_ENTER_WECHAT_STORE = "进入微店";
    public final static String EVENT_ENTER_WECHAT_STORE_ID = "ENTER_WECHAT_STORE";
    public final static String EVENT_CLICK_ABOUT = "点击关于";
    public final static String EVENT_CLICK_ABOUT_ID = "CLICK_ABOUT";
    public final static String EVENT_VIDEO = "录像";
    public final static String EVENT_VIDEO_ID = "VIDEO";
    public final static String EVENT_PHOTO = "拍照";
    public final static String EVENT_PHOTO_ID = "PHOTO";
    public final static String EVENT_VISWND_SMALL = "可见光尺寸小";
    public final static String EVENT_VISWND_SMALL_ID = "VISWND_SMALL";
    public final static String EVENT_VISWND_MIDDLE = "可见光尺寸中";
    public final static String EVENT_VISWND_MIDDLE_ID = "VISWND_MIDDLE";
    public final static String EVENT_VISWND_LARGE = "可见光尺寸大";
    public final static String EVENT_VISWND_LARGE_ID = "VISWND_LARGE";
    public final static String EVENT_FLIP_VERTICAL = "竖直翻转";
    public final static String EVENT_FLIP_VERTICAL_ID = "FLIP_VERTICAL";
    public final static String EVENT_FLIP_HORIZONTAL = "水平翻转";
    public final static String EVENT_FLIP_HORIZONTAL_ID = "FLIP_HORIZONTAL";
    public final static String EVENT_COLOR_PALETTE = "调色板";
    public final static String EVENT_COLOR_PALETTE_ID = "COLOR_PALETTE";
    public final static String EVENT_EMISSIVITY_NONE = "辐射率无光";
    public final static String EVENT_EMISSIVITY_NONE_ID = "EMISSIVITY_NONE";
    public final static String EVENT_EMISSIVITY_DARK = "辐射率暗光";
    public final static String EVENT_EMISSIVITY_DARK_ID = "EMISSIVITY_DARK";
    public final static String EVENT_EMISSIVITY_HALF = "辐射率半光";
    public final static String EVENT_EMISSIVITY_HALF_ID = "EMISSIVITY_HALF";
    public final static String EVENT_EMISSIVITY_LIGHT = "辐射率亮光";
    public final static String EVENT_EMISSIVITY_LIGHT_ID = "EMISSIVITY_LIGHT";
    public final static String EVENT_TRACE_NONE = "目标无";
    public final static String EVENT_TRACE_NONE_ID = "TRACE_NONE";
    public final static String EVENT_TRACE_MAX = "目标最高温";
    public final static String EVENT_TRACE_MAX_ID = "TRACE_MAX";
    public final static String EVENT_TRACE_MIN = "目标最低温";
    public final static String EVENT_TRACE_MIN_ID = "TRACE_MIN";
    public final static String EVENT_TRACE_MAXMIN = "目标全";
    public final static String EVENT_TRACE_MAXMIN_ID = "TRACE_MAXMIN";
    public final static String EVENT_ROIT_TRACE = "矩形测温";
    public final static String EVENT_ROIT_TRACE_ID = "ROIT_TRACE";
    public final static String EVENT_ENABLE_LASER = "打开激光";
    public final static String EVENT_ENABLE_LASER_ID = "ENABLE_LASER";
    public final static String EVENT_DISABLE_LASER = "关闭激光";
    public final static String EVENT_DISABLE_LASER_ID = "DISABLE_LASER";
    public final static String EVENT_ENABLE_VISWND = "打开可见光";
    public final static String EVENT_ENABLE_VISWND_ID = "ENABLE_VISWND";
    public final static String EVENT_DISABLE_VISWND = "关闭可见光";
    public final static String EVENT_DISABLE_VISWND_ID = "DISABLE_VISWND";
    public final static String EVENT_CLICK_PRODUCT = "点击产品";
    public final static String EVENT_CLICK_PRODUCT_ID = "CLICK_PRODUCT";
    public final static String EVENT_ENABLE_MAX_TEMP = "打开最高温测温";
    public final static String EVENT_ENABLE_MAX_TEMP_ID = "ENABLE_MAX_TEMP";
    public final static String EVENT_DISABLE_MAX_TEMP = "关闭最高温测温";
    public final static String EVENT_DISABLE_MAX_TEMP_ID = "DISABLE_MAX_TEMP";
    public final static String EVENT_ENABLE_CENTER_TEMP = "打开中心测温";
    public final static String EVENT_ENABLE_CENTER_TEMP_ID = "ENABLE_CENTER_TEMP";
    public final static String EVENT_DISABLE_CENTER_TEMP = "关闭中心测温";
    public final static String EVENT_DISABLE_CENTER_TEMP_ID = "DISABLE_CENTER_TEMP";
    public final static String EVENT_FRAME_RATE_LOW = "帧率低";
    public final static String EVENT_FRAME_RATE_LOW_ID = "FRAME_RATE_LOW";
    public final static String EVENT_FRAME_RATE_HIGH = "帧率高";
    public final static String EVENT_FRAME_RATE_HIGH_ID = "FRAME_RATE_HIGH";
    public final static String EVENT_CLICK_SHARE = "点击分享";
    public final static String EVENT_CLICK_SHARE_ID = "CLICK_SHARE";

    // 缓存配置
    public String logDir = "";          // 日志缓存
    /**
     * Like logDir, these paths stay empty until createDirs succeeds, so file names built from them
     * before then have no folder prefix.
     */
    public String caliDir = "";         // 校准缓存
    public String mediaDir = "";        // 媒体缓存
    public String otherDir = "";        // 其他缓存

    // 竖屏宽度和高度
    public int portraitScreenWidth;
    /**
     * Not assigned anywhere in this class; both stay 0 until other code sets them.
     */
    public int portraitScreenHeight;

    /**
     * Constructor
     *
     * @param context application context
     */
    public MagParameter(Context context) {

        // 初始化
        SharedPreferencesManager.init(context);

        // 缓存配置
        basePara1 = new BasePara1();
        basePara2 = new BasePara2();
        caliInfo = new CaliInfo();
        // Each value below is read by its key; an absent key yields the inline default, and a
        // value stored under the key with a different type makes SharedPreferences throw
        // ClassCastException.
        dispMode = SharedPreferencesManager.getInt(KEY_DISPMODE,
                DISPMODE_IRONLY);                                           // default as ironly
        isShowCross = SharedPreferencesManager.getBoolean(KEY_SHOWCROSS,
                false);                                                     // default as false
        isShowMovingCross = SharedPreferencesManager.getBoolean(KEY_SHOWMOVINGCROSS,
                false);                            // default as false
        isTraceMaxMin = SharedPreferencesManager.getBoolean(KEY_TRACEMAXMIN,
                false);                                                     // default as false
        isLaserOn = false;                                                  // always reset to false
        isTraceRoi = SharedPreferencesManager.getBoolean(KEY_TRACEROI,
                false);                                                     // default as false
        visCameraId = SharedPreferencesManager.getInt(KEY_VISCAMID,
                0);                                             // default as 0
        visWndSize = SharedPreferencesManager.getInt(KEY_VISWNDSIZE,
                VISWND_MEDIUM);                                       // default as medium size
        maxMinTrace = SharedPreferencesManager.getInt(KEY_MAXMINTRACE,
                TRACE_MAX);                                    // default as MAX
        imageFlip = SharedPreferencesManager.getInt(KEY_FLIPMODE,
                FLIP_NO);                                       // default as FLIP_NO
        imageEX = SharedPreferencesManager.getInt(KEY_EXMODE,
                0);                                                 // default as 0
        emissivity = SharedPreferencesManager.getInt(KEY_EMISSIVITY,
                EM_LEVEL1);                                       // default as EM_LEVEL1(100)
        visWndLeftMargin = SharedPreferencesManager.getInt(KEY_VISWNDLEFTMARGIN,
                -1);                                       // default as -1
        visWndTopMargin = SharedPreferencesManager.getInt(KEY_VISWNDTOPMARGIN,
                0);                                        // default as 0
        onceTipMediaLongClick = SharedPreferencesManager.getInt(KEY_ONCETIPMEDIALONGCLICK,
                3);         // default as 3
        onceTipVisibleMove = SharedPreferencesManager.getInt(KEY_ONCETIPVISIBLEMOVE,
                3);             // default as 3
        fpsMode = SharedPreferencesManager.getInt(KEY_FPSMODE,
                FPS_LOW);                                           // default as low frame rate

        // 创建文件夹
        createDirs();
    }

    /**
     * 创建文件夹; MainActivity calls it again once storage access is granted.
     */
    public void createDirs() {
        // When external storage is not mounted, nothing is created and all four paths keep the
        // values they already had, which is empty on the first call.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // For a storage root of /sdcard this gives /sdcard/milania/Cx.
            String strMilania = Environment.getExternalStorageDirectory().getPath()
                    + File.separator + "milania" + File.separator + "Cx";
            File dir = new File(strMilania);

            // The subpaths are only assigned if the root folder already exists or mkdirs manages
            // to create it; if creation fails, the method returns with the paths unchanged.
            if (dir.exists() || dir.mkdirs()) {
                // The trailing separator is added only after the existence check, so the check
                // runs on the bare folder path; for example, /sdcard/milania/Cx/ plus log gives
                // /sdcard/milania/Cx/log.
                strMilania += File.separator;
                logDir = strMilania + "log";
                File logFile = new File(logDir);
                // The mkdirs result is ignored, so logDir is set even if its folder could not be
                // made, and the exists check makes repeated calls leave existing folders
                // untouched.
                if (!logFile.exists()) {
                    logFile.mkdirs();
                }

                caliDir = strMilania + "others";
                File caliFile = new File(caliDir);
                if (!caliFile.exists()) {
                    caliFile.mkdirs();
                }

                // mediaDir follows the same pattern, with the folder name media appended to the
                // root path that ends in a separator.
                mediaDir = strMilania + "media";
                File mediaFile = new File(mediaDir);
                if (!mediaFile.exists()) {
                    mediaFile.mkdirs();
                }

                otherDir = strMilania + "others";
                File otherFile = new File(otherDir);
                if (!otherFile.exists()) {
                    otherFile.mkdirs();
                }
            }
        }
    }

    /**
     * 大小结构
     */
    public class Size {
        /**
         * Because Size is an inner class and not static, it can only be created through an
         * existing MagParameter, for example param.new Size(640, 480).
         */
        private int width_;
        private int height_;

        /**
         * Leaves width and height at 0 until the setters are called.
         */
        public Size() {
        }

        public Size(int width, int height) {
            width_ = width;
            height_ = height;
        }

        public void setWidth(int width) {
            width_ = width;
        }

        public void setHeight(int height) {
            height_ = height;
        }

        public int getWidth() {
            return width_;
        }

        public int getHeight() {
            return height_;
        }
    }
}
