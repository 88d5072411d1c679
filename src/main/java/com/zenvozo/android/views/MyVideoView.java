package com.zenvozo.android.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the room it is offered until its video is known, then shrinks to the
 * video's aspect ratio within that room.
 * <p>
 * A plain VideoView with wrap_content measures 0x0 until its video is prepared, but its surface
 * (and so the preparing) only comes once it has a size; then nothing, not even the first frame
 * after {@code seekTo(1)}, is ever shown. This one always has a size.
 */
public class MyVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public MyVideoView(Context context) {
        super(context);
        init();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The base listener is set only here, and the public setter is overridden, so a caller's
        // listener cannot replace this one and is called from inside it.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The size is recorded before the caller's listener runs, so the relayout has
                // already been requested by then.
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                // The video size can change during playback. This replaces any size listener the
                // player had.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                        setVideoSize(width, height);
                    }
                });
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * The listener is called once the video is prepared, after this view has learnt its size.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    private void setVideoSize(int width, int height) {
        // A relayout is only requested when the size really changed.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the video size is known, this keeps the default: all the room for AT_MOST and
        // EXACTLY, the minimum for UNSPECIFIED.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            boolean widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
            boolean heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
            boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
            boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
            // With no limit either way, the view takes the video's own pixel size.
            if (widthFree && heightFree) {
                width = videoWidth;
                height = videoHeight;
            } else if (heightFree || (!widthFree && (long) videoWidth * height > (long) width * videoHeight)) {
                // Width is the limit: the height follows the video's ratio.
                if (!heightFixed) {
                    // A fixed height is kept as given, even off the ratio. Room of 1080x1920 with
                    // a 1920x1080 video gives 1080x607. The long casts keep the products from
                    // overflowing int.
                    height = (int) ((long) width * videoHeight / videoWidth);
                }
            } else if (!widthFixed) {
                // Height is the limit: the width follows the video's ratio.
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
