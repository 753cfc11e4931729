/*
 * Row holder for the audience list. It finds the item container and the rounded thumbnail once,
 * when the row is created, so that AudienceListAdapter can rebind reused rows without new lookups.
 */
package io.agora.vlive.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import io.agora.vlive.R;

public class AudienceHolder extends RecyclerView.ViewHolder {
    public final LinearLayout mAudienceItemContainer;
    public final RoundedImageView mAudienceThumbnail;

    public AudienceHolder(View itemView) {
        super(itemView);

        mAudienceItemContainer = (LinearLayout) itemView.findViewById(R.id.audience_item_container);
        mAudienceThumbnail = (RoundedImageView) itemView.findViewById(R.id.audience_thumbnail);
    }
}
