/*
 * Runs the top toolbar of the main screen: display mode, centre cross, laser, zoom, max/min trace
 * and a button that opens settings. Each toggle reads and flips a field of the shared
 * MagApplication.magParameter and saves it through SharedPreferencesManager. It then swaps the
 * button icon with the slide animation in exchangeLogo. The device callbacks decide which buttons
 * are shown for the connected device type. They also hold the UsbCommunication that the laser
 * methods use. The view starts as if no device were connected, and buttons appear only after
 * onDeviceConnected.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.milania.magnitycx.log.Logging;
import cn.com.milania.magnitycx.sdk.DelegateDeviceConnected;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.UsbCommunication;
import cn.com.milania.magnitycx.sdk.MagParameter;

import com.baidu.mobstat.StatService;

import java.lang.reflect.Method;

public class FragmentMainTop extends Fragment
        implements DelegateDeviceConnected,
        PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback  {
    /**
     * The button fields stay null until onCreateView runs, so the device callbacks check for null.
     * hideButtonsWhenRecordingStart and showButtonsWhenRecordingFinish do not check, so they need
     * the view to exist.
     */
    private ImageButton btnMode_;
    private ImageButton btnCross_;
    private ImageButton btnLaserOn_;
    private ImageButton btnZoom_;
    private ImageButton btnTraceMaxMin_;
    private ImageButton btnMore_;
    /**
     * One listener serves both the toolbar buttons and the popup menu items, and it tells them
     * apart by view id.
     */
    private MainTopClickListener clickListener_;
    /**
     * onDeviceConnected sets this and onDeviceDisconnected clears it. openLaser and closeLaser use
     * it without a null check, so they need a connected device.
     */
    private UsbCommunication usbComm_;
    /**
     * Built by initPopupWindowMore during onCreateView. Its Setting and Help items dismiss it
     * after starting their activity.
     */
    private PopupWindow popupWindowMore_;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because onCreateView attaches it to every button.
        clickListener_ = new MainTopClickListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main_top,
                container, false);
        btnMode_ = (ImageButton) rootView.findViewById(R.id.id_mode);
        btnCross_ = (ImageButton) rootView.findViewById(R.id.id_cross);
        btnLaserOn_ = (ImageButton) rootView.findViewById(R.id.id_laser);
        btnMore_ = (ImageButton) rootView.findViewById(R.id.id_more);
        btnTraceMaxMin_ = (ImageButton) rootView.findViewById(R.id.id_trace_max_min);
        btnZoom_ = (ImageButton) rootView.findViewById(R.id.id_zoom);
        btnMode_.setOnClickListener(clickListener_);
        btnCross_.setOnClickListener(clickListener_);
        btnLaserOn_.setOnClickListener(clickListener_);
        btnMore_.setOnClickListener(clickListener_);
        btnTraceMaxMin_.setOnClickListener(clickListener_);
        btnZoom_.setOnClickListener(clickListener_);
        // The starting icons come from the saved values in magParameter, so a recreated view
        // matches the current settings instead of the layout defaults.
        if(MagApplication.magParameter.dispMode == MagParameter.DISPMODE_IRONLY) {
            btnMode_.setImageResource(R.mipmap.disp_mode_ironly);
        } else {
            btnMode_.setImageResource(R.mipmap.disp_mode_pip);
        }
        if(MagApplication.magParameter.isShowCross) {
            btnCross_.setImageResource(R.mipmap.center_cross_on);
        } else {
            btnCross_.setImageResource(R.mipmap.center_cross_off);
        }
        if(MagApplication.magParameter.isTraceMaxMin) {
            btnTraceMaxMin_.setImageResource(R.mipmap.trace_max_min_on);
        } else {
            btnTraceMaxMin_.setImageResource(R.mipmap.trace_max_min_off);
        }
        // Only imageEX values 0, 1 and 2 have an icon here. Any other level keeps whatever icon
        // the layout declares.
        int ratio = MagApplication.magParameter.imageEX;
        if(ratio == 0) {
            btnZoom_.setImageResource(R.mipmap.zoom_1x);
        } else if(ratio == 1) {
            btnZoom_.setImageResource(R.mipmap.zoom_2x);
        } else if(ratio == 2) {
            btnZoom_.setImageResource(R.mipmap.zoom_4x);
        }
        initPopupWindowMore();
        // Hides the device-dependent buttons and clears usbComm_ until a connection callback
        // arrives.
        onDeviceDisconnected();

        return  rootView;
    }

    private void initPopupWindowMore() {
        // With a null parent, the layout parameters of the root are ignored. The PopupWindow below
        // sets its size to wrap content instead.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window_more, null);
        // Both menu items reuse one item layout, and their logo and text children have the same
        // ids. Each child is therefore looked up inside its own item so the ids do not clash.
        View viewItem = contentView.findViewById(R.id.id_menu_item_setting);
        viewItem.setOnClickListener(clickListener_);
        ImageView logo = (ImageView) viewItem.findViewById(R.id.id_item_menu_logo);
        logo.setImageResource(R.mipmap.settings);
        TextView text = (TextView) viewItem.findViewById(R.id.id_item_menu_text);
        text.setText(R.string.labelSetting);

        viewItem = contentView.findViewById(R.id.id_menu_item_help);
        viewItem.setOnClickListener(clickListener_);
        logo = (ImageView) viewItem.findViewById(R.id.id_item_menu_logo);
        logo.setImageResource(R.mipmap.help);
        text = (TextView) viewItem.findViewById(R.id.id_item_menu_text);
        text.setText(R.string.labelHelp);


        popupWindowMore_ = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Being touchable outside and focusable lets a tap outside or the back key close the
        // popup. A background drawable is also what lets outside touches dismiss it on older
        // Android versions.
        popupWindowMore_.setOutsideTouchable(true);
        // 设置PopupWindow可获得焦点
        popupWindowMore_.setFocusable(true);
        popupWindowMore_.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.liveBackground)));
    }

    @Override
    public void onDeviceConnected(UsbCommunication comm) {
        usbComm_ = comm;
        if(btnMode_ != null) {
            btnMode_.setVisibility(View.VISIBLE);
        }
        if(btnZoom_ != null) {
            btnZoom_.setVisibility(View.VISIBLE);
        }
        switch (MagApplication.magParameter.basePara1.devType) {
            case MagParameter.TYPE_C1:
            case MagParameter.TYPE_160CORE:
            case MagParameter.TYPE_C1Pro:
            case MagParameter.TYPE_C1ProLite:
                if(btnCross_ != null) {
                    btnCross_.setVisibility(View.VISIBLE);
                }
                if(btnTraceMaxMin_ != null)  {
                    btnTraceMaxMin_.setVisibility(View.VISIBLE);
                }
                if(btnZoom_ != null) {
                    btnZoom_.setVisibility(View.GONE);
                }
                break;
            case MagParameter.TYPE_C3:
                if(btnCross_ != null) {
                    btnCross_.setVisibility(View.GONE);
                }
                if(btnTraceMaxMin_ != null)  {
                    btnTraceMaxMin_.setVisibility(View.GONE);
                }
                if(btnLaserOn_ != null) {
                    // On C3 the laser icon is set back to off, but magParameter.isLaserOn is not
                    // changed here. C3P leaves the icon as it was.
                    btnLaserOn_.setImageResource(R.mipmap.laser_off);
                    btnLaserOn_.setVisibility(View.VISIBLE);
                }
                if(btnZoom_ != null) {
                    btnZoom_.setVisibility(View.VISIBLE);
                }
                break;
            case MagParameter.TYPE_C3P:
                if(btnCross_ != null) {
                    btnCross_.setVisibility(View.VISIBLE);
                }
                if(btnTraceMaxMin_ != null)  {
                    btnTraceMaxMin_.setVisibility(View.GONE);
                }
                if(btnLaserOn_ != null) {
                    btnLaserOn_.setVisibility(View.VISIBLE);
                }
                if(btnZoom_ != null) {
                    btnZoom_.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onDeviceDisconnected() {
        usbComm_ = null;
        if(btnMode_ != null) {
            btnMode_.setVisibility(View.INVISIBLE);
        }
        if(btnCross_ != null) {
            btnCross_.setVisibility(View.INVISIBLE);
        }
        if(btnTraceMaxMin_ != null)  {
            btnTraceMaxMin_.setVisibility(View.GONE);
        }
        if(btnLaserOn_ != null) {
            btnLaserOn_.setVisibility(View.GONE);
        }
        if(btnZoom_ != null) {
            btnZoom_.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only mode and more. Cross, trace, laser and zoom keep their current visibility while
     * recording.
     */
    public void hideButtonsWhenRecordingStart() {
        btnMode_.setVisibility(View.INVISIBLE);
        btnMore_.setVisibility(View.INVISIBLE);
    }

    public void showButtonsWhenRecordingFinish() {
        btnMode_.setVisibility(View.VISIBLE);
        btnMore_.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false means menu item clicks are not handled by this fragment.
        return false;
    }

    /**
     * Calls the menu class's non-public setOptionalIconsVisible through reflection. If that method
     * does not exist or the call fails, the exception is swallowed and the menu keeps its default
     * icon behaviour.
     */
    private void setIconsVisible(Menu menu, boolean visible) {
        if (menu != null) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(menu, visible);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The icon is replaced only when the 200 ms slide-out ends, followed by a 200 ms slide-in,
     * about 400 ms in all. on picks resIdOn or resIdOff, and the values are captured when the call
     * is made.
     */
    private void exchangeLogo(final ImageButton btn, final int resIdOn, final int resIdOff, final boolean on) {
        Animation slideOut;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
        } else {
            slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_out);
        }
        slideOut.setDuration(200);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(on) {
                    btn.setImageResource(resIdOn);
                } else {
                    btn.setImageResource(resIdOff);
                }
                Animation slideIn;
                // Orientation is checked again for the slide-in. Landscape pairs slide right out
                // with slide left in, and portrait pairs slide bottom out with slide top in.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
                } else {
                    slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_in);
                }
                slideIn.setDuration(200);
                btn.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        btn.startAnimation(slideOut);
    }

    public void openLaser() {
        // 1 asks the device to turn the laser on. The icon and isLaserOn change only when the call
        // reports success; on failure only an error is logged.
        boolean isSuccess = usbComm_.setLaserState(1);
        if (!isSuccess) {
            Logging.error("Fail to set laser on");
        } else {
            exchangeLogo(btnLaserOn_, R.mipmap.laser_on, R.mipmap.laser_off, true);

            MagApplication.magParameter.isLaserOn = true;
        }
    }

    public void closeLaser() {
        // 0 asks for the laser off, with the same rule: state and icon change only on success.
        boolean isSuccess = usbComm_.setLaserState(0);

        if (!isSuccess) {
            Logging.error("Fail to set laser off");
        } else {
            exchangeLogo(btnLaserOn_, R.mipmap.laser_on, R.mipmap.laser_off, false);
            MagApplication.magParameter.isLaserOn = false;
        }
    }

    private class MainTopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Any mode other than PIP switches to PIP, and PIP switches to IR-only. The icon
                // is animated first. If the centre fragment rejects the change, the icon is
                // animated back and nothing is saved. If the fragment does not implement the
                // delegate, the change is accepted.
                case R.id.id_mode: {
                    int mode = MagApplication.magParameter.dispMode;
                    if(mode == MagParameter.DISPMODE_PIP) {
                        mode = MagParameter.DISPMODE_IRONLY;
                        StatService.onEvent(getContext(), MagParameter.EVENT_DISABLE_VISWND_ID, MagParameter.EVENT_DISABLE_VISWND);
                    } else {
                        mode = MagParameter.DISPMODE_PIP;
                        StatService.onEvent(getContext(), MagParameter.EVENT_ENABLE_VISWND_ID, MagParameter.EVENT_ENABLE_VISWND);
                    }
                    exchangeLogo(btnMode_, R.mipmap.disp_mode_pip, R.mipmap.disp_mode_ironly, mode == MagParameter.DISPMODE_PIP);
                    // The cast assumes the host activity is MainActivity; any other host throws
                    // ClassCastException.
                    MainActivity activity = (MainActivity)getActivity();
                    FragmentMainCenter fragmentMainCenter = activity.getFragmentMainCenter();
                    if(fragmentMainCenter instanceof DelegateDisplayModeChanged) {
                        boolean ret = ((DelegateDisplayModeChanged) fragmentMainCenter).onDisplayModeChanged(0, mode);
                        if(!ret) {
                            exchangeLogo(btnMode_, R.mipmap.disp_mode_pip, R.mipmap.disp_mode_ironly, mode != MagParameter.DISPMODE_PIP);
                            break;
                        }
                    }
                    SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_DISPMODE, mode);
                    MagApplication.magParameter.dispMode = mode;

                    // onceTipVisibleMove counts down the remaining tip toasts. Only switches into
                    // PIP use it. Starting at 2, the first switch saves 1 and shows the toast, the
                    // second saves 0 and shows it, and the third breaks out with no toast.
                    int num = MagApplication.magParameter.onceTipVisibleMove;
                    if (mode == MagParameter.DISPMODE_PIP) {
                        if (num != 0) {
                            num --;
                        } else {
                            break;
                        }
                        MagApplication.magParameter.onceTipVisibleMove = num;
                        SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_ONCETIPVISIBLEMOVE, num);
                        Toast.makeText(getContext(), R.string.onceTipVisibleMove, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.id_cross:
                    // The new state is saved before the animation runs. The analytics event sent
                    // is the one for the new state.
                    MagApplication.magParameter.isShowCross = !MagApplication.magParameter.isShowCross;
                    if(MagApplication.magParameter.isShowCross) {
                        StatService.onEvent(getContext(), MagParameter.EVENT_ENABLE_CENTER_TEMP_ID, MagParameter.EVENT_ENABLE_CENTER_TEMP);
                    } else {
                        StatService.onEvent(getContext(), MagParameter.EVENT_DISABLE_CENTER_TEMP_ID, MagParameter.EVENT_DISABLE_CENTER_TEMP);
                    }
                    SharedPreferencesManager.putBooleanWithCommit(MagParameter.KEY_SHOWCROSS, MagApplication.magParameter.isShowCross);
                    exchangeLogo(btnCross_, R.mipmap.center_cross_on, R.mipmap.center_cross_off, MagApplication.magParameter.isShowCross);

                    break;
                case R.id.id_zoom: {
                    int ratio = MagApplication.magParameter.imageEX;
                    // Cycles imageEX 0 -> 1 -> 2 -> 0, shown as 1x, 2x and 4x. Passing true picks
                    // the first resource, which is the new level's icon. From any other level
                    // (8x or 16x chosen in settings) the button goes back to 1x.
                    if(ratio == 0) {
                        MagApplication.magParameter.imageEX = 1;
                        SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EXMODE, MagApplication.magParameter.imageEX);
                        exchangeLogo(btnZoom_, R.mipmap.zoom_2x, R.mipmap.zoom_1x, true);
                    } else if(ratio == 1) {
                        MagApplication.magParameter.imageEX = 2;
                       exchangeLogo(btnZoom_, R.mipmap.zoom_4x, R.mipmap.zoom_2x, true);
                    } else {
                        MagApplication.magParameter.imageEX = 0;
                        exchangeLogo(btnZoom_, R.mipmap.zoom_1x, R.mipmap.zoom_4x, true);
                    }
                    SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EXMODE, MagApplication.magParameter.imageEX);
                    // Sends the new level with the sensor midpoint, fpaWidth/2 and fpaHeight/2.
                    // With integer division a 160 by 120 sensor gives 80 and 60, and odd sizes
                    // round down.
                    DeviceController.setEX(MagApplication.magParameter.imageEX, MagApplication.magParameter.basePara1.fpaWidth / 2,  MagApplication.magParameter.basePara1.fpaHeight / 2);
                    break;
                }
                case R.id.id_trace_max_min:
                    // The flipped value is saved and animated first. On C1, C1Pro, C1ProLite and
                    // 160CORE, turning tracing on while maxMinTrace is TRACE_NONE sets the trace
                    // mode to TRACE_MAX. Turning it off leaves maxMinTrace as it is.
                    MagApplication.magParameter.isTraceMaxMin = !MagApplication.magParameter.isTraceMaxMin;
                    SharedPreferencesManager.putBooleanWithCommit(MagParameter.KEY_TRACEMAXMIN, MagApplication.magParameter.isTraceMaxMin);
                    exchangeLogo(btnTraceMaxMin_, R.mipmap.trace_max_min_on, R.mipmap.trace_max_min_off, MagApplication.magParameter.isTraceMaxMin);
                    if ((MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C1
                            || MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C1Pro
                            || MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C1ProLite
                            || MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_160CORE
                            )
                            && MagApplication.magParameter.maxMinTrace == MagParameter.TRACE_NONE
                            && MagApplication.magParameter.isTraceMaxMin) {
                        MagApplication.magParameter.maxMinTrace = MagParameter.TRACE_MAX;
                        SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_MAXMINTRACE, MagApplication.magParameter.maxMinTrace);
                    }
                    break;
                case R.id.id_laser:
                    // Turning off happens directly. Turning on only shows the query dialog, so the
                    // laser state does not change here. The enable analytics event is sent when
                    // the dialog opens, before any confirmation.
                    if(MagApplication.magParameter.isLaserOn == true) {
                        StatService.onEvent(getContext(), MagParameter.EVENT_DISABLE_LASER_ID, MagParameter.EVENT_DISABLE_LASER);
                        closeLaser();
                    } else {
                        QueryDialogFragment dlgOpenLaser = QueryDialogFragment.newInstance(R.layout.dialog_fragment_query_open_laser);
                        StatService.onEvent(getContext(), MagParameter.EVENT_ENABLE_LASER_ID, MagParameter.EVENT_ENABLE_LASER);
                        dlgOpenLaser.show(getActivity().getSupportFragmentManager(), "openLaser");
                    }
                    break;
                case R.id.id_more:
                    // The more button opens SettingActivity directly, without showing
                    // popupWindowMore_.
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.id_menu_item_setting:
                   // The activity is started first, then the popup is dismissed so it does not
                   // stay open when the user returns.
                   Intent intentSetting = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intentSetting);
                    popupWindowMore_.dismiss();
                    break;
                case R.id.id_menu_item_help:
                    Intent intentSupport = new Intent(getActivity(), SupportActivity.class);
                    startActivity(intentSupport);
                    popupWindowMore_.dismiss();
                    break;
            }
        }
    }

    /**
     * An implementer returns false to reject a display mode change, and the toolbar then reverts
     * its icon. This fragment always passes 0 as type.
     */
    public interface DelegateDisplayModeChanged {
        boolean onDisplayModeChanged(int type, int newMode);

    }
}
