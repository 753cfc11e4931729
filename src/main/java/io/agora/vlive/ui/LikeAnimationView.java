/*
 * Draws floating "like" bitmaps by hand in onDraw. Each startAnimation adds an item stamped with
 * the animation clock and a random phase. Every frame computes where each item is from the time
 * elapsed and removes it after DURATION. While any item is alive, the view asks for another frame.
 */
package io.agora.vlive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Floats "like" bitmaps from the bottom centre toward the end point, swaying a little and fading
 * out on the way. The bitmaps come from the Provider, asked with the index given to
 * startAnimation(int).
 */
public class LikeAnimationView extends View {

    public interface Provider {
        /**
         * Gets the int index as a boxed Integer. Returning null skips drawing the item for that
         * frame.
         */
        Bitmap getBitmap(Object index);
    }

    /**
     * Lifetime of one like in milliseconds. The item reaches the end point and fades to clear as
     * this runs out.
     */
    private static final long DURATION = 2500;

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Random mRandom = new Random();

    private Provider mProvider;
    /**
     * When null, items rise straight up to the top centre.
     */
    private PointF mEndPoint;

    public LikeAnimationView(Context context) {
        super(context);
    }

    public LikeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikeAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEndPoint(PointF endPoint) {
        mEndPoint = endPoint;
    }

    public void setLikeAnimationViewProvider(Provider provider) {
        mProvider = provider;
    }

    public void startAnimation(int index) {
        // The phase is uniform over 0 to 2π, so likes started together sway out of step. This
        // overloads View.startAnimation(Animation) and does not use it.
        mItems.add(new Item(index, AnimationUtils.currentAnimationTimeMillis(), mRandom.nextFloat() * 2 * (float) Math.PI));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        float startX = getWidth() / 2f;
        // Items start from the bottom centre of the view.
        float startY = getHeight();
        float endX = mEndPoint == null ? startX : mEndPoint.x;
        float endY = mEndPoint == null ? 0 : mEndPoint.y;

        Iterator<Item> it = mItems.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            // t is the fraction of the lifetime passed. Example: 1250 ms after start gives 0.5.
            float t = (now - item.mStart) / (float) DURATION;
            if (t >= 1) {
                // Expired items are removed through the iterator, which is allowed while looping
                // over it.
                it.remove();
                continue;
            }

            Bitmap bitmap = mProvider == null ? null : mProvider.getBitmap(item.mIndex);
            if (bitmap == null) {
                // Kept in the list until it expires even if no bitmap is drawn, so it still keeps
                // the redraw going.
                continue;
            }

            // One full sine wave over the lifetime, swinging up to half the bitmap width to either
            // side of the straight path.
            float sway = (float) Math.sin(t * 2 * Math.PI + item.mPhase) * bitmap.getWidth() / 2;
            float x = startX + (endX - startX) * t + sway;
            // Starts half a bitmap above the bottom edge so the first frame is fully visible, then
            // moves linearly toward endY.
            float y = startY - bitmap.getHeight() / 2f + (endY - startY) * t;
            // Fades linearly. At t = 0.5 alpha is 127, and near the end it is close to 0.
            mPaint.setAlpha((int) (255 * (1 - t)));
            // x and y are the bitmap's centre, so half its size is taken off to get the top-left
            // corner.
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, mPaint);
        }

        if (!mItems.isEmpty()) {
            // Asks for the next frame only while items remain, so the view stops redrawing once
            // the last like ends.
            postInvalidateOnAnimation();
        }
    }

    private static class Item {
        final int mIndex;
        final long mStart;
        final float mPhase;

        Item(int index, long start, float phase) {
            mIndex = index;
            mStart = start;
            mPhase = phase;
        }
    }
}
