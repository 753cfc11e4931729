/*
 * Static checks used by the custom layouts to drop a second finger touch and held-key repeats
 * before these reach child views.
 */
package io.agora.common.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Checks for AGLinearLayout and AGRelativeLayout. A true result means the layout swallows the
 * event, so its children never see it.
 */
public class ViewUtil {
    /**
     * True for a second finger coming down while another is already on the layout, so two
     * controls cannot be pressed at once. Single-finger taps, double taps included, pass.
     */
    public static boolean checkDoubleTouchEvent(MotionEvent event, View view) {
        // getActionMasked removes the pointer index bits, so this matches any extra finger,
        // whichever pointer it is.
        return event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
    }

    /**
     * True for the repeated key-downs of a held key, so only the first press acts.
     */
    public static boolean checkDoubleKeyEvent(KeyEvent event, View view) {
        // The first key-down has repeat count 0. Auto-repeats of a held key have counts of 1 and
        // up, and key-ups never match.
        return event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0;
    }
}
