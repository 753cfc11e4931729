/*
 * Holds the state that subclasses use when they build and bind rows.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

/**
 * Base of the popup list adapters: holds the inflater, the click handler and the hook that lets a
 * click close the hosting window. Both are set by BasePopupWindow.addItemClickHandler.
 */
public abstract class ClickableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hook through which a click can close the hosting popup. BasePopupWindow implements it by
     * calling its own closeWindow.
     */
    interface HookingWindowHandler {
        void checkIfCloseWindow();
    }

    protected final LayoutInflater mInflater;

    protected ItemClickHandler mHandler;

    protected HookingWindowHandler mHookingWindowHandler;

    public ClickableListAdapter(Context context) {
        // Kept for subclasses to inflate their rows with.
        mInflater = LayoutInflater.from(context);
    }
}
