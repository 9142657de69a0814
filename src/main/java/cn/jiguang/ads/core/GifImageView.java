/*
 * Image view that plays an animated GIF through android.graphics.Movie, and falls back to a plain
 * bitmap when the file does not decode as a movie. loadGif decodes the file and resets the
 * playback clock. Each onDraw then derives the frame time from uptime, draws that frame scaled to
 * fit, and schedules another frame while the view is visible, so repeated invalidation drives the
 * animation. getCurrentTime enforces the repeat limit and reports progress and finish to the
 * GifListener.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * 显示Gif
 */

public class GifImageView extends ImageView {

    public Movie movie;
    public long pausedTime;
    public long startTime;
    public float widthScale = 1.0f;
    public float heightScale = 1.0f;
    public float scale = 1.0f;
    public int duration;
    public boolean visible = true;
    // 反向播放标记
    public volatile boolean reverse = false;
    // 停止播放标记
    public volatile boolean stopped;
    // 播放标记
    public volatile boolean playing;
    /**
     * -1 means loop forever; any other value stops playback once that many full cycles have
     * elapsed.
     */
    public int repeatCount = -1;
    public boolean holdLastFrame = false;
    public float progress;
    public GifListener listener;

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    public final void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Renders this view in a software layer, which Movie drawing needs.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void loadGif(String path, GifListener listener) {
        this.movie = Movie.decodeFile(path);
        this.listener = listener;
        // reset runs before the null check, so the bitmap fallback also restarts the clock and the
        // play flags.
        reset();
        if (movie == null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
            return;
        }
        // A reported duration of 0 becomes 1000 ms, so such a GIF plays as a one-second cycle.
        duration = movie.duration() == 0 ? 1000 : movie.duration();
        requestLayout();
        if (listener != null) {
            listener.onStart();
        }
    }

    public final void reset() {
        reverse = false;
        startTime = SystemClock.uptimeMillis();
        stopped = false;
        playing = true;
        pausedTime = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (movie == null) {
            return;
        }

        // When stopped or not playing, the frame last set on the movie is redrawn and no new
        // invalidation is scheduled, which ends the frame loop.
        if (stopped || !playing) {
            drawMovie(canvas);
        } else {
            if (reverse) {
                // Reverse maps time t to duration - t; for example, with duration 1000 and t 250
                // the movie shows the frame at 750.
                movie.setTime(duration - getCurrentTime());
            } else {
                movie.setTime(getCurrentTime());
            }
            drawMovie(canvas);
            invalidateIfVisible();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (movie != null) {
            int gifWidth = movie.width();
            int gifHeight = movie.height();

            if (widthMode == MeasureSpec.EXACTLY) {
                // The scale is GIF size over exact view size; for example, a 400 px GIF in an
                // exact 200 px width gives 2.0, and drawMovie then draws at half size.
                widthScale = (float) gifWidth / widthSize;
            }

            if (heightMode == MeasureSpec.EXACTLY) {
                heightScale = (float) gifHeight / heightSize;
            }

            // The larger ratio shrinks the GIF enough to fit both exact dimensions; a dimension
            // that is not exact keeps its previous ratio (1.0 at first) and is measured at the
            // GIF's own size.
            scale = Math.max(widthScale, heightScale);
            widthSize = widthMode == MeasureSpec.EXACTLY ? widthSize : gifWidth;
            heightSize = heightMode == MeasureSpec.EXACTLY ? heightSize : gifHeight;
            setMeasuredDimension(widthSize, heightSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Each visibility callback overwrites visible with the latest state; becoming visible
        // again posts a redraw, which resumes the frame loop while playback is on.
        this.visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    public final int getCurrentTime() {
        if (duration == 0) {
            return 0;
        }

        // Subtracting pausedTime and then startTime from uptime gives the play time in ms;
        // dividing that by duration counts the finished cycles.
        long elapsed = SystemClock.uptimeMillis() - pausedTime;
        long time = (elapsed - startTime) / duration;
        // With repeatCount 2 and duration 1000, 2000 ms of play gives time 2, so playing turns
        // off, onFinish fires, and the last frame (holdLastFrame) or the first frame is returned.
        if (repeatCount != -1 && time >= repeatCount) {
            playing = false;
            if (listener != null) {
                listener.onFinish();
            }
            return holdLastFrame ? duration : 0;
        }
        // Position inside the current cycle; for example, 2350 ms with duration 1000 gives 350 and
        // progress 0.35.
        time = (elapsed - startTime) % duration;
        progress  = (float)time / duration;
        if (listener != null && playing) {
            BigDecimal bigDecimal = new BigDecimal(progress);
            double value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // The modulo keeps raw progress below 1, so a rounded 0.99 is snapped to 1 to let
            // listeners see completion.
            if (value == 0.99D) {
                value = 1D;
            }
            listener.onProgress((float) value);
        }
        return (int) time;
    }

    public final void drawMovie(Canvas canvas) {
        canvas.save();
        // Dividing by scale draws the GIF at 1/scale of its size from the top-left corner.
        canvas.scale(1 / scale, 1 / scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    public interface GifListener {
        public void onStart();
        public void onProgress(float progress);
        public void onFinish();
    }

    public final void invalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }



}
