/*
 * Blocking HTTP GET helpers that CheckVersionTask calls on its worker threads: one returns a
 * response body as text, the other streams an APK to disk while posting progress messages to a
 * Handler. Both follow a single 302 redirect and treat every other non-200 code as failure.
 * isCancelled is a static flag shared across threads; CheckVersionTask sets it to stop a transfer
 * and must clear it before starting a new download.
 */
package cn.com.milania.magnitycx.upgrade;

import android.os.Handler;
import android.os.Message;

import cn.com.milania.magnitycx.MagApplication;
import cn.com.milania.magnitycx.log.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    /**
     * volatile so a write from the UI thread is seen by the download loop without further locking.
     */
    public static volatile boolean isCancelled = false;

    /**
     * Returns the body with lines rejoined by the platform separator, or an empty string on a
     * non-200 response; network errors propagate to the caller. An empty string then fails JSON
     * parsing in CheckVersionTask and ends as CHECK_ERROR.
     */
    public static String getRemoteVersionInfo(String url, int connectTimeout, int readTimeout) throws Exception {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String result = null;
        try {
            URL urlObject = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connextion", "Keep-Alive");
            int responseCode = conn.getResponseCode();
            // Only one redirect hop is followed; if the Location target answers with another
            // redirect, that code falls through to the error branch.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = conn.getHeaderField("Location");
                URL redirectUrl = new URL(newUrl);
                conn = (HttpURLConnection) redirectUrl.openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Language", "zh-CN");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Connextion", "Keep-Alive");
                responseCode = conn.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buf = new StringBuffer("");
                String line = "";
                String lineSeparator = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    buf.append(line + lineSeparator);
                }
                // Every line received a trailing separator; removing one character drops the final
                // one when the separator is a single character such as \n.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                result = buf.toString();
            } else {
                Logging.error("Get error respond(" + responseCode + ")");
                result = "";
            }
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (inputStream != null)
                    inputStream.close();

            } catch (IOException ex) {
                Logging.error("Fail to get remote info because of io error.");
            }
        }
        return result;
    }

    /**
     * Saves the body to MAG-Cx.<versionName>.apk in the app's other directory, replacing any
     * existing file, and returns it, or null for an invalid name, a non-200 response or an
     * incomplete or cancelled transfer. Posts UPGRADE_BEGIN with the Content-Length in arg1, then
     * UPGRADE_RECEIVED_SIZE with the running byte total after each chunk of up to 1024 bytes.
     */
    public static File getRemoteApk(String url, String versionName, int connTimeOutTime, int readTimeOutTime, Handler progressHandler)
            throws Exception {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        HttpURLConnection httpConnection = null;
        File apkFile = null;
        try {
            String apkName = "MAG-Cx." + versionName + ".apk";
            if (!isPlainFileName(apkName)) {
                Logging.error("Invalid version name(" + versionName + ")");
                return null;
            }
            URL urlObject = new URL(url);
            httpConnection = (HttpURLConnection) urlObject.openConnection();
            httpConnection.setConnectTimeout(connTimeOutTime);
            httpConnection.setReadTimeout(readTimeOutTime);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Accept-Language", "zh-CN");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            httpConnection.setRequestProperty("Connextion", "Keep-Alive");
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = httpConnection.getHeaderField("Location");
                URL redirectUrl = new URL(newUrl);
                httpConnection = (HttpURLConnection) redirectUrl.openConnection();
                httpConnection.setConnectTimeout(connTimeOutTime);
                httpConnection.setReadTimeout(readTimeOutTime);
                // Asking for the identity encoding requests no content compression, so
                // Content-Length counts the same bytes the read loop receives.
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("Accept-Language", "zh-CN");
                httpConnection.setRequestProperty("Charset", "UTF-8");
                httpConnection.setRequestProperty("Connextion", "Keep-Alive");
                responseCode = httpConnection.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // getContentLength is -1 when the server sends no length; e.g. with a length of
                // 1,000,000 and 600,000 bytes received the result is null, while with -1 the same
                // 600,000 bytes are kept unless cancelled.
                int fileSize = httpConnection.getContentLength();
                Message m = progressHandler.obtainMessage(CheckVersionTask.UPGRADE_BEGIN, fileSize, 0);
                progressHandler.sendMessage(m);
                inputStream = httpConnection.getInputStream();
                bis = new BufferedInputStream(inputStream);
                int receivedSize = 0;
                byte[] buf = new byte[1024];
                apkFile = new File(MagApplication.magParameter.otherDir, apkName);
                if (apkFile.exists())
                    apkFile.delete();
                fos = new FileOutputStream(apkFile);
                int readSize = 0;
                // The cancel flag is checked before each read, so a cancel takes effect after at
                // most one more chunk, although a blocked read still waits for the read timeout.
                while (!isCancelled && ((readSize = bis.read(buf)) != -1)) {
                    fos.write(buf, 0, readSize);
                    receivedSize += readSize;
                    m = progressHandler.obtainMessage(CheckVersionTask.UPGRADE_RECEIVED_SIZE, receivedSize, 0);
                    progressHandler.sendMessage(m);
                }
                fos.close();
                bis.close();
                inputStream.close();
                // A cancelled or truncated download is not usable. A length of -1 is unknown
                // (chunked or compressed), so only a cancel makes that download unusable.
                if (receivedSize != fileSize && (fileSize != -1 || isCancelled))
                    apkFile = null;
            } else {
                Logging.error("Get error respond(" + responseCode + ")");
                apkFile = null;
            }
        } finally {
            // Closing again after the success path is harmless for these streams; close failures
            // are only logged and never replace the result or a pending exception.
            try {
                if (fos != null)
                    fos.close();
                if (bis != null)
                    bis.close();
                if (inputStream != null)
                    inputStream.close();

            } catch (IOException ex) {
                Logging.error("Fail to get remote file because of io error.");
            }
        }
        return apkFile;
    }

    /**
     * True only when the name has no '/', no platform separator and no NUL character.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }
}
