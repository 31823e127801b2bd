/*
 * Hosts a single media fragment under an action bar with an Up button. It passes query results and
 * back presses to the fragment whenever the fragment implements the matching delegate interface.
 * It updates the title as the fragment reports selection and mode changes. It suppresses the close
 * animations and reports page start and end to StatService.
 */
package cn.com.milania.magnitycx;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.com.milania.magnitycx.sdk.DelegateMediaStatusChanged;

import com.baidu.mobstat.StatService;

public class MediaActivity extends AppCompatActivity implements QueryDialogFragment.DelegateQueryResult,DelegateMediaStatusChanged {
    private Fragment fragment_;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        cancelDefaultAnimation();
        ActionBar ab=getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager=getSupportFragmentManager();
        // Reuses a restored fragment so recreation does not add a second one.
        fragment_=fragmentManager.findFragmentById(R.id.id_space_fragment_media);
        if(fragment_==null) {
            fragment_=new FragmentMedia();
            getSupportFragmentManager().beginTransaction().add(R.id.id_space_fragment_media,fragment_).commit();
        }
    }
    protected void onPause() {
        cancelDefaultAnimation();
        StatService.onPageEnd(getApplicationContext(), "媒体页面");
        super.onPause();
    }
    /**
     * Reads the theme's windowAnimationStyle, then that style's close-enter and close-exit
     * animations, and applies them to the pending transition. Missing attributes resolve to 0, and
     * overridePendingTransition(0,0) shows no animation. It runs in onCreate and onPause.
     */
    private void cancelDefaultAnimation() {
        TypedArray activityStyle=getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId=activityStyle.getResourceId(0,0);
        activityStyle.recycle();
        activityStyle=getTheme().obtainStyledAttributes(windowAnimationStyleResId,new int[] {android.R.attr.activityCloseEnterAnimation,android.R.attr.activityCloseExitAnimation});
        int activityCloseEnterAnimation=activityStyle.getResourceId(0,0);
        int activityCloseExitAnimation=activityStyle.getResourceId(1,0);
        activityStyle.recycle();
        overridePendingTransition(activityCloseEnterAnimation,activityCloseExitAnimation);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        StatService.onPageStart(getApplicationContext(), "媒体页面");
    }
    /**
     * Results are dropped if the fragment does not implement DelegateQueryResult.
     */
    public void onQueryResult(int result) { if(fragment_ instanceof QueryDialogFragment.DelegateQueryResult) ((QueryDialogFragment.DelegateQueryResult)fragment_).onQueryResult(result); }
    public void onSelChanged(int newSelCount,int count) { setTitle(String.format(getResources().getString(R.string.mediaSelectedNum),newSelCount)); }
    /**
     * Mode 0 restores the default Up icon and titles the screen with the total count. Mode 1 shows
     * the cancel icon and starts the selected count at 1. Other modes leave the bar unchanged.
     */
    public void onModeChanged(int oldMode,int newMode,int count) {
        if(newMode==0) {
            getSupportActionBar().setHomeAsUpIndicator(null);
            setTitle(String.format(getResources().getString(R.string.mediaTitle),count));
        } else if(newMode==1) {
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.media_cancel_sel_mode);
            setTitle(String.format(getResources().getString(R.string.mediaSelectedNum),1));
        }
    }
    public interface DelegateBackPressed { public boolean onActivityBackPressed(); }
    public void onBackPressed() {
        // A fragment that returns false from onActivityBackPressed consumes the back press, so the
        // activity stays open.
        if(fragment_ instanceof DelegateBackPressed&&!((DelegateBackPressed)fragment_).onActivityBackPressed()) return;
        super.onBackPressed();
    }
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                // The Up button goes through onBackPressed, so the fragment can intercept it the
                // same way as the back button.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
