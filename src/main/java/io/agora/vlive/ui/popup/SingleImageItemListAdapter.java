/*
 * Binds GenericListItem icons into image-only rows for a popup list. The inflated row's root view
 * is the ImageView itself, so the holder keeps it directly, and both the picture and the click
 * listener go on it. A tap reports the item's id, with no payload, to the inherited handler. Ids
 * come from item hash codes.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.agora.vlive.R;
import io.agora.vlive.model.GenericListItem;

import java.util.ArrayList;

public class SingleImageItemListAdapter extends ClickableListAdapter {
    private ArrayList<GenericListItem> mItemList;

    public SingleImageItemListAdapter(Context context, ArrayList<GenericListItem> itemList) {
        super(context);
        mItemList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.single_image_item, parent, false);
        return new ImageItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GenericListItem item = mItemList.get(position);
        ImageItemHolder imageItemHolder = (ImageItemHolder) holder;
        imageItemHolder.mRoot.setImageResource(item.mIconRes);

        // No listener is attached if no handler exists when the row is bound.
        if (mHandler != null) {
            imageItemHolder.mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHandler.onItemClicked(item.mId, null);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).hashCode();
    }

    public class ImageItemHolder extends RecyclerView.ViewHolder {
        public ImageView mRoot;

        public ImageItemHolder(View itemView) {
            super(itemView);
            // The cast requires the single_image_item layout's root to be an ImageView; any other
            // root throws ClassCastException here.
            mRoot = (ImageView)itemView;
        }
    }
}
