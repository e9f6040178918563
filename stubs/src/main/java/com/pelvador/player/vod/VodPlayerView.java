package com.pelvador.player.vod;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the player module's view: the picture, a watermark and the subtitle text.
 */
public class VodPlayerView extends FrameLayout {
    private final SurfaceView mSurfaceView;
    private final ImageView mWaterMark;
    private final TextView mSubtitleView;

    public VodPlayerView(Context context) {
        this(context, null);
    }

    public VodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWaterMark = new ImageView(context);
        addView(mWaterMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSubtitleView = new TextView(context);
        addView(mSubtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public TextView getSubtitleView() {
        return mSubtitleView;
    }

    public Drawable getWaterMark() {
        return mWaterMark.getDrawable();
    }

    public void setWaterMark(Drawable drawable) {
        mWaterMark.setImageDrawable(drawable);
    }

    public void setWaterMarkAlpha(float alpha) {
        mWaterMark.setAlpha(alpha);
    }

    public void setWaterMarkGravity(int gravity) {
        LayoutParams params = (LayoutParams) mWaterMark.getLayoutParams();
        params.gravity = gravity;
        mWaterMark.setLayoutParams(params);
    }
}
