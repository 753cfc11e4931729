/*
 * Draws the image clipped to a circle set in by the border width, then strokes a ring in the band
 * that is left. The ring stays invisible until setOutsideBorderColor gives it a colour.
 */
package io.agora.vlive.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle, with a border ring around it.
 */
public class RoundedImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBorderWidth;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The border is 2 dp converted to pixels, for example 6 px at density 3.
        mBorderWidth = 2 * context.getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // Transparent by default, so only the clipped image shows until a colour is set.
        mBorderPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * @param colorResId a colour resource id, e.g. R.color.agora_blue
     */
    public void setOutsideBorderColor(int colorResId) {
        mBorderPaint.setColor(ContextCompat.getColor(getContext(), colorResId));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Uses the shorter side, so a non-square view gets a centred circle; a 100 by 80 view
        // gives radius 40.
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        mClipPath.reset();
        // The image circle stops mBorderWidth inside the edge; with radius 40 and border 6, the
        // image radius is 34.
        mClipPath.addCircle(cx, cy, radius - mBorderWidth, Path.Direction.CW);
        // Saving and restoring limits the clip to the image, so the ring drawn afterwards is not
        // clipped away.
        int saved = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);

        // A stroke is centred on its path, so radius minus half the width fills the band exactly:
        // radius 37 with width 6 covers 34 to 40.
        canvas.drawCircle(cx, cy, radius - mBorderWidth / 2, mBorderPaint);
    }
}
