/*
 * RecyclerView adapter over a LiveRoom array. Each row shows the room's name, the creator's name
 * through ConstantApp.stripeColon, and a lock that is shown only when the room has a passphrase.
 * updateDataSet swaps the array without notifying, so the caller must call a notify method after
 * it.
 */
package io.agora.vlive.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.agora.vlive.R;
import io.agora.vlive.data.LiveRoom;

/**
 * Lists the rooms from the server: name, creator's name and a lock mark for rooms with a
 * passphrase. A click reports the position and the room to the listener.
 */
public class LiveRoomListAdapter extends RecyclerView.Adapter<LiveRoomListAdapter.LiveRoomHolder> {
    private final LayoutInflater mInflater;
    private final ItemEventListener mListener;
    /**
     * Not final because updateDataSet replaces it. getItemCount and binding always read the
     * current array.
     */
    private LiveRoom[] mRooms;

    public LiveRoomListAdapter(Context context, LiveRoom[] rooms, ItemEventListener listener) {
        mInflater = LayoutInflater.from(context);
        mRooms = rooms;
        mListener = listener;
    }

    /**
     * Replaces the rooms; the caller notifies the change.
     */
    public void updateDataSet(LiveRoom[] rooms) {
        // Nothing is redrawn until the caller calls notifyDataSetChanged or a similar method.
        mRooms = rooms;
    }

    @Override
    public LiveRoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.live_room_item, parent, false);
        return new LiveRoomHolder(view);
    }

    @Override
    public void onBindViewHolder(LiveRoomHolder holder, final int position) {
        // position indexes straight into the array, so it must match the array that was in place
        // when the data was last notified.
        final LiveRoom room = mRooms[position];

        holder.mName.setText(room.name);
        holder.mCreator.setText(ConstantApp.stripeColon(room.creatorNick));
        // GONE rather than INVISIBLE, so rooms without a passphrase do not keep space for the
        // lock.
        holder.mLock.setVisibility(room.hasPwd ? View.VISIBLE : View.GONE);

        // A new listener is set on each bind so that the click carries this row's position and
        // room, even for recycled views.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(position, room);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRooms.length;
    }

    @Override
    public long getItemId(int position) {
        // Room names are unique on the server.
        return mRooms[position].name.hashCode();
    }

    public static class LiveRoomHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused every time the holder is bound.
         */
        public final TextView mName;
        public final TextView mCreator;
        public final TextView mLock;

        public LiveRoomHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.live_room_name);
            mCreator = (TextView) itemView.findViewById(R.id.live_room_creator);
            mLock = (TextView) itemView.findViewById(R.id.live_room_lock);
        }
    }
}
