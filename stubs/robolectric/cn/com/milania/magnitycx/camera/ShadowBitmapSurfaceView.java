// STAND-IN for the host's display: a Robolectric shadow of SurfaceView, registered in
// robolectric.properties, whose holder draws into a bitmap of the view's size, as a phone's
// surface would, where Robolectric's own holder hands out no canvas; each post keeps a copy.
package cn.com.milania.magnitycx.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public class BitmapSurfaceHolder extends FakeSurfaceHolder {
        private Bitmap surface, posted;

        /** What was last posted to the screen. */
        public synchronized Bitmap getSurfaceBitmap() {
            return posted;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = surface.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
            if (surface == null || surface.getWidth() != w || surface.getHeight() != h) {
                surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
