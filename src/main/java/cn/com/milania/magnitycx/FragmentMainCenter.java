/*
 * Drives the centre of the main screen as a USB thermal device comes and goes. Disconnect shows
 * the "device unconnected" layout and hides both image viewers; connect reverses that. The
 * progress callbacks from the USB layer show a donut progress bar with tip text during calibration
 * and stream-wait phases, and lock the screen orientation until the phase ends. Photos and
 * recordings come from the infrared viewer and are written to the media directory, and the main
 * activity's bottom fragment is told each saved path. recordingFileName_ carries the recording
 * path from startRecording to stopRecording, so the two calls must come in that order.
 */
package cn.com.milania.magnitycx;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.milania.magnitycx.log.Logging;
import cn.com.milania.magnitycx.sdk.DelegateDeviceConnected;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.GlobalFunc;
import cn.com.milania.magnitycx.sdk.UsbCommunication;
import cn.com.milania.magnitycx.sdk.UsbConnection;
import cn.com.milania.magnitycx.sdk.VisibleCamera;
import cn.com.milania.magnitycx.sdk.MagParameter;

import com.baidu.mobstat.StatService;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentMainCenter extends Fragment implements DelegateDeviceConnected, FragmentMainTop.DelegateDisplayModeChanged, UsbCommunication.IProgressCallback
{
    /**
     * Capture contract, always checked with instanceof before use: the infrared viewer supplies
     * bitmaps and recording, and the bottom fragment receives onCaptureFinished with the saved
     * file path.
     */
    public interface DelegateCapture
    {
        Bitmap onCapture();
        boolean onStartRecording(String path);
        void onStopRecording();
        void onCaptureFinished(String path);
    }

    private ImageViewer imgViewer_;
    /**
     * Static and public, so other classes can reach the visible-light viewer without a fragment
     * reference; each onCreateView overwrites it with the newly inflated view.
     */
    public static ImageViewerVisible imgViewerVisible_;
    private TextView tvTipInfo_;
    private ImageView imgViewAnim_;
    private DonutProgress progBarLoading_;
    /**
     * Reset to null at the start of every capturePhoto, so it only ever holds the bitmap of the
     * latest attempt.
     */
    private Bitmap bmpCaptured_;
    private LinearLayout layout_;
    /**
     * Empty when no recording is in progress; set by startRecording (even if the start then fails)
     * and cleared by stopRecording.
     */
    private String recordingFileName_ =  "";

    public FragmentMainCenter()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootViewer = inflater.inflate(R.layout.fragment_main_center, container, false);
        imgViewAnim_ = (ImageView)rootViewer.findViewById(R.id.id_imgViewAnim);
        imgViewer_ = (ImageViewer)rootViewer.findViewById(R.id.id_imgviewer);
        progBarLoading_ = (DonutProgress) rootViewer.findViewById(R.id.id_loading);
        tvTipInfo_ = (TextView) rootViewer.findViewById(R.id.id_text);
        imgViewerVisible_ = (ImageViewerVisible)rootViewer.findViewById(R.id.id_imgViewerVisible);
        layout_ = (LinearLayout)rootViewer.findViewById(R.id.id_layoutDevUnconn);

        // Runs after every view field is bound, so the null checks pass and the screen starts in
        // the unconnected state until onDeviceConnected arrives.
        onDeviceDisconnected();

        return rootViewer;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDeviceConnected(UsbCommunication comm)
    {
        if(imgViewer_ != null)
            imgViewer_.setVisibility(View.VISIBLE);

        if(imgViewerVisible_ != null)
        {
            boolean hasPermission = VisibleCamera.isCameraPermission();

            // IR-only mode hides the visible viewer; in any other mode it is shown only with
            // camera permission, and without permission its visibility is left as it was.
            if(MagApplication.magParameter.dispMode == MagParameter.DISPMODE_IRONLY)
                imgViewerVisible_.setVisibility(View.INVISIBLE);
            else
            {
                if (hasPermission)
                    imgViewerVisible_.setVisibility(View.VISIBLE);
            }
        }

        if(layout_ != null)
            layout_.setVisibility(View.INVISIBLE);

        // The viewer is sized to the sensor's width and height from the shared parameters before
        // the communication object is handed the viewer.
        if (comm != null && imgViewer_ != null) {
            imgViewer_.initData(MagApplication.magParameter.basePara1.fpaWidth, MagApplication.magParameter.basePara1.fpaHeight);
            comm.setImageViewer(imgViewer_);
        }
    }

    /**
     * No null checks here, so call it only after onCreateView. Progress resets to 0 and the text
     * is cleared; progressStart sets the tip text right after.
     */
    public void startLoading()
    {
        layout_.setVisibility(View.INVISIBLE);
        progBarLoading_.setVisibility(View.VISIBLE);
        progBarLoading_.setProgress(0);
        tvTipInfo_.setVisibility(View.VISIBLE);
        tvTipInfo_.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity(), "主页面中");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), "主页面中");
    }

    /**
     * On failure the unconnected layout comes back. On success it stays hidden, leaving the
     * viewers as onDeviceConnected set them.
     */
    public void stopLoading(boolean succ)
    {
        progBarLoading_.setVisibility(View.GONE);
        tvTipInfo_.setVisibility(View.GONE);
        if(!succ)
            layout_.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceDisconnected()
    {
        getResources();

        if(layout_ != null)
            layout_.setVisibility(View.VISIBLE);

        // The capture flash uses fillAfter, so the animation is cleared as well as hidden, or its
        // last frame could stay drawn.
        if(imgViewAnim_ != null)
        {
            imgViewAnim_.clearAnimation();
            imgViewAnim_.invalidate();
            imgViewAnim_.setVisibility(View.INVISIBLE);
        }

        if(imgViewer_ != null)
            imgViewer_.setVisibility(View.INVISIBLE);

        if(imgViewerVisible_ != null)
            imgViewerVisible_.setVisibility(View.INVISIBLE);

        if(progBarLoading_ != null)
            progBarLoading_.setVisibility(View.GONE);

        if(tvTipInfo_ != null)
            tvTipInfo_.setVisibility(View.GONE);
    }

    @Override
    public void progressCancel(int id)
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        switch(id)
        {
            case UsbCommunication.PROGRESS_CALI_ID:
                stopLoading(false);
                UsbConnection.getInstance().notifyObservers(0);
                break;
        }

        Toast.makeText(getContext(), R.string.tipForFail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void progressFinished(int id)
    {
        switch(id)
        {
            case UsbCommunication.PROGRESS_CALI_ID:
                stopLoading(true);
                UsbConnection.getInstance().notifyObservers(1);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
            case UsbCommunication.PROGRESS_WAIT_FOR_CORRECT_STREAM_ID:
                stopLoading(true);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
    }

    @Override
    public void progressChanged(int id, int progress)
    {
        switch(id)
        {
            case UsbCommunication.PROGRESS_WAIT_FOR_CORRECT_STREAM_ID:
            case UsbCommunication.PROGRESS_CALI_ID:
                progBarLoading_.setProgress(progress);
                break;
        }
    }

    @Override
    public void progressStart(int id)
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        switch(id)
        {
            case UsbCommunication.PROGRESS_CALI_ID:
                startLoading();
                tvTipInfo_.setText(R.string.tipForNewMobile);
                break;
            case UsbCommunication.PROGRESS_WAIT_FOR_CORRECT_STREAM_ID:
                startLoading();
                tvTipInfo_.setText(R.string.tipForDeviceInit);
                break;
        }
    }

    @Override
    public boolean onDisplayModeChanged(int type, int newMode)
    {
        boolean hasPermission = VisibleCamera.isCameraPermission();
        if(newMode == MagParameter.DISPMODE_PIP && hasPermission)
            imgViewerVisible_.setVisibility(View.VISIBLE);
        else
        {
            imgViewerVisible_.setVisibility(View.GONE);
            if(!hasPermission)
                return false;
        }

        return true;
    }

    public ImageViewer getImageViewer(){ return imgViewer_; }

    /**
     * Returns true only if the infrared viewer is a visible DelegateCapture and its
     * onStartRecording succeeds. Any earlier flash animation is cleared first.
     */
    public boolean startRecording()
    {
        boolean bRet = false;

        imgViewAnim_.clearAnimation();
        imgViewAnim_.invalidate();
        imgViewAnim_.setVisibility(View.INVISIBLE);
        if(imgViewer_ instanceof DelegateCapture
           && imgViewer_.getVisibility() == View.VISIBLE) {

            String prefix = "";
            // A device type not listed leaves the prefix empty, so the name is just the timestamp.
            switch(MagApplication.magParameter.basePara1.devType)
            {
                case MagParameter.TYPE_C1:
                    prefix = getResources().getString(R.string.c1);
                    break;
                case MagParameter.TYPE_C3:
                    prefix = getResources().getString(R.string.c3);
                    break;
                case MagParameter.TYPE_C3P:
                    prefix = getResources().getString(R.string.c3p);
                    break;
                case MagParameter.TYPE_160CORE:
                    prefix = getResources().getString(R.string.core160);
                    break;
                case MagParameter.TYPE_C1Pro:
                    prefix = getResources().getString(R.string.c1pro);
                    break;
                case MagParameter.TYPE_C1ProLite:
                    prefix = getResources().getString(R.string.c1prolite);
                    break;
            }

            // A 17-digit timestamp from year down to milliseconds, with Locale.US to keep digits
            // ASCII. Two recordings in the same millisecond would get the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            recordingFileName_ =  MagApplication.magParameter.mediaDir + File.separator + prefix + sdf.format(new Date())  + ".mp4";
            if (!imgViewer_.onStartRecording(recordingFileName_)) {
                Logging.warn("Fail to start recording");
            }
            else
                bRet = true;
        }
        return bRet;
    }


    /**
     * Does not check that a recording is running; it uses whatever recordingFileName_ holds, then
     * clears it.
     */
    public void stopRecording()
    {
        imgViewer_.onStopRecording();

        Fragment fragment = ((MainActivity)getActivity()).getFragmentMainBottom();
        // The media scan is tied to the bottom fragment check, so if that fragment is not a
        // DelegateCapture the file is not announced to the media store here.
        if(fragment instanceof DelegateCapture)
        {
            ((DelegateCapture) fragment).onCaptureFinished(recordingFileName_);
            GlobalFunc.notifyMediaSync(getContext(), new File(recordingFileName_));
        }

        recordingFileName_ = "";
    }

    /**
     * Returns false when the media directory is empty (logged as not mounted), when no bitmap is
     * captured, or when writing fails. True means the JPEG was written and the flash started.
     */
    public boolean capturePhoto()
    {
        boolean bRet = false;
        if(MagApplication.magParameter.mediaDir.isEmpty())
            Logging.error("Media not mounted");
        else
        {
            FileOutputStream fos = null;
            String prefix = "";
            // Same device-type prefix rule as startRecording, with an empty prefix for unlisted
            // types.
            switch(MagApplication.magParameter.basePara1.devType)
            {
                case MagParameter.TYPE_C1:
                    prefix = getResources().getString(R.string.c1);
                    break;
                case MagParameter.TYPE_C3:
                    prefix = getResources().getString(R.string.c3);
                    break;
                case MagParameter.TYPE_C3P:
                    prefix = getResources().getString(R.string.c3p);
                    break;
                case MagParameter.TYPE_C1Pro:
                    prefix = getResources().getString(R.string.c1pro);
                    break;
                case MagParameter.TYPE_C1ProLite:
                    prefix = getResources().getString(R.string.c1prolite);
                    break;
                case MagParameter.TYPE_160CORE:
                    prefix = getResources().getString(R.string.core160);
                    break;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            String fileName = MagApplication.magParameter.mediaDir + File.separator + prefix +sdf.format(new Date())  + ".jpg";
            // A hidden or non-capturing viewer leaves it null, so no earlier capture is saved again.
            bmpCaptured_ = null;
            if(imgViewer_ instanceof DelegateCapture
                    && imgViewer_.getVisibility() == View.VISIBLE)
            {

                bmpCaptured_ = ((DelegateCapture) imgViewer_).onCapture();

                // Type 2 devices also save the raw data alongside the photo
                if(MagApplication.magParameter.basePara1.devType == MagParameter.TYPE_C3P)
                {
                    // The raw-data file takes the photo's path with ".jpg" replaced by ".ddt". The
                    // lock is released only if saveDDT returns normally.
                    DeviceController.Lock();
                    DeviceController.saveDDT(fileName.replace(".jpg", ".ddt"));
                    DeviceController.Unlock();
                }
            }

            if(bmpCaptured_ == null)
            {
                Logging.error("Capture photo fail because of ir bmp is null");
            }
            else
            {
                try {
                    fos = new FileOutputStream(fileName);
                    // Quality 100 is the highest JPEG setting Bitmap.compress accepts.
                    bmpCaptured_.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    // Update media file
                    GlobalFunc.notifyMediaSync(getContext(), new File(fileName));

                }
                catch (Exception e)
                {
                    Logging.error("Capture photo fail ("+e.getMessage()+")");
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (Exception e1) {
                    }
                    // On a write failure the bottom fragment is not told and no flash is shown.
                    return bRet;
                }

                // The cast assumes the host activity is MainActivity; any other host throws
                // ClassCastException.
                Fragment fragment = ((MainActivity)getActivity()).getFragmentMainBottom();
                if(fragment instanceof DelegateCapture)
                    ((DelegateCapture) fragment).onCaptureFinished(fileName);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.photo_capture);
                // fillAfter holds the last frame until onAnimationEnd clears it.
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imgViewAnim_.clearAnimation();
                        imgViewAnim_.invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imgViewAnim_.startAnimation(anim);
                // Reached only after the file is written and the bottom fragment has been told.
                bRet = true;
            }
        }

        return bRet;
    }
}
