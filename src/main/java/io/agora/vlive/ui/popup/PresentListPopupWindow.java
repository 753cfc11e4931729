/*
 * Builds a fixed-size popup around the shared RecyclerView, spaced by ClickListDecoration. On the
 * first show it fills the list with a SingleImageItemListAdapter in a three-column vertical grid.
 * Later shows reuse the same adapter and handler and redisplay the window below the anchor.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

/**
 * Popup showing the gifts in a three-column grid. A click reports the gift's id as position.
 */
public final class PresentListPopupWindow extends BasePopupWindow {

    private RecyclerView mListView;

    public PresentListPopupWindow(Context context) {
        mCtx = context;
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.my_popup_window, null);
        // Unlike the music list, the height is a fixed dimension, so a long gift list scrolls
        // inside the window.
        newPopupWindow(view, mCtx.getResources().getDimensionPixelOffset(R.dimen.my_popup_window_width),
                mCtx.getResources().getDimensionPixelOffset(R.dimen.my_popup_window_height));
        mListView = (RecyclerView) view.findViewById(R.id.popup_window_container);
        // Added once here rather than in show, since each addItemDecoration call would add another
        // inset.
        mListView.addItemDecoration(new ClickListDecoration(mCtx));
    }

    /**
     * The adapter is created only on the first call, so a later presentList is ignored.
     */
    public void show(View parent, ArrayList<GenericListItem> presentList) {
        synchronized (mUiLock) {
            // Only the first show's presentList is used; the adapter then lives as long as the
            // window.
            if (mAdapter == null) {
                mAdapter = new SingleImageItemListAdapter(mCtx, presentList);
                mAdapter.setHasStableIds(true);
                mListView.setAdapter(mAdapter);
                // Items fill each row left to right, so the fourth gift starts the second row.
                mListView.setLayoutManager(new GridLayoutManager(mCtx, 3, GridLayoutManager.VERTICAL, false));
            }
            mPopupWindow.getContentView().setBackgroundResource(R.drawable.rounded_corner_bg);
            mPopupWindow.showAsDropDown(parent, 0, 16);
        }
    }

    @Override
    protected void closeWindow() {
        mPopupWindow.dismiss();
    }
}
