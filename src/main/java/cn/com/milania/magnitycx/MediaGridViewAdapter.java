/*
 * Shows a grid of media file names as thumbnails. getView fills each cell from the shared LRU
 * cache, or a placeholder on a miss, and in mode 1 overlays a selected or unselected badge read
 * from the caller's selection map. getView never decodes files: the owner must call loadBitmap
 * with the first visible position and the visible count. loadBitmap starts one background decode
 * per uncached name and records it in mapTask_ under that name. Each finished task caches its
 * bitmap, finds the cell by its tag and clears its entry, and cancelAllTasks cancels whatever is
 * still pending.
 */
package cn.com.milania.magnitycx;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.milania.magnitycx.sdk.BitmapUtilities;
import cn.com.milania.magnitycx.sdk.LruCacheManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaGridViewAdapter extends BaseAdapter {

    private int mode_;
    private ArrayList<String> fileNames_;
    /**
     * Selection map supplied by the caller and only read here; a name maps to a Boolean, and a
     * missing entry counts as unselected.
     */
    private Map mapSelStatus_;
    private LayoutInflater layoutInflater_;
    /**
     * Held weakly so pending load tasks do not keep the grid alive; every use checks the result of
     * get() for null.
     */
    private WeakReference<GridView> gridView_;
    private LruCacheManager lruCacheManager_;
    /**
     * In-flight decode tasks keyed by file name; while a name has an entry, loadBitmap will not
     * start a second task for it.
     */
    private Map mapTask_;
    private Context context_;

    private static final int SAMPLESIZE = 2;

    public MediaGridViewAdapter(Context context, GridView gridView, ArrayList<String> fileNames, Map mapSelStatus) {
        layoutInflater_ = LayoutInflater.from(context);
        context_ = context;
        gridView_ = new WeakReference<GridView>(gridView);
        fileNames_ = fileNames;
        mapSelStatus_ = mapSelStatus;
        lruCacheManager_ = LruCacheManager.getInstance();
        mapTask_ = new HashMap();
    }

    @Override
    public int getCount() {
        return fileNames_.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames_.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the name's hashCode, so two different names with equal hashes share an id.
        return fileNames_.get(position).hashCode();
    }

    /**
     * Only stored; it takes effect the next time getView binds cells.
     */
    public void setMode(int mode) {
        mode_ = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = layoutInflater_.inflate(R.layout.item_gridview, null);
        } else {
            view = convertView;
        }

        String strName = fileNames_.get(position);

        ImageView imgView = (ImageView) view.findViewById(R.id.id_wallphoto);
        // loadBitmap and the load task find this cell later through findViewWithTag; because
        // recycled cells are retagged here, a late result lands on whichever cell now shows that
        // name, or on none.
        imgView.setTag(strName);
        ImageView logoView = (ImageView) view.findViewById(R.id.id_photo_video);

        // Only a cache hit is shown here; on a miss the cell keeps the placeholder until a
        // loadBitmap task delivers the thumbnail.
        loadCachedBitmapIfExist(imgView, logoView, strName);

        ImageView viewSelLogo = (ImageView) view.findViewById(R.id.id_photo_selected);
        // mode 1: selection mode
        if (mode_ == 1) {
            Object obj = mapSelStatus_.get(strName);
            // Values are raw Objects and are cast; both branches set alpha because a recycled cell
            // may still carry the other state.
            if (obj != null && (Boolean)obj) {
                viewSelLogo.setImageResource(R.mipmap.media_selected);
                imgView.setAlpha(0.6f);
            } else {
                viewSelLogo.setImageResource(R.mipmap.media_unselected);
                imgView.setAlpha(1f);
            }

            viewSelLogo.setVisibility(View.VISIBLE);
        } else {
            // Alpha is reset because a recycled cell may have been dimmed while in selection mode.
            viewSelLogo.setVisibility(View.INVISIBLE);
            imgView.setAlpha(1f);
        }

        return view;
    }

    public void loadBitmap(int startPosition, int visibleCount) {
        GridView gridView = gridView_.get();
        if (gridView != null) {
            //remove unvisible load task
            Iterator iter = mapTask_.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                // Names before startPosition, and names no longer in the list (indexOf gives -1),
                // lose their entry; entries after the visible range stay. Removing an entry does
                // not cancel its task, which still caches its result when done.
                int indexInFilesNames = fileNames_.indexOf(key);
                if (indexInFilesNames < startPosition) {
                    iter.remove();
                }
            }

            // Requires startPosition + visibleCount <= list size, or get throws; e.g. start 6 and
            // count 9 loads positions 6 to 14.
            for (int i=startPosition; i<startPosition+visibleCount; i++) {
                String strName = fileNames_.get(i);
                Bitmap bitmap = lruCacheManager_.get(strName);
                if (bitmap != null) {
                    ImageView imageView = (ImageView) gridView.findViewWithTag(strName);
                    if (imageView != null && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    Object objTask = mapTask_.get(strName);
                    if (objTask == null) {
                        // Thumbnails are requested square at the column width, e.g. 240 x 240 for
                        // 240-pixel columns.
                        int size = gridView.getColumnWidth();
                        AsyncLoadImageTask task = new AsyncLoadImageTask(size, size);
                        mapTask_.put(strName, task);
                        // The thread pool lets several decodes run at once instead of queuing on
                        // AsyncTask's serial default executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strName);
                    }
                }
            }
        }
    }

    private class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private String name_;
        private int width_, height_;

        public AsyncLoadImageTask(int width, int height) {
            width_ = width;
            height_ = height;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first argument is used; name_ is kept so onPostExecute can find the cell
            // and the map entry.
            name_ = strings[0];
            Bitmap bitmap = BitmapUtilities.getBitmapThumbnail(MagApplication.magParameter.mediaDir + File.separator + name_, width_, height_);
            if (bitmap != null)
            {
                // Cached on the worker thread so later getView and loadBitmap calls hit even if
                // the cell has scrolled away.
                lruCacheManager_.put(name_, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (!isCancelled()) {
                GridView gridView = gridView_.get();
                if (gridView != null) {
                    ImageView imageView = (ImageView) gridView.findViewWithTag(name_);
                    // The tag lookup gives null once no visible cell shows the name, and a failed
                    // decode gives a null bitmap; either way nothing changes.
                    if (imageView != null && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                // Clearing the entry lets a later loadBitmap retry a name whose decode failed.
                mapTask_.remove(name_);
            }
        }
    }

    private void loadCachedBitmapIfExist(ImageView imgView, ImageView logoView, String name) {
        Bitmap bitmap = lruCacheManager_.get(name);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            imgView.setImageResource(R.mipmap.empty_photo);
        }

        // media type 1: video
        if (MagApplication.globalFunc.guessMediaTypeBySuffix(name) == 1)
        {
            logoView.setVisibility(View.VISIBLE);
        }
        else
        {
            logoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * cancel(false) lets running decodes finish but makes them skip onPostExecute, so no cell is
     * updated; clearing the map lets the next loadBitmap start fresh tasks.
     */
    public void cancelAllTasks() {
        Iterator iter = mapTask_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            AsyncLoadImageTask task = (AsyncLoadImageTask) entry.getValue();
            if (task != null) {
                task.cancel(false);
            }
        }

        mapTask_.clear();
    }
}
