/*
 * Shows a vertical list of text actions in a fixed-size popup anchored below a view. The
 * constructor inflates the popup layout and finds its list. show() attaches a SimpleActionAdapter
 * on first use and displays the window, and closeWindow() dismisses it. Unlike the share popup, no
 * item decoration is added.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

public final class SimpleActionPopupWindow extends BasePopupWindow {

    private RecyclerView mListView;

    public SimpleActionPopupWindow(Context context) {
        mCtx = context;
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.my_popup_window, null);
        newPopupWindow(view, mCtx.getResources().getDimensionPixelOffset(R.dimen.simple_my_popup_window_width),
                mCtx.getResources().getDimensionPixelOffset(R.dimen.simple_my_popup_window_height));
        mListView = (RecyclerView) view.findViewById(R.id.popup_window_container);
    }

    /**
     * Holds both this object's monitor and the inherited UI lock. Only the first call's list is
     * used, because the adapter is never rebuilt.
     */
    public synchronized void show(View parent, ArrayList<GenericListItem> dataList) {
        synchronized (mUiLock) {
            if (mAdapter == null) {
                mAdapter = new SimpleActionAdapter(mCtx, dataList);
                mAdapter.setHasStableIds(true);
                mListView.setAdapter(mAdapter);
                mListView.setLayoutManager(new LinearLayoutManager(mCtx, LinearLayoutManager.VERTICAL, false));
            }
            mPopupWindow.getContentView().setBackgroundResource(R.drawable.rounded_corner_bg);
            // Drops the popup 16 px below the anchor, flush with its left edge.
            mPopupWindow.showAsDropDown(parent, 0, 16);
        }
    }

    @Override
    protected void closeWindow() {
        mPopupWindow.dismiss();
    }
}
