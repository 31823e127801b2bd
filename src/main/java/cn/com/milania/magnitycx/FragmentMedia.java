/*
 * Shows the media files as a thumbnail grid with two modes: in normal mode a tap opens the item in
 * a single-item viewer, and in selection mode, entered by a long press, taps toggle items for
 * sharing or deletion. The file list fileNames_ and the selection map mapSelStatus_ are handed to
 * the grid adapter. Changes to them end in updateGridView, which refreshes the grid and scrolls
 * back to index_. Mode changes and selection counts are reported to the host activity when it
 * implements DelegateMediaStatusChanged. Deletion only runs after the confirm dialog answers
 * through onQueryResult.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.magnitycx.sdk.DelegateMediaStatusChanged;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.MagParameter;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link android.support.v4.app.Fragment} 实现多媒体管理界面
 */
public class FragmentMedia extends Fragment implements MediaActivity.DelegateBackPressed, QueryDialogFragment.DelegateQueryResult,
    AbsListView.OnScrollListener {
    private static final int MODE_NORMAL = 0; // 正常模式
    private static final int MODE_SELECTION = 1; // 多选模式
    private GridView gridView_; // 显示媒体文件
    private Button btnDelete_; // 删除按钮
    private Button btnSelectAll_; // 全选按钮
    private Button btnSocialShare_; // 分享按钮
    private ViewGroup menu_; // 操作按钮

    /**
     * Keys are file names from fileNames_ and values are Boolean. A name with no entry counts as
     * unselected. The same map object is passed to the adapter when it is built.
     */
    private Map mapSelStatus_; // 缓存当前选择项
    private ArrayList<String> fileNames_; // 媒体文件名列表

    private int firstVisiblePos_; // 当前显示的第一个Item的位置
    private int visibleItemCount_; // 当前显示的Item的数量

    /**
     * Set to the first visible position in onPause and reapplied by updateGridView, so the grid
     * returns to where the user left it.
     */
    private int index_; // 存储当前要滚动到的索引位置

    /**
     * Survives view recreation because the instance is retained; initViews and setAdapter read it
     * to restore the menu and the adapter's mode.
     */
    private int mode_ = MODE_NORMAL; // 当前图库工作模式，默认为普通模式

    private MediaMenuClickListener mediaMenuClickListener_; // 菜单栏按钮事件
    private MediaItemClickListener mediaItemClickListener_; // 点击Item
    private MediaItemLongClickListener mediaItemLongClickListener_; // 长按Item
    private MediaGridViewAdapter mediaGridViewAdapter_;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its file list, selection map, mode and scroll index, across
        // activity recreation; only the views are rebuilt by onCreateView.
        setRetainInstance(true);

        fileNames_ = new ArrayList<>();

        mediaMenuClickListener_ = new MediaMenuClickListener();
        mediaItemClickListener_ = new MediaItemClickListener();
        mediaItemLongClickListener_ = new MediaItemLongClickListener();

        mapSelStatus_ = new HashMap();
    }


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media, null);
        initViews(rootView);
        return rootView;
    }


    /**
     * 初始化界面控件
     *
     * @param rootView
     */
    private void initViews(View rootView) {
        menu_ = (ViewGroup)rootView.findViewById(R.id.id_media_menu);
        // After recreation the retained mode_ may already be selection mode, so the menu
        // visibility is restored from it rather than assumed hidden.
        if (mode_ == MODE_NORMAL) {
            menu_.setVisibility(View.GONE);
        }
        else if (mode_ == MODE_SELECTION) {
            menu_.setVisibility(View.VISIBLE);
        }

        btnSocialShare_ = (Button)rootView.findViewById(R.id.id_btn_social_share);
        btnSocialShare_.setOnClickListener(mediaMenuClickListener_);
        btnDelete_ = (Button)rootView.findViewById(R.id.id_btn_delete);
        btnDelete_.setOnClickListener(mediaMenuClickListener_);
        btnSelectAll_ = (Button)rootView.findViewById(R.id.id_btn_select_all);
        btnSelectAll_.setOnClickListener(mediaMenuClickListener_);

        gridView_ = (GridView)rootView.findViewById(R.id.id_photowall);
        // The fragment handles scrolling itself so it can ask the adapter to load thumbnails for
        // the visible range.
        gridView_.setOnScrollListener(this);

        gridView_.setOnItemClickListener(mediaItemClickListener_);
        gridView_.setOnItemLongClickListener(mediaItemLongClickListener_);
        setAdapter();
    }


    /**
     * 设置适配器
     */
    private void setAdapter() {
        // The list is refreshed before the adapter is built, so the adapter starts from the
        // current folder contents.
        updateFileList();

        // A recreated view replaces the adapter, whose loading tasks hold the old grid.
        if (mediaGridViewAdapter_ != null)
            mediaGridViewAdapter_.cancelAllTasks();
        mediaGridViewAdapter_ = new MediaGridViewAdapter(getActivity(), gridView_, fileNames_, mapSelStatus_);
        // The new adapter must get the current mode; otherwise a grid rebuilt in selection mode
        // would be drawn as normal mode.
        mediaGridViewAdapter_.setMode(mode_);
        gridView_.setAdapter(mediaGridViewAdapter_);
    }


    /**
     * 更新媒体文件列表
     */
    private void updateFileList() {
        MagApplication.globalFunc.updateFileList(fileNames_);
    }


    /**
     * 重新定位索引位置，并更新界面
     */
    private void updateGridView() {
        // Needs the adapter created in setAdapter. notifyDataSetChanged makes the grid rebind its
        // items, setSelection jumps to the saved index_, and invalidateViews redraws the visible
        // cells.
        mediaGridViewAdapter_.notifyDataSetChanged();
        gridView_.setSelection(index_);
        gridView_.invalidateViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed on every return, so files added or removed elsewhere are counted
        // in the title.
        updateFileList();
        updateGridView();

        StatService.onPageStart(getActivity(),"媒体");

        // The title shows the total file count in normal mode and the selected count in selection
        // mode, each formatted into a string resource.
        if (mode_ == MODE_NORMAL) {
            getActivity().setTitle(String.format(getResources().getString(R.string.mediaTitle), Integer.valueOf(fileNames_.size())));
        }
        else {
            getActivity().setTitle(String.format(getResources().getString(R.string.mediaSelectedNum), Integer.valueOf(getSelectedItemCount())));
        }

        // One-time hint counter: while the stored value is nonzero, each resume decrements it,
        // saves it with commit and shows the long-press toast. Starting from 2, two resumes show
        // the toast and the third finds 0 and stays silent.
        int i = MagApplication.magParameter.onceTipMediaLongClick;
        -- i;
        if (MagApplication.magParameter.onceTipMediaLongClick != 0) {
            MagApplication.magParameter.onceTipMediaLongClick = i;
            SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_ONCETIPMEDIALONGCLICK, i);

            Toast toast = Toast.makeText(getContext(), R.string.onceTipMediaLongClick, Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * 获取当前用户选择的媒体文件的数量。
     *
     * @return
     */
    private int getSelectedItemCount() {
        // Counts only true values; entries set to false by toggling or by unselectAllFiles stay in
        // the map and are skipped.
        int count = 0;
        Iterator it = mapSelStatus_.values().iterator();
        while (it.hasNext()) {
            boolean val = ((Boolean)it.next()).booleanValue();
            if (val) {
                ++ count;
            }
        }

        return count;
    }


    @Override
    public void onPause() {
        // Saved before pausing so updateGridView can restore the scroll position on resume or
        // after a result.
        index_ = gridView_.getFirstVisiblePosition(); // 保存当前索引值

        StatService.onPageEnd(getActivity(),"媒体");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the adapter's pending thumbnail work once the fragment is destroyed.
        mediaGridViewAdapter_.cancelAllTasks();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * 界面浏览时，滚动加载缩略图
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisiblePos_ = firstVisibleItem;
        visibleItemCount_ = visibleItemCount;

        // Empty ranges, reported when no cells are visible, are not passed on to the adapter.
        if (visibleItemCount_ > 0) {
            mediaGridViewAdapter_.loadBitmap(firstVisiblePos_, visibleItemCount_);
        }
    }


    /**
     * 处理返回键事件。如果处于普通模式，则返回true，父Activity自动处理退出。
     * 如果处于多选模式，则处理返回键，并返回false，则不执行默认退出动作。
     *
     * @return
     */
    @Override
    public boolean onActivityBackPressed() {
        // true lets the activity do its default back handling; false means the press was used up
        // to leave selection mode.
        boolean ret = true;

        if (mode_ == MODE_NORMAL) {
        }
        else {
            ret = false;

            mode_ = MODE_NORMAL;
            // Runs while the map still holds its entries, so the activity gets onSelChanged(0,
            // total) and the grid redraws unchecked before the map is cleared below.
            unselectAllFiles();

            mediaGridViewAdapter_.cancelAllTasks();
            menu_.setVisibility(View.GONE);
            if (!mapSelStatus_.isEmpty()) { // 退出多选模式，清除已缓存的选择信息
                mapSelStatus_.clear();
            }

            if (getActivity() instanceof DelegateMediaStatusChanged) { // 头部显示回到正常模式
                ((DelegateMediaStatusChanged)getActivity()).onModeChanged(MODE_SELECTION, MODE_NORMAL, fileNames_.size());
            }

            mediaGridViewAdapter_.setMode(MODE_NORMAL);
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the single-item viewer started by MediaItemClickListener returns, updating the
        // title and restoring the scroll index.
        getActivity().setTitle(Integer.toString(fileNames_.size()) + getResources().getString(R.string.mediaTitle));
        updateGridView();
    }


    @Override
    public void onQueryResult(int result) {
        // 1 is the confirming answer from the delete dialog; any other result leaves the files
        // untouched.
        if (result == 1) {
            deleteSelectedFiles();
            // Called after deletion so the share and delete buttons are disabled once nothing is
            // left selected.
            updateButtons();
        }
    }


    /**
     * 删除选中的图片/视频文件
     */
    private void deleteSelectedFiles() {
        // Walks the selection map rather than the file list, so the iterator's remove can drop
        // entries of deleted files during the loop without a concurrent modification error.
        Iterator it = mapSelStatus_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            boolean val = ((Boolean)entry.getValue()).booleanValue();
            if (val) {
                // Map keys are bare file names, so the full path is built under the media
                // directory; for example key a.jpg gives mediaDir/a.jpg.
                String pathName = MagApplication.magParameter.mediaDir + File.separator + (String)entry.getKey();
                File file = new File(pathName);
                if (file != null && file.isFile()) {
                    if (file.delete()) {
                        // An entry is dropped only when its delete succeeds, so a file that could
                        // not be removed keeps its selection.
                        it.remove();
                    }

                    // 同时删除对应的数据文件
                    file = new File(pathName.replace(".jpg", ".ddt"));
                    // The data file has the media name with .ddt in place of .jpg, for example
                    // a.jpg pairs with a.ddt; a name without .jpg yields the same path again.
                    if (file != null && file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        // After deleting, the list is reloaded from storage rather than edited by hand, and then
        // the grid is refreshed.
        updateFileList();
        updateGridView();

        // 删除完毕后，最后一个文件也没了，需要返回正常模式
        if (fileNames_.isEmpty()) {
            // Reuses the back handling to leave selection mode, hide the menu and report the mode
            // change once the last file is gone.
            onActivityBackPressed();
        }
        else {
            // With files remaining the fragment stays in selection mode and reports a selected
            // count of 0 against the new total.
            if (getActivity() instanceof DelegateMediaStatusChanged) {
                ((DelegateMediaStatusChanged) getActivity()).onSelChanged(0, fileNames_.size());
            }
        }
    }


    /**
     * 调用系统分享。
     */
    private void socialShare() {
        // bImage and bVideo record which kinds were collected, so the MIME type below can be
        // narrowed to images, videos or both.
        boolean bVideo = false;
        boolean bImage = false;
        Uri uri = null;

        ArrayList<Uri> lst = new ArrayList<>();

        Iterator it = mapSelStatus_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            boolean val = ((Boolean)entry.getValue()).booleanValue();
            if (val) {
                String pathName = MagApplication.magParameter.mediaDir + File.separator + (String)entry.getKey();
                File file = new File(pathName);
                if (file != null && file.isFile()) {
                    // Type 0 is an image and 1 a video; files of any other type are left out of
                    // the share list.
                    int iType = MagApplication.globalFunc.guessMediaTypeBySuffix(pathName);
                    if (iType == 0) { // 图片
                        // A FileProvider content URI lets the receiving app read the private file
                        // through the read permission granted below. The authority string must
                        // match the provider declared for the app.
                        uri = FileProvider.getUriForFile(getContext(), "cn.com.milania.magnitycx.fileprovider", file);
                        lst.add(uri);
                        bImage = true;
                    }
                    else if (iType == 1) { // 视频
                        uri = FileProvider.getUriForFile(getContext(), "cn.com.milania.magnitycx.fileprovider", file);
                        lst.add(uri);

                        if (!bVideo) {
                            bVideo = true;
                        }
                    }
                }
            }
        }

        Intent sendIntent;
        // Two or more files need ACTION_SEND_MULTIPLE with an ArrayList extra, one file uses
        // ACTION_SEND with a single URI, and with no file collected nothing is shared.
        if (lst.size() > 1) {
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lst);
        }
        else if (lst.size() == 1) {
            sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_STREAM, lst.get(0));
        }
        else {
            return;
        }

        // Photos and videos together are shared under the common type.
        sendIntent.setType(bVideo? (bImage? "*/*" : "video/*") : "image/*");
        // Grants the chosen target temporary read access to the content URIs in the intent.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.mediaSocialShare)));
    }


    /**
     * 全选
     */
    private void selectAllFiles() {
        // Every name in the current list is marked true, which is what isAllItemSelected checks
        // for.
        Iterator it = fileNames_.iterator();
        while (it.hasNext()) {
            mapSelStatus_.put(it.next(), Boolean.valueOf(true));
        }

        if (getActivity() instanceof DelegateMediaStatusChanged) {
            int size = fileNames_.size();
            ((DelegateMediaStatusChanged)getActivity()).onSelChanged(size, size);
        }

        updateGridView();
    }


    /**
     * 清除所有选择
     */
    private void unselectAllFiles() {
        // Marks each listed file false instead of removing it, so the map keeps one entry per
        // file.
        Iterator it = fileNames_.iterator();
        while (it.hasNext()) {
            mapSelStatus_.put(it.next(), false);
        }

        if (getActivity() instanceof DelegateMediaStatusChanged) {
            int size = fileNames_.size();
            ((DelegateMediaStatusChanged)getActivity()).onSelChanged(0, size);
        }

        updateGridView();
    }


    /**
     * 判断是否都选择了
     *
     * @return
     */
    private boolean isAllItemSelected() {
        // Requires one map entry per file and none of them false. For example, 3 files with 3
        // entries that are all true gives true, while 3 files with only 2 entries gives false even
        // if both are true.
        if (fileNames_.size() == mapSelStatus_.size() && !mapSelStatus_.containsValue(Boolean.valueOf(false))) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * 判断是否有Item被选择
     *
     * @return
     */
    private boolean isNoItemSelected() {
        // True when the map is empty or holds only false values.
        return !mapSelStatus_.containsValue(Boolean.valueOf(true));
    }


    /**
     * 根据选择的Item，修改显示
     */
    private void updateButtons() {
        // Three states: with nothing selected, share and delete are disabled and select all is
        // offered; with everything selected, unselect all is offered; with a partial selection,
        // select all is offered.
        if (isNoItemSelected()) {
            btnSocialShare_.setEnabled(false);
            btnDelete_.setEnabled(false);

            btnSelectAll_.setText(R.string.mediaSelectAll);
            Drawable drawable = getResources().getDrawable(R.drawable.button_unselect_all_select);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
            // size first; without bounds it would not be drawn.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            btnSelectAll_.setCompoundDrawables(null, drawable, null, null);
        }
        else {
            btnSocialShare_.setEnabled(true);
            btnDelete_.setEnabled(true);

            if (isAllItemSelected()) {
                btnSelectAll_.setText(R.string.mediaUnselectAll);
                Drawable drawable = getResources().getDrawable(R.drawable.button_select_all_select);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSelectAll_.setCompoundDrawables(null, drawable, null, null);
            }
            else {
                btnSelectAll_.setText(R.string.mediaSelectAll);
                Drawable drawable = getResources().getDrawable(R.drawable.button_unselect_all_select);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSelectAll_.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }


    /**
     * 菜单按钮
     */
    private class MediaMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            switch (viewId) {
                case R.id.id_btn_social_share:
                    socialShare();
                    break;
                case R.id.id_btn_delete:
                    // Deletion waits for this dialog, whose answer comes back through
                    // onQueryResult.
                    QueryDialogFragment dlg = QueryDialogFragment.newInstance(R.layout.dialog_fragment_query_delete_media);
                    if (dlg != null) {
                        dlg.show(getActivity().getSupportFragmentManager(), "deleteMedia");
                    }
                    break;
                case R.id.id_btn_select_all:
                    // The button toggles: with everything selected it clears the selection,
                    // otherwise it selects all.
                    if (isAllItemSelected()) {
                        unselectAllFiles();
                    }
                    else {
                        selectAllFiles();
                    }
                    updateButtons();
                    break;
            }
        }
    }


    /**
     * 定义事件处理：普通模式-打开单幅浏览窗口；多选模式-选中所点击项。
     */
    private class MediaItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The viewer gets the tapped position and the full name list. It is started for a
            // result so that onActivityResult refreshes the grid when it closes.
            if (mode_ == MODE_NORMAL) {
                Intent intent = new Intent(getActivity(), MediaSingleActivity.class);
                intent.putExtra(MediaSingleActivity.MEDIAWINDOWFLAG, 1);
                intent.putExtra(MediaSingleActivity.MEDIAINDEX, position);
                intent.putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, fileNames_);

                startActivityForResult(intent, 0);
            }
            else {
                // In selection mode the tapped cell is updated in place: the check icon is swapped
                // and the thumbnail is dimmed to 0.6 alpha when selected, with no full grid
                // redraw.
                String pathName = fileNames_.get(position);
                ImageView v = (ImageView)view.findViewById(R.id.id_photo_selected);
                ImageView vimg = (ImageView)view.findViewById(R.id.id_wallphoto);
                Object val = mapSelStatus_.get(pathName);
                if (val != null && ((Boolean)val).booleanValue()) { // 先判断是否为空，Null.booleanValue()会导致Exception。
                    v.setImageResource(R.mipmap.media_unselected);
                    vimg.setAlpha(1.0f);
                    mapSelStatus_.put(pathName, false);
                }
                else {
                    v.setImageResource(R.mipmap.media_selected);
                    vimg.setAlpha(0.6f);
                    mapSelStatus_.put(pathName, true);
                }

                if (getActivity() instanceof DelegateMediaStatusChanged) {
                    ((DelegateMediaStatusChanged)getActivity()).onSelChanged(getSelectedItemCount(), fileNames_.size());
                }

                updateButtons();
            }
        }
    }


    /**
     * 定义事件处理：长按，修改模式
     */
    private class MediaItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only a long press in normal mode switches modes, and it first selects the pressed
            // item so the menu opens with that item chosen.
            if (mode_ != MODE_SELECTION) {
                String pathName = fileNames_.get(position);
                mapSelStatus_.put(pathName, true);

                updateButtons();

                // The menu is shown and mode_ is set before the adapter is switched and the grid
                // redrawn, so the new mode is in place when cells are rebound.
                menu_.setVisibility(View.VISIBLE);
                mode_ = MODE_SELECTION;

                if (getActivity() instanceof DelegateMediaStatusChanged) {
                    ((DelegateMediaStatusChanged)getActivity()).onModeChanged(MODE_NORMAL, mode_, fileNames_.size());
                }

                mediaGridViewAdapter_.setMode(MODE_SELECTION);

                updateGridView();
            }

            // Returning true consumes the long press in both modes, so the item click listener
            // does not also fire for it.
            return true;
        }
    }
}
