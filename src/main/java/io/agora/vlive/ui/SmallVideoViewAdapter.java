/*
 * Keeps a list of VideoStatusData rebuilt from a uid-to-SurfaceView map, skipping the excepted
 * uid, and shows each entry's surface in a tile of fixed height. init rebuilds the list from that
 * map and the optional status and volume maps; notifyUiChanged reruns init and then refreshes the
 * whole list. Changing the excepted uid takes effect only at the next rebuild. The static helpers
 * use the list and listener they are given, not the adapter's fields.
 */
package io.agora.vlive.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.agora.vlive.R;
import io.agora.vlive.model.BasicStatusData;
import io.agora.vlive.model.VideoStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The small-video dock: every video except the excepted uid (the one shown big), in tiles of
 * mItemHeight. A double tap reports the tapped item.
 */
public class SmallVideoViewAdapter extends RecyclerView.Adapter<VideoUserStatusHolder> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final VideoViewEventListener mListener;

    /**
     * Rebuilt from scratch by init. createHolder gets this same list object, so taps look up the
     * current contents.
     */
    private final ArrayList<VideoStatusData> mUsers = new ArrayList<>();

    private int mExceptedUid;

    /**
     * Tile height in pixels: a third of the screen width, at 4:3 portrait.
     */
    public final int mItemHeight;

    public SmallVideoViewAdapter(Context context, int exceptedUid, HashMap<Integer, SurfaceView> uids,
                                 VideoViewEventListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mExceptedUid = exceptedUid;
        // Integer arithmetic runs left to right: a width of 1080 gives 1080 / 3 = 360, times 4 is
        // 1440, divided by 3 is 480.
        mItemHeight = context.getResources().getDisplayMetrics().widthPixels / 3 * 4 / 3;

        // No status or volume is known yet, so every entry starts with the BasicStatusData
        // defaults.
        init(uids, null, null);
    }

    public int getExceptedUid() {
        return mExceptedUid;
    }

    /**
     * Only stored here; the list is filtered by the new uid at the next notifyUiChanged.
     */
    public void setExceptedUid(int uid) {
        mExceptedUid = uid;
    }

    /**
     * status and volume map uid to the value; either may be null.
     */
    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, HashMap<Integer, Integer> status,
                                HashMap<Integer, Integer> volume) {
        init(uids, status, volume);
        notifyDataSetChanged();
    }

    private void init(HashMap<Integer, SurfaceView> uids, HashMap<Integer, Integer> status,
                      HashMap<Integer, Integer> volume) {
        // The order follows the HashMap's iteration, which the map does not fix, so a uid's
        // position can change between rebuilds.
        mUsers.clear();
        for (Map.Entry<Integer, SurfaceView> entry : uids.entrySet()) {
            int uid = entry.getKey();
            if (uid == mExceptedUid) {
                continue;
            }
            // A null map, or a uid missing from it, falls back to the BasicStatusData default.
            Integer userStatus = status == null ? null : status.get(uid);
            Integer userVolume = volume == null ? null : volume.get(uid);
            mUsers.add(new VideoStatusData(uid, entry.getValue(),
                    userVolume == null ? BasicStatusData.DEFAULT_VOLUME : userVolume,
                    userStatus == null ? BasicStatusData.DEFAULT_STATUS : userStatus));
        }
    }

    @Override
    public VideoUserStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.small_video_view_item, parent, false);
        // Inflating with the parent but without attaching gives the root layout params, whose
        // height is then replaced by the tile height.
        view.getLayoutParams().height = mItemHeight;
        return createHolder(mContext, view, mUsers, mListener);
    }

    @Override
    public void onBindViewHolder(VideoUserStatusHolder holder, int position) {
        // Only the surface is bound; the volume and status stored in mUsers are not shown by this
        // method.
        bindSurface(holder, mUsers.get(position).mView);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    @Override
    public long getItemId(int position) {
        // The mask reads the uid as an unsigned 32-bit value, so a negative uid still gives a
        // non-negative id; -1 becomes 4294967295.
        return mUsers.get(position).mUid & 0xFFFFFFFFL;
    }

    /**
     * A holder of one video, shared with GridVideoViewContainer: a tap reports onItemClick, a
     * double tap onItemDoubleClick, each with the holder's item.
     */
    static VideoUserStatusHolder createHolder(Context context, View view, final List<VideoStatusData> users,
                                              final VideoViewEventListener listener) {
        final VideoUserStatusHolder holder = new VideoUserStatusHolder(view);

        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets the detector see the rest of the gesture.
                // Returning false would mean no tap is ever detected.
                return true;
            }

            // The detector calls this only once it has ruled out a second tap, so a double tap
            // never also reports a single click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The position is read when the tap happens, because the holder is rebound to
                // other rows. NO_POSITION, seen while a change is pending, is ignored.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(holder.itemView, users.get(position));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemDoubleClick(holder.itemView, users.get(position));
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return holder;
    }

    /**
     * Puts the surface into the holder's frame. A SurfaceView has only one parent: it is taken out
     * of its previous item first.
     */
    static void bindSurface(VideoUserStatusHolder holder, SurfaceView surface) {
        FrameLayout container = (FrameLayout) holder.itemView;
        // Drops whatever surface the recycled tile held before.
        container.removeAllViews();

        // Detaches the surface from its old parent first, because addView throws for a view that
        // already has a parent.
        if (surface.getParent() != null) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        container.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
