/*
 * Lays out the room's video SurfaceViews as a RecyclerView grid. initViewContainer copies the
 * uid-to-view map into mUsers with the local view first. It then sets the column count from the
 * number of views, and the adapter sizes each cell to an equal share of the container's height.
 * The adapter and layout manager are made on the first call and reused after that.
 */
package io.agora.vlive.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.agora.vlive.R;
import io.agora.vlive.model.BasicStatusData;
import io.agora.vlive.model.VideoStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the given video views as a grid filling the container: one view alone takes the whole
 * area, more views go two side by side in rows of equal height.
 */
public class GridVideoViewContainer extends RecyclerView {

    /**
     * The order of this list is the grid order, and getItem(position) reads from it.
     */
    private final ArrayList<VideoStatusData> mUsers = new ArrayList<>();

    private VideoViewEventListener mEventListener;

    private GridVideoViewAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    public GridVideoViewContainer(Context context) {
        super(context);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemEventHandler(VideoViewEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Rebuilds the grid from uids; the entry of localUid, if present, comes first.
     */
    public void initViewContainer(Context context, int localUid, HashMap<Integer, SurfaceView> uids) {
        // Rebuilt from scratch on each call, so views missing from uids drop out of the grid.
        mUsers.clear();
        SurfaceView local = uids.get(localUid);
        if (local != null) {
            mUsers.add(new VideoStatusData(localUid, local, BasicStatusData.DEFAULT_VOLUME, BasicStatusData.DEFAULT_STATUS));
        }
        for (Map.Entry<Integer, SurfaceView> entry : uids.entrySet()) {
            // Skips the local entry, which was already added first. The key is unboxed for the
            // compare, so equal uids match.
            if (entry.getKey() != localUid) {
                mUsers.add(new VideoStatusData(entry.getKey(), entry.getValue(), BasicStatusData.DEFAULT_VOLUME, BasicStatusData.DEFAULT_STATUS));
            }
        }

        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
            mAdapter = new GridVideoViewAdapter(context);
            setLayoutManager(mLayoutManager);
            setAdapter(mAdapter);
        }
        // Set again on every rebuild, because going from one view to several changes the grid from
        // 1 to 2 columns.
        mLayoutManager.setSpanCount(columns());
        mAdapter.notifyDataSetChanged();
    }

    public VideoStatusData getItem(int position) {
        return mUsers.get(position);
    }

    private int columns() {
        // Zero or one view gives 1 column, so a single view takes the full width. Two or more give
        // 2.
        return mUsers.size() <= 1 ? 1 : 2;
    }

    private int rows() {
        // Rounds up. Example: 3 views give (3 + 1) / 2 = 2 rows, 5 views give 3. With no views the
        // result is held at 1, so the height division below never divides by zero.
        return Math.max(1, (mUsers.size() + columns() - 1) / columns());
    }

    private class GridVideoViewAdapter extends RecyclerView.Adapter<VideoUserStatusHolder> {
        private final LayoutInflater mInflater;

        GridVideoViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public VideoUserStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.video_view_container_item, parent, false);
            // The holder is given mUsers itself and the listener as it stands now, so
            // setItemEventHandler should be called before the first initViewContainer.
            return SmallVideoViewAdapter.createHolder(getContext(), view, mUsers, mEventListener);
        }

        @Override
        public void onBindViewHolder(VideoUserStatusHolder holder, int position) {
            // Every cell gets the container's measured height divided by the row count, so the
            // rows exactly fill it. Example: 900 px with 3 views gives 450 px cells. Before the
            // container is measured this is 0.
            holder.itemView.getLayoutParams().height = getMeasuredHeight() / rows();

            // Attaches this user's SurfaceView to the recycled holder.
            SmallVideoViewAdapter.bindSurface(holder, mUsers.get(position).mView);
        }

        @Override
        public int getItemCount() {
            return mUsers.size();
        }
    }
}
