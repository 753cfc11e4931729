/*
 * Builds a fixed-size popup that holds a three-column grid of share targets and shows it below an
 * anchor view. The constructor inflates the shared popup layout and adds a list decoration. show()
 * creates the adapter once and afterwards only displays the window again, and closeWindow()
 * dismisses it.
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

public final class ShareViaPopupWindow extends BasePopupWindow {

    private RecyclerView mListView;

    public ShareViaPopupWindow(Context context) {
        mCtx = context;
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.my_popup_window, null);
        newPopupWindow(view, mCtx.getResources().getDimensionPixelOffset(R.dimen.my_popup_window_width),
                mCtx.getResources().getDimensionPixelOffset(R.dimen.my_popup_window_height));
        mListView = (RecyclerView) view.findViewById(R.id.popup_window_container);
        mListView.addItemDecoration(new ClickListDecoration(mCtx));
    }

    public void show(View parent, ArrayList<GenericListItem> shareViaList) {
        synchronized (mUiLock) {
            // The adapter is built on the first call only, so the list passed to any later call is
            // ignored and the first list stays on screen.
            if (mAdapter == null) {
                mAdapter = new ShareViaListAdapter(mCtx, shareViaList);
                mAdapter.setHasStableIds(true);
                mListView.setAdapter(mAdapter);
                mListView.setLayoutManager(new GridLayoutManager(mCtx, 3, GridLayoutManager.VERTICAL, false));
            }
            mPopupWindow.getContentView().setBackgroundResource(R.drawable.rounded_corner_bg);
            // Offsets are in pixels, so the popup lines up with the anchor's left edge and sits 16
            // px below it.
            mPopupWindow.showAsDropDown(parent, 0, 16);
        }
    }

    @Override
    protected void closeWindow() {
        mPopupWindow.dismiss();
    }
}
