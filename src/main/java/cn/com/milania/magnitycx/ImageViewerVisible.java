/*
 * Shows the visible-light camera preview in a small floating surface that the user can drag. When
 * the surface is created it sizes itself from the saved window-size setting and the portrait
 * screen width, and passes its holder to VisibleCamera. It then puts back the saved margins,
 * clamped to the display and the parent, and paints the surface black. Touch drags move it within
 * the parent layout. When the surface is destroyed it writes its position back to
 * MagApplication.magParameter and to SharedPreferencesManager, then releases the camera.
 */
package cn.com.milania.magnitycx;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.VisibleCamera;
import cn.com.milania.magnitycx.sdk.MagParameter;

public class ImageViewerVisible extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder_=null;
    /**
     * mouseDownX_/mouseDownY_ hold the raw finger position at ACTION_DOWN. leftMargin_/topMargin_
     * hold the saved margins in surfaceCreated and the margins at drag start in onTouchEvent.
     */
    private int mouseDownX_, mouseDownY_, leftMargin_, topMargin_;
    public ImageViewerVisible(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder_=getHolder();
        holder_.addCallback(this);
        holder_.setFormat(PixelFormat.TRANSPARENT);
        holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    public void surfaceCreated(SurfaceHolder holder){
        leftMargin_=MagApplication.magParameter.visWndLeftMargin;
        topMargin_=MagApplication.magParameter.visWndTopMargin;
        int widthOfVisView,heightOfVisView;
        switch(MagApplication.magParameter.visWndSize) {
            // The width is rounded down to a multiple of 12. For example, a portrait width of 1080
            // with VISWND_SMALL gives 1080/4 = 270, then 270/12 = 22, then 22*12 = 264. Unknown
            // size values fall back to the small width.
            case MagParameter.VISWND_SMALL: widthOfVisView=((MagApplication.magParameter.portraitScreenWidth/4)/12)*12; break;
            case MagParameter.VISWND_MEDIUM: widthOfVisView=((MagApplication.magParameter.portraitScreenWidth/3)/12)*12; break;
            case MagParameter.VISWND_LARGE: widthOfVisView=((MagApplication.magParameter.portraitScreenWidth/2)/12)*12; break;
            default: widthOfVisView=((MagApplication.magParameter.portraitScreenWidth/4)/12)*12; break;
        }
        // In landscape the computed width becomes the height, and the width is 4/3 of it: 264
        // gives a 352x264 view. Because the value is a multiple of 12, *4/3 divides exactly. Both
        // branches pass the shorter side to initCamera.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            heightOfVisView=widthOfVisView;
            widthOfVisView=heightOfVisView*4/3;
            VisibleCamera.initCamera(MagApplication.magParameter.visCameraId,holder_,heightOfVisView);
        } else {
            // In portrait the view is 3:4, so a width of 264 gives a height of 352.
            heightOfVisView=widthOfVisView*4/3;
            VisibleCamera.initCamera(MagApplication.magParameter.visCameraId,holder_,widthOfVisView);
        }
        Point outSize=new Point();
        MagApplication.windowManager.getDefaultDisplay().getSize(outSize);
        RelativeLayout parentLayout=(RelativeLayout)getParent();
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)getLayoutParams();
        lp.width=widthOfVisView;
        lp.height=heightOfVisView;
        // The horizontal check uses the display width, but the vertical one uses the parent
        // height. A negative or too-large left margin snaps to the right edge rather than to 0.
        if(leftMargin_<0||leftMargin_>(outSize.x-lp.width)) leftMargin_=outSize.x-lp.width;
        if(topMargin_<0) topMargin_=0;
        else if(topMargin_>(parentLayout.getHeight()-lp.height)) topMargin_=parentLayout.getHeight()-lp.height;
        lp.leftMargin=leftMargin_;
        lp.topMargin=topMargin_;
        setLayoutParams(lp);
        // lockCanvas can return null, in which case the black fill is skipped.
        Canvas canvas=holder_.lockCanvas();
        if(canvas!=null) {
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.black));
            canvas.drawRect(0, 0, lp.width, lp.height, paint);
            holder_.unlockCanvasAndPost(canvas);
        }
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
    /**
     * The current margins are saved in memory and committed to preferences before the camera is
     * released, so the next surfaceCreated restores the same position.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)getLayoutParams();
        MagApplication.magParameter.visWndLeftMargin=lp.leftMargin;
        MagApplication.magParameter.visWndTopMargin=lp.topMargin;
        SharedPreferencesManager.putInt(MagParameter.KEY_VISWNDLEFTMARGIN,lp.leftMargin);
        SharedPreferencesManager.putInt(MagParameter.KEY_VISWNDTOPMARGIN,lp.topMargin);
        SharedPreferencesManager.commit();
        VisibleCamera.deinitCamera();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger, which
                // would make view-relative coordinates drift.
                mouseDownX_=(int)event.getRawX();
                mouseDownY_=(int)event.getRawY();
                RelativeLayout.LayoutParams lpDown=(RelativeLayout.LayoutParams)getLayoutParams();
                leftMargin_=lpDown.leftMargin;
                topMargin_=lpDown.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams lpMove=(RelativeLayout.LayoutParams)getLayoutParams();
                // The new margin is the start margin plus the finger's movement. For example, a
                // start margin of 100 with the finger going from 500 to 560 gives 160.
                lpMove.leftMargin=leftMargin_+(int)event.getRawX()-mouseDownX_;
                lpMove.topMargin=topMargin_+(int)event.getRawY()-mouseDownY_;
                RelativeLayout parentLayout=(RelativeLayout)getParent();
                // Clamps to the parent bounds on both axes so the view never leaves the layout.
                if(lpMove.leftMargin<0) lpMove.leftMargin=0;
                else if(lpMove.leftMargin>(parentLayout.getWidth()-lpMove.width)) lpMove.leftMargin=parentLayout.getWidth()-lpMove.width;
                if(lpMove.topMargin<0) lpMove.topMargin=0;
                else if(lpMove.topMargin>(parentLayout.getHeight()-lpMove.height)) lpMove.topMargin=parentLayout.getHeight()-lpMove.height;
                setLayoutParams(lpMove);
                break;
        }
        // Consuming every event keeps ACTION_MOVE events coming after ACTION_DOWN.
        return true;
    }
}
