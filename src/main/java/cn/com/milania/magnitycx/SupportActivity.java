/*
 * Hosts the help list fragment and offers it two actions. Product information opens a separate
 * activity. About swaps the list out for a fragment on the back stack, so Back brings the list
 * back.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Help screen: FragmentSupport lists product information and about; about replaces the list until
 * Back.
 */
public class SupportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Adding only on first creation avoids a duplicate list after recreation, because the
        // fragment manager restores the one already there.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentSupport()).commit();
        }
    }

    public void showHelp() {
        // This is a separate activity rather than a fragment, so Back from it returns to this
        // screen unchanged.
        startActivity(new Intent(this, AboutProductActivity.class));
    }

    public void showAbout() {
        // Because the transaction is on the back stack, Back or Up pops the about fragment and
        // restores the list.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentSupportAbout())
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed. With about showing, it pops that fragment first instead
        // of leaving the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
