// STAND-IN for the host's media framework: a Robolectric shadow of MediaMetadataRetriever,
// registered in robolectric.properties, that reads the MP4 given to setDataSource with jcodec,
// where Robolectric's own shadow knows only what a test adds. It gives the video's width, height
// and duration (ms) for extractMetadata, and its frames as Bitmaps: OPTION_CLOSEST decodes the
// frame at the time, the sync options the key frame at or before it; a scaled frame keeps the
// aspect ratio within the size asked. Only what MediaSingleActivity and ThumbnailUtils call.
package cn.com.milania.magnitycx.camera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {
    private String path_, width_, height_, duration_;

    /** Reads the video's size and duration once; a file jcodec cannot read has none. */
    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        path_ = path;
        width_ = height_ = duration_ = null;
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(path))) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta();
            org.jcodec.common.model.Size size = meta.getVideoCodecMeta().getSize();
            width_ = String.valueOf(size.getWidth());
            height_ = String.valueOf(size.getHeight());
            duration_ = String.valueOf(Math.round(meta.getTotalDuration() * 1000));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return width_;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return height_;
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return duration_;
            default: return super.extractMetadata(key);
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, option);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = frame(timeUs, option);
        if (frame == null) return null;
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }

    private Bitmap frame(long timeUs, int option) {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(path_))) {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            double second = Math.max(0, timeUs) / 1e6;
            if (option == MediaMetadataRetriever.OPTION_CLOSEST) grab.seekToSecondPrecise(second);
            else grab.seekToSecondSloppy(second);
            Picture yuv = grab.getNativeFrame();
            if (yuv == null) return null;
            Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            // jcodec keeps 8-bit samples as signed bytes less 128.
            byte[] data = rgb.getPlaneData(0);
            int w = yuv.getCroppedWidth(), h = yuv.getCroppedHeight();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = 3 * (y * rgb.getWidth() + x);
                    argb[y * w + x] = 0xFF000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
                }
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException | JCodecException | RuntimeException e) {
            return null;
        }
    }
}
