/*
 * Feeds a RecyclerView with share targets, each row showing an icon and a label taken from a
 * GenericListItem in the list given to the constructor. Rows are inflated through the inherited
 * inflater and bound by position. A tap forwards the item's id, with no payload, to the inherited
 * click handler. Item ids come from each item's hashCode, which the popup relies on when it turns
 * stable ids on.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

public class ShareViaListAdapter extends ClickableListAdapter {
    private ArrayList<GenericListItem> mShareViaList;

    public ShareViaListAdapter(Context context, ArrayList<GenericListItem> shareViaList) {
        super(context);
        mShareViaList = shareViaList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.share_via_item, parent, false);
        return new ShareViaHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GenericListItem item = mShareViaList.get(position);
        ShareViaHolder shareViaHolder = (ShareViaHolder) holder;
        shareViaHolder.mShareViaIcon.setImageResource(item.mIconRes);
        shareViaHolder.mShareViaName.setText(item.mDesc);

        // The listener is set only when a handler exists at bind time, so a handler set later
        // reaches only rows bound after that.
        if (mHandler != null) {
            shareViaHolder.mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHandler.onItemClicked(item.mId, null);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mShareViaList.size();
    }

    @Override
    public long getItemId(int position) {
        // With stable ids on, two items with equal hash codes would share one id, so the items are
        // expected to hash distinctly.
        return mShareViaList.get(position).hashCode();
    }

    public class ShareViaHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mShareViaIcon;
        public TextView mShareViaName;

        public ShareViaHolder(View itemView) {
            super(itemView);
            mRoot = itemView;
            mShareViaIcon = (ImageView) itemView.findViewById(R.id.share_via_icon);
            mShareViaName = (TextView) itemView.findViewById(R.id.share_via_name);
        }
    }
}
