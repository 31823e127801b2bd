/*
 * Checks the app's upgrade flow against a local HTTP server on a fixed loopback port that serves a
 * version list and an APK. Each case calls serve before launch so the check made at startup finds
 * the server. A newer listed version shows an upgrade dialog, and accepting it downloads the APK
 * and starts an installer intent through a content URI. An older version or a non-JSON reply shows
 * no dialog, and a download cut short ends in an error dialog. stopServer runs after each test and
 * frees the port for the next one.
 */
package cn.com.milania.magnitycx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.com.milania.magnitycx.camera.Host;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade job against the stand-in server's files, served on the loopback port of R.string.remote_url. */
public class UpgradeTest extends AppTest {
    private HttpServer server;
    /**
     * The APK handler reads this at request time, so setting it before serve takes effect.
     */
    private boolean chunked;

    /**
     * Serves versionList at /version.json and the stand-in APK, cut short when truncate is set and
     * chunked with no length when chunked is set.
     */
    private void serve(byte[] versionList, boolean truncate) throws IOException {
        byte[] apk = Files.readAllBytes(Paths.get("stubs/upgrade-server/MAG-Cx.1.0.1.apk"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/version.json", exchange -> {
            exchange.sendResponseHeaders(200, versionList.length);
            exchange.getResponseBody().write(versionList);
            exchange.close();
        });
        server.createContext("/MAG-Cx.1.0.1.apk", exchange -> {
            // A length of 0 makes HttpServer send chunked with no Content-Length; otherwise the
            // full length is declared.
            exchange.sendResponseHeaders(200, chunked ? 0 : apk.length);
            OutputStream body = exchange.getResponseBody();
            // With truncate, half the declared bytes are written before closing, so the client
            // sees the body end early.
            body.write(apk, 0, truncate ? apk.length / 2 : apk.length);
            body.flush();
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, so a later serve can bind the same port again.
        if (server != null) server.stop(0);
    }

    private static byte[] standInList() throws IOException {
        return Files.readAllBytes(Paths.get("stubs/upgrade-server/version.json"));
    }

    private AlertDialog upgradeDialog() {
        // The check runs off the main thread, so the looper keeps running for up to 10 s; on
        // timeout the result is null.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionDownloadsAndGoesToTheInstaller() throws IOException {
        downloadsAndGoesToTheInstaller();
    }

    @Test
    public void aDownloadWithNoLengthIsCompleteAtItsEnd() throws IOException {
        chunked = true;
        downloadsAndGoesToTheInstaller();
    }

    private void downloadsAndGoesToTheInstaller() throws IOException {
        serve(standInList(), false);
        launch();
        AlertDialog dialog = upgradeDialog();
        assertEquals(activity.getString(R.string.upgrade) + "(V1.0.1)", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below takes the same one.
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()), 10000));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.com.milania.magnitycx.fileprovider/cx/others/MAG-Cx.1.0.1.apk",
                install.getData().toString());
    }

    @Test
    public void olderVersionOrABadReplyShowsNothingAndATruncatedDownloadShowsTheError() throws IOException {
        // Lowers the listed verCode from 11 to 9, so no upgrade dialog may appear.
        serve(new String(standInList(), StandardCharsets.UTF_8).replace("\"verCode\": 11", "\"verCode\": 9")
                .getBytes(StandardCharsets.UTF_8), false);
        launch();
        Host.runFor(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Each phase tears down the activity and the server so the next launch checks afresh on a
        // free port.
        tearDown();
        stopServer();

        serve("<html>not found</html>".getBytes(StandardCharsets.UTF_8), false);
        launch();
        Host.runFor(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tearDown();
        stopServer();

        serve(standInList(), true);
        launch();
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s for the newest dialog to be an AlertDialog titled with upgradeError.
        assertTrue(Host.runUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && activity.getString(R.string.upgradeError)
                    .equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()));
        }, 10000));
    }
}
