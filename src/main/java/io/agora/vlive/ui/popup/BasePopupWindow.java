/*
 * Subclasses set mCtx, call newPopupWindow with their inflated view, create mAdapter in show, and
 * implement closeWindow. addItemClickHandler then lets a click in the adapter reach the subclass's
 * closeWindow.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of the popups: holds the PopupWindow, the list adapter and the UI lock. A touch outside
 * the window dismisses it.
 */
public abstract class BasePopupWindow {

    protected Context mCtx;

    protected PopupWindow mPopupWindow;

    protected ClickableListAdapter mAdapter;

    /**
     * Guards the adapter and window setup that a subclass's show and addItemClickHandler both
     * touch.
     */
    protected final Object mUiLock = new Object();

    protected void newPopupWindow(View view, int width, int height) {
        // The final true makes the window focusable, so it takes input while it is shown.
        mPopupWindow = new PopupWindow(view, width, height, true);
        // A background drawable is set so that a touch outside the window dismisses it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    protected abstract void closeWindow();

    /**
     * Hands the handler and a close-window hook to the adapter; called after show().
     */
    public void addItemClickHandler(ItemClickHandler handler) {
        // mAdapter is created by a subclass's show, so calling this before show throws a
        // NullPointerException.
        synchronized (mUiLock) {
            mAdapter.mHandler = handler;
            mAdapter.mHookingWindowHandler = new ClickableListAdapter.HookingWindowHandler() {
                @Override
                public void checkIfCloseWindow() {
                    closeWindow();
                }
            };
            // Rows bound before the handler was set get their click listeners on rebinding.
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
