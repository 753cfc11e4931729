/*
 * Row holder for the audio-user list. It finds the container, the name label and the rounded
 * thumbnail once at creation, so AudioUserListAdapter can rebind reused rows without repeating the
 * lookups.
 */
package io.agora.vlive.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.agora.vlive.R;

public class AudioUserStatusHolder extends RecyclerView.ViewHolder {
    public final LinearLayout mAudioUserContainer;
    public final TextView mUserName;
    public final RoundedImageView mUserThumbnail;

    public AudioUserStatusHolder(View itemView) {
        super(itemView);

        mAudioUserContainer = (LinearLayout) itemView.findViewById(R.id.audio_user_container);
        mUserName = (TextView) itemView.findViewById(R.id.audio_user_name);
        mUserThumbnail = (RoundedImageView) itemView.findViewById(R.id.audio_user_thumbnail);
    }
}
