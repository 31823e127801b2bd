/*
 * Robolectric tests of the informational screens. They cover the about page with its product and
 * version rows, the store page reached from its context menu, the help screen's product and about
 * views, and two dialogs shown over the main activity. Version values are compared with the
 * simulated camera's swVersion and hwVersion after connected(2). The help test runs with no camera
 * and expects the unknown product type.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.milania.magnitycx.camera.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {
    /**
     * Reads the id_text2 text of an info row, which is the value shown beside its label.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.id_text2)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionsAndItsQrCodeOpensTheStore() {
        connected(2);
        AboutAboutActivity about = Robolectric.buildActivity(AboutAboutActivity.class).setup().get();
        assertEquals("C3P", text(about.findViewById(R.id.id_productType)));
        assertEquals("1.0.0", text(about.findViewById(R.id.id_swVersion)));
        assertEquals(String.valueOf(camera.swVersion), text(about.findViewById(R.id.id_fwVersion)));
        assertEquals(String.valueOf(camera.hwVersion), text(about.findViewById(R.id.id_hwVersion)));

        // Context item 2 must start StoreActivity; built from that intent, it loads the company
        // site into the WebView that is the first child of its content view.
        about.onContextItemSelected(new RoboMenuItem(2));
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        StoreActivity storeActivity = Robolectric.buildActivity(StoreActivity.class, store).setup().get();
        WebView web = (WebView) ((ViewGroup) storeActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.milania.com.cn", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpShowsProductInfoAndAboutAndTheTopDialogsWork() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity support = controller.get();
        // With no camera connected, the product page shows one TextView that joins the product
        // type label and the unknownProductType string with ": ".
        support.findViewById(R.id.id_product).performClick();
        Intent product = shadowOf(support).getNextStartedActivity();
        assertEquals(AboutProductActivity.class.getName(), product.getComponent().getClassName());
        AboutProductActivity productActivity = Robolectric.buildActivity(AboutProductActivity.class, product).setup().get();
        assertEquals(support.getString(R.string.productType) + ": " + support.getString(R.string.unknownProductType),
                ((TextView) ((ViewGroup) productActivity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // About swaps the help content inside the same activity: the version row appears and the
        // product row is gone, so findViewById returns null until back restores it.
        support.findViewById(R.id.id_about).performClick();
        Host.idle();
        assertEquals("1.0.0", text(support.findViewById(R.id.id_swVersion)));
        assertNull(support.findViewById(R.id.id_product));
        support.onBackPressed();
        Host.idle();
        assertTrue(support.findViewById(R.id.id_product).isShown());

        // launch() starts the main activity, which supplies the fragment manager the two dialogs
        // are shown in.
        launch();
        DialogFragmentSetting setting = new DialogFragmentSetting();
        setting.show(activity.getSupportFragmentManager(), "setting");
        Host.idle();
        // The text row in the settings dialog must start SupportActivity and dismiss the dialog.
        setting.getView().findViewById(R.id.id_setting_in_text).performClick();
        Host.idle();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(setting.isAdded());
        DialogFragmentMode mode = new DialogFragmentMode();
        mode.show(activity.getSupportFragmentManager(), "mode");
        Host.idle();
        assertTrue(mode.getDialog().isShowing());
        // The mode dialog's goback view must dismiss it.
        mode.getView().findViewById(R.id.id_goback).performClick();
        Host.idle();
        assertFalse(mode.isAdded());
    }
}
