/*
 * Drives the bottom control bar of the main screen, where the user picks photo or record mode,
 * captures or toggles recording, opens the palette dialog and opens the media viewer. The mode
 * lives in modeSelection_ as 0 (photo) or 1 (record) and is persisted under "modeSelection".
 * initModeSelection rebuilds the label layout rules from the stored mode. setNewSelection animates
 * the labels when a click or a fling from the activity changes the mode. Device connect and
 * disconnect callbacks show or hide the device-dependent controls, and a disconnect during
 * recording stops it. While recording, a timer posts messages to a Handler that blinks a dot, and
 * the activity orientation is locked until recording stops.
 */
package cn.com.milania.magnitycx;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.milania.magnitycx.sdk.BitmapUtilities;
import cn.com.milania.magnitycx.sdk.DelegateDeviceConnected;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.GlobalFunc;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.TimerHelper;
import cn.com.milania.magnitycx.sdk.UsbCommunication;
import cn.com.milania.magnitycx.sdk.MagParameter;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;

public class FragmentMainBottom extends Fragment implements MainActivity.DelegateFling, DelegateDeviceConnected, FragmentMainCenter.DelegateCapture
{
    /**
     * Extra gap between the two mode labels in the slide offsets of setNewSelection; at 0 the
     * labels sit edge to edge.
     */
    static final int PHOTO_MARGIN_MARGIN = 0;

    /**
     * 0 means photo and 1 means record; only these two values get label colors in
     * initModeSelection, and any non-zero value makes the capture button act as record.
     */
    private int modeSelection_;
    /**
     * Read once in init, which runs from onCreateView; setNewSelection centers the labels against
     * these sizes.
     */
    private int screenWidth_;
    private int screenHeight_;
    private TextView tvPhoto_;
    private TextView tvRecord_;
    private ImageButton btnCapture_;
    private ImageButton btnPalette_;
    private ImageButton viewBrowse_;
    private RelativeLayout layoutSelection_;
    private ImageView viewSelectPointer_;
    private View viewRecordingPoint_;
    /**
     * Created anew each time blinking starts; the timer only posts to this handler.
     */
    private Handler handler_;
    private TimerHelper timerHelper_;
    private MagClickListener magClickListener_;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_main_bottom, container, false);
        init(v);
        return v;
    }

    @Override
    public void onResume()
    {
        // updateFileList fills the passed list; an empty list shows the placeholder unscaled,
        // otherwise the first name is joined to the media directory and decoded as a square
        // thumbnail of the bottom button size, then center-cropped.
        ArrayList<String> fileNames = new ArrayList<>();
        MagApplication.globalFunc.updateFileList(fileNames);
        if (fileNames.size() == 0)
        {
            viewBrowse_.setScaleType(ImageView.ScaleType.CENTER);
            viewBrowse_.setImageResource(R.mipmap.empty_photo);
        }
        else
        {
            String pathName = MagApplication.magParameter.mediaDir + File.separator + fileNames.get(0);
            Bitmap bitmap = BitmapUtilities.getBitmapThumbnail(pathName, getResources().getDimensionPixelSize(R.dimen.mainBottomButtonSize), getResources().getDimensionPixelSize(R.dimen.mainBottomButtonSize));
            viewBrowse_.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBrowse_.setImageBitmap(bitmap);
        }

        super.onResume();
    }

    @Override
    public void onStop()
    {
        // setNewSelection refuses mode changes while recording, so the mode is still 1 here and
        // the click takes the stop branch: it restores the buttons, stops blinking and unlocks
        // orientation.
        if (DeviceController.isRecording())
        {
            btnCapture_.performClick();
        }

        super.onStop();
    }

    private void init(View v)
    {
        // One shared listener handles all five clickable views and dispatches on view id.
        magClickListener_ = new MagClickListener();

        tvPhoto_ = v.findViewById(R.id.id_photo);
        tvRecord_ = v.findViewById(R.id.id_record);
        btnCapture_ = v.findViewById(R.id.id_capture);
        btnPalette_ = v.findViewById(R.id.id_palette);
        viewBrowse_ = v.findViewById(R.id.id_browse);
        viewSelectPointer_ = v.findViewById(R.id.id_selector_point);
        layoutSelection_ = v.findViewById(R.id.id_selection);
        viewRecordingPoint_ = v.findViewById(R.id.id_recording_point);
        tvPhoto_.setOnClickListener(magClickListener_);
        tvRecord_.setOnClickListener(magClickListener_);
        btnCapture_.setOnClickListener(magClickListener_);
        btnPalette_.setOnClickListener(magClickListener_);
        viewBrowse_.setOnClickListener(magClickListener_);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth_ = outMetrics.widthPixels;
        screenHeight_ = outMetrics.heightPixels;

        // Applying the stored mode and then the disconnected state means the bar starts with
        // device controls hidden until onDeviceConnected shows them.
        initModeSelection();

        onDeviceDisconnected();
    }

    /**
     * The LayoutParams keep their rules between calls, so every positioning rule from a previous
     * mode or orientation is cleared first (addRule with 0 removes a rule); otherwise, for
     * example, LEFT_OF and RIGHT_OF could both remain and pull the labels apart.
     */
    public void initModeSelection()
    {
        modeSelection_ = SharedPreferencesManager.getInt("modeSelection", 0);
        int orientation= getActivity().getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams layoutPhoto = (RelativeLayout.LayoutParams) tvPhoto_.getLayoutParams();
        RelativeLayout.LayoutParams layoutRecord = (RelativeLayout.LayoutParams) tvRecord_.getLayoutParams();

        if(layoutPhoto.getRules()[RelativeLayout.CENTER_IN_PARENT] != 0) { layoutPhoto.addRule(RelativeLayout.CENTER_IN_PARENT, 0);}
        if(layoutPhoto.getRules()[RelativeLayout.LEFT_OF] != 0) { layoutPhoto.addRule(RelativeLayout.LEFT_OF, 0); }
        if(layoutPhoto.getRules()[RelativeLayout.BELOW] != 0) { layoutPhoto.addRule(RelativeLayout.BELOW, 0);}

        if(layoutRecord.getRules()[RelativeLayout.CENTER_IN_PARENT] != 0){ layoutRecord.addRule( RelativeLayout.CENTER_IN_PARENT, 0);}
        if(layoutRecord.getRules()[RelativeLayout.RIGHT_OF] != 0) { layoutRecord.addRule(RelativeLayout.RIGHT_OF, 0);}
        if(layoutRecord.getRules()[RelativeLayout.ABOVE] != 0) { layoutRecord.addRule(RelativeLayout.ABOVE, 0);}

        // The capture icon reflects the mode: the photo selector drawable for 0, the idle
        // recording icon otherwise.
        if (modeSelection_ == 0)
        {
            btnCapture_.setImageResource(R.drawable.button_capture_photo_select);
        }
        else
        {
            btnCapture_.setImageResource(R.mipmap.recording_finished);
        }

        // Portrait places the labels side by side: the selected one is centered and the other sits
        // to its right (photo mode) or left (record mode). Landscape stacks them, with record
        // above a centered photo or photo below a centered record.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (modeSelection_ == 0)
            {
                if (layoutPhoto.getRules()[RelativeLayout.CENTER_IN_PARENT] == 0) { layoutPhoto.addRule(RelativeLayout.CENTER_IN_PARENT); }
                if (layoutRecord.getRules()[RelativeLayout.RIGHT_OF] == 0) { layoutRecord.addRule(RelativeLayout.RIGHT_OF, R.id.id_photo); }

                tvPhoto_.setTextColor(getResources().getColor(R.color.selectedModeText));
                tvRecord_.setTextColor(getResources().getColor(R.color.textColor));
            }
            else if (modeSelection_ == 1)
            {
                if (layoutRecord.getRules()[RelativeLayout.CENTER_IN_PARENT] == 0) { layoutRecord.addRule(RelativeLayout.CENTER_IN_PARENT); }
                if (layoutPhoto.getRules()[RelativeLayout.LEFT_OF] == 0){ layoutPhoto.addRule(RelativeLayout.LEFT_OF, R.id.id_record); }

                tvPhoto_.setTextColor(getResources().getColor(R.color.textColor));
                tvRecord_.setTextColor(getResources().getColor(R.color.selectedModeText));
            }
        }
        else
        {
            if (modeSelection_ == 0)
            {
                if (layoutPhoto.getRules()[RelativeLayout.CENTER_IN_PARENT] == 0) { layoutPhoto.addRule(RelativeLayout.CENTER_IN_PARENT); }
                if (layoutRecord.getRules()[RelativeLayout.ABOVE] == 0) { layoutRecord.addRule(RelativeLayout.ABOVE, R.id.id_photo); }

                tvPhoto_.setTextColor(getResources().getColor(R.color.selectedModeText));
                tvRecord_.setTextColor(getResources().getColor(R.color.textColor));
            }
            else if (modeSelection_ == 1)
            {
                if (layoutRecord.getRules()[RelativeLayout.CENTER_IN_PARENT] == 0) { layoutRecord.addRule(RelativeLayout.CENTER_IN_PARENT); }
                if (layoutPhoto.getRules()[RelativeLayout.BELOW] == 0) { layoutPhoto.addRule(RelativeLayout.BELOW, R.id.id_record); }

                tvPhoto_.setTextColor(getResources().getColor(R.color.textColor));
                tvRecord_.setTextColor(getResources().getColor(R.color.selectedModeText));
            }
        }
    }

    @Override
    public void onDeviceConnected(UsbCommunication usbComm)
    {
        // The null checks let this callback run before init has bound the views.
        if (btnPalette_ != null)
        {
            btnPalette_.setVisibility(View.VISIBLE);
        }

        if (btnCapture_ != null)
        {
            btnCapture_.setVisibility(View.VISIBLE);
        }

        if (viewSelectPointer_ != null)
        {
            viewSelectPointer_.setVisibility(View.VISIBLE);
        }

        if (layoutSelection_ != null)
        {
            layoutSelection_.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeviceDisconnected()
    {
        // Unplugging mid-recording goes through the same steps as a manual stop: stop via the
        // center fragment, restore the hidden buttons, stop blinking and release the orientation
        // lock.
        if (DeviceController.isRecording())
        {
            ((MainActivity) getActivity()).getFragmentMainCenter().stopRecording();
            updateButtonsWhenRecordingStatusChanged(true);
            blinkWhenRecordingStatusChanged(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        if (btnPalette_ != null)
        {
            btnPalette_.setVisibility(View.INVISIBLE);
        }

        if (btnCapture_ != null)
        {
            // Resetting the icon replaces the recording_normal icon set when recording started, so
            // a later reconnect shows the idle icon for the current mode.
            if (modeSelection_ == 0)
            {
                btnCapture_.setImageResource(R.drawable.button_capture_photo_select);
            }
            else
            {
                btnCapture_.setImageResource(R.mipmap.recording_finished);
            }

            btnCapture_.setVisibility(View.INVISIBLE);
        }

        if (viewSelectPointer_ != null)
        {
            // GONE removes the selector and mode labels from the layout, while the palette and
            // capture buttons stay INVISIBLE and keep their space.
            viewSelectPointer_.setVisibility(View.GONE);
        }

        if (layoutSelection_ != null)
        {
            layoutSelection_.setVisibility(View.GONE);
        }
    }

    @Override
    public Bitmap onCapture()
    {
        // Supplies no bitmap to the capture caller.
        return null;
    }

    @Override
    public void onCaptureFinished(String pathName)
    {
        // Shows the file at pathName as the browse thumbnail, decoded at the bottom button size.
        viewBrowse_.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewBrowse_.setImageBitmap(BitmapUtilities.getBitmapThumbnail(pathName, getResources().getDimensionPixelSize(R.dimen.mainBottomButtonSize), getResources().getDimensionPixelSize(R.dimen.mainBottomButtonSize)));
    }

    /**
     * The recording callbacks do nothing here; recording UI changes are made in the capture click
     * handler instead.
     */
    @Override
    public boolean onStartRecording(String pathName) { return false; }

    @Override
    public void onStopRecording() { }

    @Override
    public void afterFling(int index)
    {
        // The fling index goes straight to setNewSelection, so the same checks apply as for a
        // label click.
        setNewSelection(index);
    }

    void setNewSelection(int index)
    {
        // Ignoring the request while recording keeps the mode, and so the capture button's
        // meaning, fixed until recording stops.
        if (modeSelection_ == index || DeviceController.isRecording())
        {
            return;
        }

        String sProperty;
        float posPhoto = 0;
        float posRecord = 0;
        int orientation= getActivity().getResources().getConfiguration().orientation;

        // Portrait slides the labels along x and centers the chosen one with integer division;
        // e.g. screen width 1080 and label width 200 give photo at (1080-200)/2 = 440 and record
        // at 640, or for index 1 record at 440 and photo at 240.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            sProperty = "x";
            if (index == 0)
            {
                posPhoto = (screenWidth_ - tvPhoto_.getWidth()) / 2 - PHOTO_MARGIN_MARGIN;
                posRecord = posPhoto + PHOTO_MARGIN_MARGIN + tvPhoto_.getWidth();
            }
            else if(index == 1)
            {
                posRecord = (screenWidth_ - tvRecord_.getWidth()) / 2 + PHOTO_MARGIN_MARGIN;
                posPhoto = posRecord - PHOTO_MARGIN_MARGIN - tvPhoto_.getWidth();
            }
        }
        else
        {
            // Landscape slides along y; e.g. height 720 and label height 80 give photo at 320 with
            // record above at 240, or for index 1 record at 320 with photo below at 400, matching
            // the ABOVE/BELOW rules in initModeSelection.
            sProperty = "y";
            if (index == 0)
            {
                posPhoto = (screenHeight_ - tvPhoto_.getHeight()) / 2 - PHOTO_MARGIN_MARGIN;
                posRecord = posPhoto - PHOTO_MARGIN_MARGIN - tvRecord_.getHeight();
            }
            else if(index == 1)
            {
                posRecord = (screenHeight_ - tvRecord_.getHeight()) / 2 + PHOTO_MARGIN_MARGIN;
                posPhoto = posRecord + PHOTO_MARGIN_MARGIN + tvRecord_.getHeight();
            }
        }

        // Both labels animate for 300 ms; the switch below delays the newly selected label by 30
        // ms.
        ObjectAnimator oaPhoto = ObjectAnimator.ofFloat(tvPhoto_, sProperty, posPhoto);
        oaPhoto.setDuration(300);
        ObjectAnimator oaRecord = ObjectAnimator.ofFloat(tvRecord_, sProperty, posRecord);
        oaRecord.setDuration(300);

        // Besides the delay, each case recolors the labels and swaps the capture icon to match the
        // new mode.
        switch(index)
        {
            case 0:
                oaPhoto.setStartDelay(30);
                tvPhoto_.setTextColor(getResources().getColor(R.color.selectedModeText));
                tvRecord_.setTextColor(getResources().getColor(R.color.textColor));
                btnCapture_.setImageResource(R.drawable.button_capture_photo_select);
                break;
            case 1:
                oaRecord.setStartDelay(30);
                tvPhoto_.setTextColor(getResources().getColor(R.color.textColor));
                tvRecord_.setTextColor(getResources().getColor(R.color.selectedModeText));
                btnCapture_.setImageResource(R.mipmap.recording_finished);
                break;
            default:
                break;
        }

        oaPhoto.start();
        oaRecord.start();

        // Committed right away so the next initModeSelection reads the new mode.
        modeSelection_ = index;
        SharedPreferencesManager.putIntWithCommit("modeSelection", modeSelection_);
    }

    /**
     * isStopped true shows the mode selection and browse views and tells the top fragment to
     * restore its buttons; false hides them for the duration of a recording, with browse kept
     * INVISIBLE so it holds its place.
     */
    private void updateButtonsWhenRecordingStatusChanged(boolean isStopped)
    {
        FragmentMainTop fragmentMainTop = ((MainActivity) getActivity()).getFragmentMainTop();
        if (isStopped)
        {
            viewSelectPointer_.setVisibility(View.VISIBLE);
            viewBrowse_.setVisibility(View.VISIBLE);
            layoutSelection_.setVisibility(View.VISIBLE);
            fragmentMainTop.showButtonsWhenRecordingFinish();
        }
        else
        {
            viewSelectPointer_.setVisibility(View.GONE);
            viewBrowse_.setVisibility(View.INVISIBLE);
            layoutSelection_.setVisibility(View.GONE);
            fragmentMainTop.hideButtonsWhenRecordingStart();
        }
    }

    private void blinkWhenRecordingStatusChanged(boolean isBlinking)
    {
        // The Handler is built with no Looper argument, so it binds to the calling thread, which
        // is the UI thread for the click and callback paths here; the timer thread only sends
        // empty messages, and handleMessage does the visibility toggle on that thread.
        if (isBlinking)
        {
            viewRecordingPoint_.setVisibility(View.VISIBLE);
            handler_ = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Messages still queued after recording stops are ignored, so they cannot flip
                    // the dot back on.
                    if (DeviceController.isRecording())
                    {
                        if (viewRecordingPoint_.getVisibility() == View.VISIBLE)
                        {
                            viewRecordingPoint_.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            viewRecordingPoint_.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            timerHelper_ = new TimerHelper()
            {
                @Override
                public void run()
                {
                    handler_.sendEmptyMessage(0);
                }
            };
            timerHelper_.start(0, 500);
        }
        else
        {
            // Stops the ticks and hides the dot whatever state the last toggle left it in.
            timerHelper_.stop();
            viewRecordingPoint_.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps each bar view's id to its action; photo and record labels select mode 0 and 1.
     */
    private class MagClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.id_photo:
                    setNewSelection(0);
                    break;
                case R.id.id_record:
                    setNewSelection(1);
                    break;
                case R.id.id_capture:
                {
                    FragmentMainCenter fragmentMainCenter = ((MainActivity) getActivity()).getFragmentMainCenter();
                    // Photo mode records an analytics event through Baidu StatService and asks the
                    // center fragment to capture a photo.
                    if (modeSelection_ == 0)
                    {
                        StatService.onEvent(getContext(), MagParameter.EVENT_PHOTO_ID, MagParameter.EVENT_PHOTO); //百度移动统计
                        fragmentMainCenter.capturePhoto();
                    }
                    else
                    {
                        // In record mode the button toggles: stopping restores the UI and unlocks
                        // orientation, and starting changes the UI only if startRecording returns
                        // true.
                        if (DeviceController.isRecording())
                        {
                            fragmentMainCenter.stopRecording();
                            updateButtonsWhenRecordingStatusChanged(true);
                            blinkWhenRecordingStatusChanged(false);
                            btnCapture_.setImageResource(R.mipmap.recording_finished);
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                        else
                        {
                            if (fragmentMainCenter.startRecording())
                            {
                                StatService.onEvent(getContext(), MagParameter.EVENT_VIDEO_ID, MagParameter.EVENT_VIDEO); //百度移动统计
                                updateButtonsWhenRecordingStatusChanged(false);
                                blinkWhenRecordingStatusChanged(true);
                                btnCapture_.setImageResource(R.mipmap.recording_normal);
                                // Locks the current orientation for the duration of the recording.
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                            }
                        }
                    }
                    break;
                }
                case R.id.id_browse:
                {
                    // The file list is read again on each click; the viewer opens at index 0 with
                    // the full name list, and nothing happens when the list is empty.
                    ArrayList<String> fileNames = new ArrayList<>();
                    MagApplication.globalFunc.updateFileList(fileNames);
                    if (!fileNames.isEmpty())
                    {

                        Intent intent = new Intent(getActivity(), MediaSingleActivity.class);
                        intent.putExtra(MediaSingleActivity.MEDIAWINDOWFLAG, 0);
                        intent.putExtra(MediaSingleActivity.MEDIAINDEX, 0);
                        intent.putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, fileNames);
                        startActivity(intent);
                    }
                    break;
                }
                case R.id.id_palette:
                {
                    // A new palette dialog is created and shown on each click, after its analytics
                    // event is logged.
                    DialogFragmentPalette fragmentPalette = new DialogFragmentPalette();
                    StatService.onEvent(getContext(), MagParameter.EVENT_COLOR_PALETTE_ID, MagParameter.EVENT_COLOR_PALETTE);  //百度移动统计
                    fragmentPalette.show(getFragmentManager(), "FragmentPalette");
                    break;
                }
            }
        }
    }
}
