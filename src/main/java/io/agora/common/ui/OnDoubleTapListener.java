/*
 * Passes each touch to a GestureDetector and turns the recognized taps into calls to onSingleTapUp
 * and onDoubleTap, which are empty here for a subclass to override. onTouch stores the touched
 * view in mView before feeding the detector, so the hooks get the view of the current gesture.
 */
package io.agora.common.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnDoubleTapListener implements View.OnTouchListener {
    private GestureDetector mGestureDetector;
    private View mView;

    public OnDoubleTapListener(Context context) {
        super();

        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSingleTapUp(View view) {
    }

    public void onDoubleTap(View view, MotionEvent e) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mView = v;

        return mGestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch report it as handled, so the view
            // keeps delivering the rest of the gesture and taps can be recognized.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            OnDoubleTapListener.this.onSingleTapUp(mView);

            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            OnDoubleTapListener.this.onDoubleTap(mView, e);

            return super.onDoubleTap(e);
        }
    }
}
