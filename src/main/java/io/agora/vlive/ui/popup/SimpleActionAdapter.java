/*
 * Turns a list of GenericListItem into single-line text rows for a popup action menu. Each row
 * shows the item's name. A tap hands both the id and the item itself to the inherited click
 * handler, then asks the inherited window hook whether the popup should close. Ids come from item
 * hash codes, as in the other popup adapters.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

public class SimpleActionAdapter extends ClickableListAdapter {
    private ArrayList<GenericListItem> mDataList;

    public SimpleActionAdapter(Context context, ArrayList<GenericListItem> dataList) {
        super(context);
        mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.simple_action_item, parent, false);
        return new SimpleActionHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GenericListItem item = mDataList.get(position);
        SimpleActionHolder simpleActionHolder = (SimpleActionHolder) holder;
        simpleActionHolder.mSimpleAction.setText(item.mName);

        if (mHandler != null) {
            simpleActionHolder.mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler runs first, so the action is taken before the window hook gets a
                    // chance to dismiss the popup.
                    mHandler.onItemClicked(item.mId, item);
                    mHookingWindowHandler.checkIfCloseWindow();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public long getItemId(int position) {
        // Equal hash codes would give equal ids once the popup turns stable ids on.
        return mDataList.get(position).hashCode();
    }

    public class SimpleActionHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public TextView mSimpleAction;

        public SimpleActionHolder(View itemView) {
            super(itemView);
            mRoot = itemView;
            mSimpleAction = (TextView) itemView.findViewById(R.id.simple_action);
        }
    }
}
