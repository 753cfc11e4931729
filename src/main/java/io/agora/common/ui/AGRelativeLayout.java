/*
 * A RelativeLayout that offers every touch and key event to ViewUtil's checks before its normal
 * dispatch.
 */
package io.agora.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class AGRelativeLayout extends RelativeLayout {
    public AGRelativeLayout(Context context) {
        super(context);
    }

    public AGRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Because || short-circuits, the children get the event only when checkDoubleTouchEvent
        // returns false, and a true result reports it as handled.
        return ViewUtil.checkDoubleTouchEvent(ev, this) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ViewUtil.checkDoubleKeyEvent(event, this) || super.dispatchKeyEvent(event);
    }
}
