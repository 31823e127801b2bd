/*
 * Pages through media files full screen. The name list, start index and window flag come from
 * saved state, else from the launching intent, else from updateFileList with index 0. Each page
 * decodes its file scaled to the screen, or takes a video thumbnail, and recycles that bitmap when
 * the pager destroys the page. currentIndex_ and isVideo_ are shared state, kept in step by the
 * page listener and by the delete callback. The share, info, delete and play actions all act on
 * the file at currentIndex_, and deletion runs in onQueryResult after the query dialog reports
 * back.
 */
package cn.com.milania.magnitycx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.magnitycx.sdk.BitmapUtilities;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MediaSingleActivity extends AppCompatActivity implements QueryDialogFragment.DelegateQueryResult {

    private ViewPager viewPager_;
    private ArrayList<String> fileNames_;
    private int currentIndex_;
    private boolean isVideo_;
    /**
     * Passed in and saved unchanged; only the expand menu action reads it.
     */
    private int mediaWindowFlag_;
    private MagClickListener magClickListener_;
    private Button btnShare_, btnInfo_, btnDel_;

    /**
     * These keys serve both the launching intent and the saved-state bundle, so callers must use
     * the same names.
     */
    public static final String MEDIAINDEX = "mediaIndex";
    public static final String MEDIANAMELIST = "mediaNameList";
    public static final String MEDIAWINDOWFLAG = "mediaWindowFlag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_single);

        //get or restore parameters
        if (savedInstanceState != null) {
            // On re-creation the saved bundle takes priority over the intent, so the page the user
            // had moved to is kept instead of the launch index.
            mediaWindowFlag_ = savedInstanceState.getInt(MEDIAWINDOWFLAG);
            currentIndex_ = savedInstanceState.getInt(MEDIAINDEX);
            fileNames_ = savedInstanceState.getStringArrayList(MEDIANAMELIST);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mediaWindowFlag_ = intent.getIntExtra(MEDIAWINDOWFLAG, 0);
                currentIndex_ = intent.getIntExtra(MEDIAINDEX, 0);
                // The caller must supply this list; getStringArrayListExtra returns null when the
                // extra is missing.
                fileNames_ = intent.getStringArrayListExtra(MEDIANAMELIST);
            } else {
                mediaWindowFlag_ = 0;
                currentIndex_ = 0;
                fileNames_ = new ArrayList<String>();
                MagApplication.globalFunc.updateFileList(fileNames_);
            }
        }

        // The title shows the position as 1-based over the total, e.g. index 2 of 10 names gives
        // "3/10" after the mediaHouse text.
        setTitle(getResources().getString(R.string.mediaHouse) + " " + Integer.toString(currentIndex_ + 1) + "/" + fileNames_.size());

        //init ui
        btnShare_ = (Button)findViewById(R.id.id_btn_social_share);
        btnInfo_ = (Button)findViewById(R.id.id_btn_meida_info);
        btnDel_ = (Button)findViewById(R.id.id_btn_media_delete);

        viewPager_ = (ViewPager) findViewById(R.id.id_media_viewpager);
        viewPager_.setAdapter(new MediaPageAdapter());
        viewPager_.addOnPageChangeListener(new MediaPageListener());
        viewPager_.setPageMargin(30);
        viewPager_.setCurrentItem(currentIndex_);
        viewPager_.setPageTransformer(true, new DepthPageTransformer());

        // Guards against an index past the list; with no matching entry isVideo_ keeps its default
        // of false.
        if (currentIndex_ < fileNames_.size()) {
            isVideo_ = (MagApplication.globalFunc.guessMediaTypeBySuffix(fileNames_.get(currentIndex_)) == 1);
        }

        magClickListener_ = new MagClickListener();
        btnShare_.setOnClickListener(magClickListener_);
        btnInfo_.setOnClickListener(magClickListener_);
        btnDel_.setOnClickListener(magClickListener_);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onPageStart in onResume under the same page name, so the statistics service
        // can time each visit.
        StatService.onPageEnd(getApplicationContext(), "单个媒体页面");
    }

    @Override
    protected void onResume() {
        super.onResume();

        //warn if the current file no longer exists
        showInfoWhenFileNotExist();

        StatService.onPageStart(getApplicationContext(), "单个媒体页面");
    }

    private void showInfoWhenFileNotExist() {
        File file = new File(MagApplication.magParameter.mediaDir + File.separator + fileNames_.get(currentIndex_));
        if (file != null && !file.exists()) {
            Toast.makeText(getApplicationContext(), R.string.fileDeleted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate restores the same list and position after the activity is
        // re-created.
        outState.putInt(MEDIAWINDOWFLAG, mediaWindowFlag_);
        outState.putInt(MEDIAINDEX, currentIndex_);
        outState.putStringArrayList(MEDIANAMELIST, fileNames_);
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.meida_single_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.id_action_media_expand:
                // flag 1: opened from the media list, so just go back to it
                if (mediaWindowFlag_ == 1) {
                    // Otherwise this screen closes and the media list starts as a new activity.
                    super.onBackPressed();
                } else {
                    finish();
                    Intent intent = new Intent(this, MediaActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }

        // The super result is returned even for a handled item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a sample size that fits
     * the screen. For example, a 4000 x 3000 photo on a 1080 x 1920 screen gives widthRatio (3999
     * / 1080) + 1 = 4 and heightRatio (2999 / 1920) + 1 = 2, so inSampleSize is 4 and the result
     * is about 1000 x 750.
     */
    private Bitmap decodeBitmap(String pathName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outWidth = 0;
        opts.outHeight = 0;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);

        Point outSize = new Point();
        MagApplication.windowManager.getDefaultDisplay().getSize(outSize); //get window size

        // Integer ceiling division: a side that exactly fits the screen gives ratio 1, and one
        // pixel more gives 2.
        int widthRatio = (opts.outWidth - 1) / outSize.x + 1;
        int heightRatio = (opts.outHeight - 1) / outSize.y + 1;
        // Math.max keeps the sample size at least 1 even when the bounds pass could not read the
        // file.
        opts.inSampleSize = Math.max(Math.max(widthRatio, heightRatio), 1);

        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        if (bitmap == null) //not jpeg file
        {
            // Any file the image decoder rejects is treated as a video and gets a frame thumbnail;
            // if that is also null, the page stays empty.
            bitmap = ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return bitmap;
    }

    /**
     * Returns a fixed folder under the external storage root, creating it if it is missing, or
     * null when storage is not mounted.
     */
    private File getMediaStoragePath(Context context)
    {
        File mediaDir = null;
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            mediaDir = null;
        }
        else
        {
            mediaDir = new File(Environment.getExternalStorageDirectory(), "milania/Cx/media");
            if (!mediaDir.exists())
            {
                mediaDir.mkdirs();
            }
        }

        return mediaDir;
    }

    private void socialShare() {
        // With a null parent, File treats the name as a relative path, which fails isFile, so
        // nothing is shared.
        File file = new File(getMediaStoragePath(this), fileNames_.get(currentIndex_));
        if (file != null && file.isFile()) {
            // The authority must match a FileProvider declared by the app, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "cn.com.milania.magnitycx.fileprovider", file);
            if (uri != null)
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(isVideo_ ? "video/*" : "image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.mediaSocialShare)));
            }
        }
    }

    /**
     * Always returns seven entries in this order: type flag "1" or "0", name, date-time, size,
     * duration, resolution, full path. Any of date-time, size, duration and resolution may be
     * null.
     */
    ArrayList<String> getMediaInfos() {
        ArrayList<String> list = new ArrayList<String>();

        String strDateTime = null;
        String strSize = null;
        String strLength = null;
        String strResolution = null;
        String strName = fileNames_.get(currentIndex_);
        String strPath = MagApplication.magParameter.mediaDir + File.separator + strName;

        // media type 0: photo, 1: video
        int type = MagApplication.globalFunc.guessMediaTypeBySuffix(strName);
        if (type == 0) {
            //get date time from exif data
            try {
                // A failure here is swallowed, so the date falls back to the file's modification
                // time below.
                ExifInterface exifInterface = new ExifInterface(strPath);
                strDateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            } catch (Exception e) {
                ;
            }
        } else if (type == 1) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(strPath);

                String strWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String strHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // A width or height of "0" counts as unknown, leaving resolution to the
                // getBitmapSize fallback.
                if (strWidth != null && strHeight != null && !"0".equals(strWidth) && !"0".equals(strHeight)) {
                    strResolution = strWidth + " x " + strHeight;
                }

                strLength = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mediaMetadataRetriever.release();
                if (strLength != null) {
                    // The duration is in milliseconds, e.g. "3725500" gives 3725 s, then 5 s, 2
                    // min and 1 h, formatted as "01:02:05"; hours do not wrap at 24.
                    int duration = Integer.parseInt(strLength);

                    duration /= 1000;
                    long second = duration % 60;
                    duration /= 60;
                    long minute = duration % 60;
                    duration /= 60;
                    long hour = duration;

                    strLength = String.format("%02d:%02d:%02d", hour, minute, second);
                }

            } catch (Exception e) {
                ;
            }
        }

        // strSize is still null here, so this block runs whenever the path is a regular file.
        if ((strDateTime == null) || (strSize == null) || (strResolution == null)) {
            File file = new File(strPath);
            if (file != null && file.isFile()) {
                if (strDateTime == null) {
                    // lastModified is formatted in the device's default time zone.
                    Date date = new Date(file.lastModified());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    strDateTime = simpleDateFormat.format(date);
                }

                if (strSize == null) {
                    DecimalFormat df = new DecimalFormat("0.0");
                    // Each unit shows one decimal, e.g. 500 bytes gives "500.0B", 2048 gives
                    // "2.0KB" and 1572864 gives "1.5MB".
                    float size = file.length();
                    if (size < 1024){
                        strSize = df.format(size) + "B";
                    } else if (size < 1024*1024) {
                        size = size / 1024;
                        strSize = df.format(size) + "KB";
                    } else {
                        size = size / (1024*1024);
                        strSize = df.format(size) + "MB";
                    }
                }

                if (strResolution == null) {
                    Point pt = BitmapUtilities.getBitmapSize(strPath);
                    if (pt != null) {
                        strResolution = pt.x + " x " + pt.y;
                    }
                }
            }
        }

        // Any type other than 1, including unknown suffixes, is reported as "0".
        if (type == 1) {
            list.add("1");
        } else {
            list.add("0");
        }
        list.add(strName);
        list.add(strDateTime);
        list.add(strSize);
        list.add(strLength);
        list.add(strResolution);
        list.add(strPath);

        return list;
    }

    @Override
    public void onQueryResult(int result) {
        // result 1: user confirmed deletion
        if (result == 1) {
            String strName = MagApplication.magParameter.mediaDir + File.separator + fileNames_.get(currentIndex_);
            File file = new File(strName);
            if (file != null && file.isFile()) {
                file.delete();
                // Removing the name shifts every later index down by one, so currentIndex_ now
                // points at the next file, if there is one.
                fileNames_.remove(currentIndex_);

                // The companion data file is the same path with ".jpg" replaced by ".ddt". For a
                // name without ".jpg" the path is unchanged, the file is already deleted, and
                // nothing more is removed.
                File fileData = new File(strName.replace(".jpg", ".ddt"));
                if (fileData != null && fileData.isFile()) {
                    fileData.delete();
                }

                if (fileNames_.isEmpty()) {
                    // Deleting the last remaining file closes the screen.
                    finish();
                } else {
                    // A new adapter rebuilds every page from the shortened list.
                    viewPager_.setAdapter(new MediaPageAdapter());

                    // For example, deleting index 4 of 5 names leaves 4, so the index moves back
                    // to 3; deleting index 2 keeps index 2, which now shows the following file.
                    if (currentIndex_ > fileNames_.size() - 1)
                    {
                        currentIndex_ = currentIndex_ - 1;
                        viewPager_.setCurrentItem(currentIndex_);
                    }
                    else
                    {
                        viewPager_.setCurrentItem(currentIndex_);
                    }
                    // The new adapter starts at page 0, so keeping index 0 selects no page.
                    isVideo_ = (MagApplication.globalFunc.guessMediaTypeBySuffix(fileNames_.get(currentIndex_)) == 1);
                    showInfoWhenFileNotExist();
                    setTitle(getResources().getString(R.string.mediaHouse) + " " + Integer.toString(currentIndex_ + 1) + "/" + fileNames_.size());
                }
            }
        }
    }

    /**
     * One instance serves the three buttons and the image on every page, told apart by view id.
     */
    private class MagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.id_btn_social_share:
                    socialShare();
                    break;
                case R.id.id_btn_meida_info:
                    // The info list is built at click time, so it describes the page showing at
                    // that moment.
                    DialogFragmentMediaInfo dlgMediaInfo = DialogFragmentMediaInfo.newInstance(getMediaInfos());
                    dlgMediaInfo.show(getSupportFragmentManager(), "dialogFragmentMediaInfo");
                    break;
                case R.id.id_btn_media_delete:
                    // Nothing is deleted here; the file is removed in onQueryResult when it
                    // receives result 1.
                    QueryDialogFragment dlgMediaDel = QueryDialogFragment.newInstance(R.layout.dialog_fragment_query_delete_media);
                    dlgMediaDel.show(getSupportFragmentManager(), "deleteMedia");
                    break;
                case R.id.id_img_single:
                    // Tapping a photo does nothing; only videos open an external player.
                    if (isVideo_) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String pathName = MagApplication.magParameter.mediaDir + File.separator + fileNames_.get(currentIndex_);
                        // The path goes out as a plain file URI with a generic video type, so any
                        // installed player can claim it.
                        intent.setDataAndType(Uri.parse("file:///" + pathName), "video/*");
                        MagApplication.setUsbDeinitAllowed(false);
                        // startActivity runs only if some app can handle the intent, which avoids
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class MediaPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return fileNames_.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        /**
         * Recycling frees the decoded pixels right away; it is done only as the page is removed,
         * so the bitmap is not drawn again.
         */
        private void releaseImageViewResource(ImageView imageView) {
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                    Bitmap bmp = bmpDrawable.getBitmap();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.id_img_single);
                releaseImageViewResource(imageView);

                container.removeView(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are decoded on the UI thread each time the pager creates one, including the
            // neighbours it keeps off screen.
            View view = getLayoutInflater().inflate(R.layout.include_media_single, null);
            String strName = fileNames_.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.id_img_single);
            imageView.setImageBitmap(decodeBitmap(MagApplication.magParameter.mediaDir + File.separator + fileNames_.get(position)));
            ImageView videoLogoView = (ImageView) view.findViewById(R.id.id_video_play_logo);
            if (MagApplication.globalFunc.guessMediaTypeBySuffix(strName) == 1)
            {
                videoLogoView.setVisibility(View.VISIBLE);
            }
            else
            {
                videoLogoView.setVisibility(View.INVISIBLE);
            }

            // Taps on the page image reach the id_img_single case of the shared listener.
            imageView.setOnClickListener(magClickListener_);
            container.addView(view);

            return view;
        }
    }

    /**
     * position is 0 for the centred page, -1 for one page to the left and 1 for one page to the
     * right. Pages leaving to the left slide normally. Pages to the right hold still, fade and
     * shrink; e.g. at 0.5 they have alpha 0.5, scale 0.75 + 0.25 * 0.5 = 0.875 and translation
     * minus half the width.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                view.setAlpha(0);
            }
            else if (position <= 0) {
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            }
            else if (position <= 1) {
                view.setAlpha(1 - position);
                // This translation cancels the pager's own scroll, so the incoming page appears
                // fixed behind the outgoing one.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            else {
                view.setAlpha(0);
            }
        }
    }

    private class MediaPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ;
        }

        @Override
        public void onPageSelected(int position) {
            // Keeping the index, the video flag and the title in step means the buttons always act
            // on the page being shown.
            currentIndex_ = position;
            isVideo_ = (MagApplication.globalFunc.guessMediaTypeBySuffix(fileNames_.get(position)) == 1);
            setTitle(getResources().getString(R.string.mediaHouse) + " " + Integer.toString(position + 1) + "/" + fileNames_.size());
            showInfoWhenFileNotExist();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            ;
        }
    }
}
