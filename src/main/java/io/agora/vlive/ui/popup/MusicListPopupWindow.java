/*
 * Inflates the shared popup layout once. On the first show it puts MusicListAdapter rows in a
 * vertical linear list. Row clicks reach the handler that addItemClickHandler sets later. Each
 * later show redisplays the same window 16 pixels below the anchor.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

/**
 * Popup listing the background-music tracks with their play mode. A click hands the
 * GenericListItem on as obj and closes the window.
 */
public final class MusicListPopupWindow extends BasePopupWindow {

    private RecyclerView mListView;

    public MusicListPopupWindow(Context context) {
        mCtx = context;
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.my_popup_window, null);
        // The height wraps the content, so the window grows with the number of tracks.
        newPopupWindow(view, mCtx.getResources().getDimensionPixelOffset(R.dimen.simple_my_popup_window_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same container id as the gift popup, which has its own window and adapter.
        mListView = (RecyclerView) view.findViewById(R.id.popup_window_container);
    }

    /**
     * The adapter is created only on the first call, so a later musicList is ignored.
     */
    public void show(View parent, ArrayList<GenericListItem> musicList) {
        synchronized (mUiLock) {
            // Keeps one adapter for the life of the window, so reopening keeps the rows and their
            // click handler.
            if (mAdapter == null) {
                mAdapter = new MusicListAdapter(mCtx, musicList);
                // Called before setAdapter, because RecyclerView does not allow stable-id mode to
                // change once an observer is registered.
                mAdapter.setHasStableIds(true);
                mListView.setAdapter(mAdapter);
                // A vertical list that is not reversed, so the tracks appear in musicList order.
                mListView.setLayoutManager(new LinearLayoutManager(mCtx, LinearLayoutManager.VERTICAL, false));
            }
            mPopupWindow.getContentView().setBackgroundResource(R.drawable.rounded_corner_bg);
            mPopupWindow.showAsDropDown(parent, 0, 16);
        }
    }

    @Override
    protected void closeWindow() {
        mPopupWindow.dismiss();
    }

    /**
     * Simple actions showing each track's file name with its play mode.
     */
    private static class MusicListAdapter extends SimpleActionAdapter {
        private final ArrayList<GenericListItem> mMusicList;

        MusicListAdapter(Context context, ArrayList<GenericListItem> musicList) {
            super(context, musicList);
            // Kept separately because the label needs the GenericListItem fields: name a.mp3 with
            // desc loop shows as "a.mp3 (loop)".
            mMusicList = musicList;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The label is set after the base bind, so it overrides any text the base bind puts in
            // mSimpleAction.
            super.onBindViewHolder(holder, position);
            GenericListItem item = mMusicList.get(position);
            ((SimpleActionHolder) holder).mSimpleAction.setText(item.mName + " (" + item.mDesc + ")");
        }
    }
}
