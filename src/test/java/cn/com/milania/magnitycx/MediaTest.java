/*
 * Robolectric tests of the media browser: the main screen's thumbnail, the single-file pager, the
 * grid and the background image loader. Before each test, makeMedia writes a fixed set of files
 * with staggered ages into the media folder, so the expected newest-first order and the counts
 * follow from those ages. Listings include only the .jpg and .mp4 files; the .ddt beside a deleted
 * photo is removed with it, and notes.txt is neither listed nor deleted. Delete confirmations go
 * through confirmDelete, and shares are checked by unwrapping the chooser's EXTRA_INTENT.
 */
package cn.com.milania.magnitycx;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.sdk.AsyncLoadImage;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppTest {
    /**
     * 24-bit RGB colour painted into every video frame, later looked for in the grid cell's
     * thumbnail through CaptureTest.near.
     */
    private static final int ORANGE = 0xFF8000;
    private File dir;

    /**
     * Writes a test file whose contents depend on its extension, then back-dates its modification
     * time by age milliseconds so the tests can rely on age order.
     */
    private File file(String name, long age) throws IOException {
        File f = new File(dir, name);
        if (name.endsWith(".mp4")) {
            // Two seconds of an orange picture, 480 x 640 as the app records.
            try (SeekableByteChannel out = NIOUtils.writableChannel(f)) {
                // 10 frames at 5 frames per second give the two seconds that the info dialog later
                // shows as 00:00:02.
                SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(5, 1));
                Picture orange = Picture.create(480, 640, ColorSpace.RGB);
                byte[] rgb = orange.getPlaneData(0);
                // The RGB plane holds three bytes per pixel, each stored as the value minus 128 in
                // jcodec's signed layout; for ORANGE that gives 127, 0 and -128.
                for (int i = 0; i < rgb.length; i += 3) {
                    rgb[i] = (byte) ((ORANGE >> 16) - 128);
                    rgb[i + 1] = (byte) (((ORANGE >> 8) & 0xFF) - 128);
                    rgb[i + 2] = (byte) ((ORANGE & 0xFF) - 128);
                }
                for (int i = 0; i < 10; i++) encoder.encodeNativeFrame(orange);
                encoder.finish();
            }
        } else try (FileOutputStream out = new FileOutputStream(f)) {
            if (name.endsWith(".jpg")) {
                // A blank 48 x 64 JPEG, which the info dialog later reports as its resolution.
                Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Any other extension gets these four bytes, so each .ddt file is 4 bytes long, as
                // imageLoaderRunsEveryTaskAndExits expects.
                out.write(new byte[]{'D', 'D', 'T', '1'});
            }
        }
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Before
    public void makeMedia() throws IOException {
        // Files go where the app reads media from, MagApplication.magParameter.mediaDir.
        dir = new File(MagApplication.magParameter.mediaDir);
        // Ages of 30, 20 and 10 seconds give the newest-first order C3P3.jpg, C32.mp4, C3P1.jpg;
        // each .ddt shares its photo's age, and notes.txt is the newest file.
        file("C3P1.jpg", 30000);
        file("C3P1.ddt", 30000);
        file("C32.mp4", 20000);
        file("C3P3.jpg", 10000);
        file("C3P3.ddt", 10000);
        file("notes.txt", 0);
    }

    private void confirmDelete(android.support.v4.app.FragmentActivity host) {
        // The dialog tagged deleteMedia is looked up only after Host.idle(), and the second
        // Host.idle() follows the OK click, so callers check the files after it.
        Host.idle();
        DialogFragment query = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("deleteMedia");
        query.getDialog().findViewById(R.id.id_btn_ok).performClick();
        Host.idle();
    }

    private static Uri stream(Intent chooser) {
        // The started intent is a chooser; the share intent it wraps sits in EXTRA_INTENT and
        // carries the file as EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void thumbnailOpensTheNewestFileAndTheSingleViewPagesInformsSharesPlaysAndDeletes() {
        launch();
        assertTrue(((ImageButton) view(R.id.id_browse)).getDrawable() instanceof BitmapDrawable);
        view(R.id.id_browse).performClick();
        // Browse starts an activity whose intent lists the names newest first and opens at index
        // 0, the newest file.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("C3P3.jpg", "C32.mp4", "C3P1.jpg"), intent.getStringArrayListExtra("mediaNameList"));
        assertEquals(0, intent.getIntExtra("mediaIndex", -1));

        ActivityController<MediaSingleActivity> single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup();
        MediaSingleActivity media = single.get();
        // The title reads position/count with a 1-based position.
        assertEquals("Media 1/3", media.getTitle().toString());

        media.findViewById(R.id.id_btn_meida_info).performClick();
        Host.idle();
        DialogFragment info = (DialogFragment) media.getSupportFragmentManager().findFragmentByTag("dialogFragmentMediaInfo");
        // The rows are found from the dialog's root view, and right() reads each row's value text.
        View rows = info.getDialog().findViewById(R.id.id_media_info_name).getRootView();
        assertEquals("C3P3.jpg", right(rows, R.id.id_media_info_name));
        assertEquals("48 x 64", right(rows, R.id.id_media_info_resolution));
        assertTrue(right(rows, R.id.id_media_info_size).endsWith("B"));
        assertTrue(right(rows, R.id.id_media_info_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(new File(dir, "C3P3.jpg").getPath(), right(rows, R.id.id_media_info_path));
        // A photo has no duration, so that row is GONE.
        assertEquals(View.GONE, rows.findViewById(R.id.id_media_info_duration).getVisibility());
        info.dismiss();

        media.findViewById(R.id.id_btn_social_share).performClick();
        // The shared URI goes through the fileprovider authority, with the media folder appearing
        // as cx/media.
        assertEquals("content://cn.com.milania.magnitycx.fileprovider/cx/media/C3P3.jpg",
                stream(shadowOf(media).getNextStartedActivity()).toString());

        // Deleting the shown photo must also remove its .ddt and leave the other photo's .ddt; the
        // pager then drops to two items, with the video first.
        media.findViewById(R.id.id_btn_media_delete).performClick();
        confirmDelete(media);
        assertFalse(new File(dir, "C3P3.jpg").exists());
        assertFalse(new File(dir, "C3P3.ddt").exists());
        assertTrue(new File(dir, "C3P1.ddt").exists());
        assertEquals("Media 1/2", media.getTitle().toString());
        media.findViewById(R.id.id_btn_social_share).performClick();
        assertEquals("video/*", shadowOf(media).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        media.findViewById(R.id.id_btn_meida_info).performClick();
        Host.idle();
        info = (DialogFragment) media.getSupportFragmentManager().findFragmentByTag("dialogFragmentMediaInfo");
        rows = info.getDialog().findViewById(R.id.id_media_info_name).getRootView();
        assertEquals("C32.mp4", right(rows, R.id.id_media_info_name));
        // The duration and the 480 x 640 resolution are what file() encoded.
        assertEquals("00:00:02", right(rows, R.id.id_media_info_duration));
        assertEquals("480 x 640", right(rows, R.id.id_media_info_resolution));
        info.dismiss();

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(media.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(media.getPackageManager()).addIntentFilterForActivity(player, filter);
        ViewPager pager = media.findViewById(R.id.id_media_viewpager);
        // Moving to page 2 and back checks that the title follows the pager, and returns to the
        // video at item 0.
        pager.setCurrentItem(1);
        assertEquals("Media 2/2", media.getTitle().toString());
        pager.setCurrentItem(0);
        Host.idle();
        // ViewPager's child order need not match page order, so the page on screen is the child
        // whose left edge equals the pager's scroll offset.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.id_img_single).performClick();
        Intent play = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getData().getPath().endsWith("C32.mp4"));
        single.pause().stop().destroy();
    }

    @Test
    public void imageLoaderRunsEveryTaskAndExits() throws InterruptedException {
        List<Object> done = new ArrayList<>();
        // Each task is a file name; the background step returns the file's length and the finish
        // callback collects it, so both .ddt files yield 4L.
        AsyncLoadImage loader = new AsyncLoadImage(dir.getPath(), 2, new AsyncLoadImage.DelegateExecute() {
            @Override
            public Object onBackToDo(Object task) {
                return new File(dir, (String) task).length();
            }

            @Override
            public void onExecuteFinished(Object param) {
                done.add(param);
            }
        });
        loader.add("C3P1.ddt");
        loader.add("C3P3.ddt");
        // runUntil waits up to 3000 ms for both results.
        assertTrue("both tasks reported", Host.runUntil(() -> done.size() == 2, 3000));
        assertEquals(Arrays.asList(4L, 4L), done);
        // exit() runs on its own thread with a 3-second join, so a call that never returns fails
        // the assertion instead of hanging the test.
        Thread exit = new Thread(loader::exit);
        exit.start();
        exit.join(3000);
        assertFalse("exit returns", exit.isAlive());
    }

    private static String right(View rows, int row) {
        // Each info row holds a TextView with id id_text_item_right that carries the row's value.
        return ((TextView) rows.findViewById(row).findViewById(R.id.id_text_item_right)).getText().toString();
    }

    @Test
    public void gridShowsBadgesAndSelectsSharesAndDeletes() {
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class).setup();
        MediaActivity media = controller.get();
        Host.idle();
        // The count of 3 is the two photos and the video; the .ddt files and notes.txt are not
        // counted.
        assertEquals("Media (3)", media.getTitle().toString());
        GridView grid = media.findViewById(R.id.id_photowall);
        assertEquals(3, grid.getAdapter().getCount());
        // Cell 1 is C32.mp4, so only that cell shows the video badge.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.id_photo_video).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.id_photo_video).getVisibility());
        ImageView video = grid.getChildAt(1).findViewById(R.id.id_wallphoto);
        // The video thumbnail appears later, so the centre pixel is polled for up to 5 seconds
        // until it is near ORANGE.
        assertTrue("the video's cell shows its frame", Host.runUntil(() -> {
            Bitmap cell = ((BitmapDrawable) video.getDrawable()).getBitmap();
            return CaptureTest.near(ORANGE, cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2));
        }, 5000));

        // Long-pressing position 0 enters selection mode: the menu shows and the title counts the
        // selected items.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertTrue(media.findViewById(R.id.id_media_menu).isShown());
        assertEquals("1 selected", media.getTitle().toString());
        // In selection mode, back leaves selection mode instead of finishing the activity.
        media.onBackPressed();
        assertFalse(media.isFinishing());
        assertFalse(media.findViewById(R.id.id_media_menu).isShown());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Button selectAll = media.findViewById(R.id.id_btn_select_all);
        // Select all must select all three files and switch the button to its unselect label.
        selectAll.performClick();
        assertEquals("3 selected", media.getTitle().toString());
        assertEquals(media.getString(R.string.mediaUnselectAll), selectAll.getText().toString());

        media.findViewById(R.id.id_btn_social_share).performClick();
        Intent chooser = shadowOf(media).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());

        // Deleting all the selected files removes the three media files and every .ddt, leaving
        // only notes.txt and the title Media (0).
        media.findViewById(R.id.id_btn_delete).performClick();
        confirmDelete(media);
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(dir.list((d, name) -> !name.endsWith(".ddt"))));
        assertEquals(0, dir.list((d, name) -> name.endsWith(".ddt")).length);
        assertEquals("Media (0)", media.getTitle().toString());
        controller.pause().stop().destroy();
    }
}
