/*
 * Shows one line of text naming the connected camera's product, picked by the device type held in
 * the shared camera parameters. If no camera is connected, or the type has no name, the line says
 * the type is unknown. The action bar's Up arrow behaves like Back.
 */
package cn.com.milania.magnitycx;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import cn.com.milania.magnitycx.sdk.UsbConnection;

/**
 * Product information: the type of the connected camera, under an action bar with the Up arrow.
 */
public class AboutProductActivity extends AppCompatActivity {
    // Product names by device type; type 4 has none.
    private static final int[] PRODUCT_NAMES = {R.string.c1, R.string.c3, R.string.c3p, R.string.core160, 0,
            R.string.c1pro, R.string.c1prolite};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.labelProductInfo);

        // The type is read even with no camera attached. The condition below uses it only while
        // the USB connection is up.
        int devType = MagApplication.magParameter.basePara1.devType;
        int name = R.string.unknownProductType;
        // The range check comes before the array read. A negative type or one of 7 or more stays
        // unknown without indexing out of bounds. Type 4 passes the range check, but its entry is
        // 0, so it also stays unknown.
        if (UsbConnection.getInstance().isConnected() && devType >= 0 && devType < PRODUCT_NAMES.length
                && PRODUCT_NAMES[devType] != 0) {
            name = PRODUCT_NAMES[devType];
        }
        TextView text = new TextView(this);
        // Padding is given in pixels, not density-independent units.
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.productType) + ": " + getString(name));
        setContentView(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as Back, which finishes this screen. Returning true stops the superclass
        // from handling the same item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
